/*
 * Declares the conversion contract: the caller passes an activity, intent and listener, and by
 * default gets back an async job that does nothing.
 */
package com.pelveno.suite.app.pdfmerger.converter

import android.app.Activity
import android.content.Intent
import com.pelveno.suite.app.pdfmerger.listener.ConversionListener
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async

interface Converter {
    fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener): Deferred<Unit> {
        return async {}
    }
}
