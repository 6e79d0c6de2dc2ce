/*
 * Display and identifier helpers for strings.
 */
package com.pelveno.suite.app.pdfmerger.extensions

import telsator.com.br.pdf.util.FileIdentifier

/**
 * A string longer than maxLength keeps its start and end around middle, maxLength long in all.
 */
fun String.abbreviateMiddle(middle: String, maxLength: Int): String {
    if (length <= maxLength) return this
    val kept = maxLength - middle.length
    // The start gets the extra character: "abcdefghij" with "..." and maxLength 8 gives kept 5, so
    // "abc...ij". A maxLength below middle.length makes kept negative.
    return take(kept - kept / 2) + middle + takeLast(kept / 2)
}

fun String.generateIdentifier(): String = FileIdentifier.generate(this)
