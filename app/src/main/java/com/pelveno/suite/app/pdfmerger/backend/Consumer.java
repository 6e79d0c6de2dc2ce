/*
 * A one-method callback that receives a value and returns nothing.
 */
package com.pelveno.suite.app.pdfmerger.backend;

public interface Consumer<T> {
    void consume(T value);
}
