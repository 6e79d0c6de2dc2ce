/*
 * Calls f with the receiver only when the receiver is non-null.
 */
package com.pelveno.suite.app.pdfmerger.extensions

fun <T> T?.notNull(f: (T) -> Unit) {
    if (this != null) f(this)
}
