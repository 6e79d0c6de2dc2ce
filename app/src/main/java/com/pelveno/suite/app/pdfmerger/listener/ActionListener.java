/*
 * A one-method callback that acts on a target, such as a tapped view.
 */
package com.pelveno.suite.app.pdfmerger.listener;

public interface ActionListener<T> {
    void handle(T target);
}
