/*
 * Treats a SparseBooleanArray as a set of marked positions.
 */
package com.pelveno.suite.app.pdfmerger.extensions

import android.util.SparseBooleanArray

fun SparseBooleanArray.toggle(pos: Int) {
    // Unmarking deletes the key instead of storing false.
    if (has(pos)) delete(pos) else put(pos, true)
}

fun SparseBooleanArray.has(pos: Int): Boolean = get(pos)

/**
 * The set keys in ascending order.
 */
fun SparseBooleanArray.getSelectedItems(): List<Int> = (0 until size()).filter { valueAt(it) }.map { keyAt(it) }
