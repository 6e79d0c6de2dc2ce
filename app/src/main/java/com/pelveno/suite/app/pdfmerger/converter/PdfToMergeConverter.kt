/*
 * Merges the PDF files listed in the intent into one target PDF, in list order, inside a coroutine
 * started with async. Progress reaches the listener on the UI thread: onStart once, onStep before
 * each source file, and onComplete after the target is registered as a recent file. Each source
 * reader is freed and closed once its pages are copied.
 */
package com.pelveno.suite.app.pdfmerger.converter

import android.app.Activity
import android.content.Intent
import com.itextpdf.text.Document
import com.itextpdf.text.pdf.PdfCopy
import com.itextpdf.text.pdf.PdfReader
import com.pelveno.suite.app.pdfmerger.ConversionActivity
import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.extensions.percentRelativeTo
import com.pelveno.suite.app.pdfmerger.listener.ConversionListener
import telsator.com.br.pdf.backend.Backend
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import needle.Needle
import java.io.File

class PdfToMergeConverter : Converter {

    /**
     * The work runs off the UI thread, so every listener call goes through runOnUiThread. A
     * missing ARG_SOURCE or ARG_TARGET extra makes its non-null cast throw inside the coroutine,
     * which fails the returned Deferred.
     */
    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener): Deferred<Unit> = async {
        val source = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
        val target = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

        val startTime = System.currentTimeMillis()
        context.runOnUiThread { conversionListener.onStart() }

        target.outputStream().use {
            val document = Document()
            // PdfCopy writes straight into the target stream, and the document must be opened
            // before any page is added.
            val copy = PdfCopy(document, it)
            document.open()

            source.withIndex().forEach {
                val index = it.index
                val file = it.value

                // Progress is reported before the file is copied, from its zero-based index, so
                // the first step is relative to index 0.
                context.runOnUiThread {
                    val percent = index.percentRelativeTo(source.size)
                    val message = context.getString(R.string.converting_file, file.name)
                    conversionListener.onStep(percent, message)
                }

                file.inputStream().use {
                    val reader = PdfReader(it)
                    // PdfReader numbers pages from 1, hence the range 1..numberOfPages.
                    for (i in 1..reader.numberOfPages) copy.addPage(copy.getImportedPage(reader, i))
                    // freeReader writes out what was imported from this reader, so it has to run
                    // before reader.close().
                    copy.freeReader(reader)
                    reader.close()
                }
            }

            // Closing the document finishes the PDF before use closes the output stream.
            document.close()
        }

        Backend.sharedInstance.registerRecentFile(target)

        // For example, a 3,000 ms merge sleeps 7,000 ms on a Needle background thread before
        // onComplete, and the returned Deferred completes before that call.
        val elapsedTime = System.currentTimeMillis() - startTime
        // Keep the progress visible for at least ten seconds before completing
        if (elapsedTime < 10_000)
            Needle.onBackgroundThread().execute {
                Thread.sleep(10_000 - elapsedTime)
                context.runOnUiThread { conversionListener.onComplete(target) }
            }
        else
            context.runOnUiThread { conversionListener.onComplete(target) }
    }
}
