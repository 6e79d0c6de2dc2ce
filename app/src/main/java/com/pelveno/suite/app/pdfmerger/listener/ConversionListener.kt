package com.pelveno.suite.app.pdfmerger.listener

import java.io.File

/**
 * Receives the lifecycle callbacks of a conversion.
 *
 *  - [onStart]    — fired when the conversion begins.
 *  - [onStep]     — fired for each step; carries a [progress] value
 *                   and a short [description] line.
 *  - [onComplete] — fired when the conversion is done; carries the
 *                   resulting [File].
 */
interface ConversionListener {
    fun onStart()
    /**
     * Nothing in this interface bounds progress, so callers and implementations must agree on its
     * scale.
     */
    fun onStep(progress: Int, description: String)
    fun onComplete(file: File)
}
