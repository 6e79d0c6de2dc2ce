package com.pelveno.suite.app.pdfmerger.extensions

/**
 * The percentage that this is of total: 1 of 4 gives 25.
 */
infix fun Int.percentRelativeTo(total: Int): Int = this * 100 / total
