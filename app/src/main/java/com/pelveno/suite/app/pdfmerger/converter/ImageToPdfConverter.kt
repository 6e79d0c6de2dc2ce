/*
 * Builds one PDF from a list of image files inside a coroutine and saves it to the target file.
 * Each image gets its own page, sized to the scaled image. Listener calls are posted to the UI
 * thread: onStart once, onStep before each image, and onComplete after the file is saved and
 * registered with the backend.
 */
package com.pelveno.suite.app.pdfmerger.converter

import android.app.Activity
import android.content.Intent
import com.pelveno.suite.app.pdfmerger.ConversionActivity
import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.extensions.isJpeg
import com.pelveno.suite.app.pdfmerger.extensions.percentRelativeTo
import com.pelveno.suite.app.pdfmerger.listener.ConversionListener
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import telsator.com.br.pdf.backend.Backend
import kotlinx.coroutines.experimental.async
import me.echodev.resizer.Resizer
import needle.Needle
import java.io.File

class ImageToPdfConverter : Converter {

    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) = async {
        // Both extras must be present with these types, or the casts throw before onStart runs.
        val sources = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
        val target = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File
        context.runOnUiThread { conversionListener.onStart() }
        val startTime = System.currentTimeMillis()
        PDDocument().use { document ->
            sources.forEachIndexed { index, file ->
                context.runOnUiThread { conversionListener.onStep(index percentRelativeTo sources.size, context.getString(R.string.converting_file, file.name)) }
                // Scales each image to a target length of the A4 width in points, which truncates
                // to 595. JPEG files stay JPEG-encoded and all others are embedded losslessly.
                val image = Resizer(context)
                        .setTargetLength(PDRectangle.A4.width.toInt())
                        .setSourceImage(file)
                        .resizedBitmap.let { if (file.isJpeg()) JPEGFactory.createFromImage(document, it) else LosslessFactory.createFromImage(document, it) }

                // The page size equals the image size, so drawing at the origin fills the page
                // with no margin.
                val page = PDPage(PDRectangle(0f, 0f, image.width.toFloat(), image.height.toFloat()))
                document.addPage(page)
                // use closes each content stream before the next page is added or the document is
                // saved.
                PDPageContentStream(document, page).use { contentStream -> contentStream.drawImage(image, 0f, 0f) }
            }
            document.save(target)
        }
        Backend.sharedInstance.registerRecentFile(target)
        val elapsedTime = System.currentTimeMillis() - startTime
        // Keep the conversion screen visible for at least ten seconds before reporting completion
        if (elapsedTime < 10000) {
            // Waits off the coroutine's thread, so the returned Deferred can finish before
            // onComplete fires; for example, 3000 ms elapsed leads to a 7000 ms sleep.
            Needle.onBackgroundThread().execute {
                Thread.sleep(10000 - elapsedTime)
                context.runOnUiThread { conversionListener.onComplete(target) }
            }
        } else {
            context.runOnUiThread { conversionListener.onComplete(target) }
        }
    }
}
