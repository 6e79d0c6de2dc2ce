/*
 * A one-method callback that receives the result of a dialog or task.
 */
package com.pelveno.suite.app.pdfmerger.listener;

public interface ResultListener<T> {
    void onResult(T result);
}
