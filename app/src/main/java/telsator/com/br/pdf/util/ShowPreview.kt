/*
 * Loads thumbnails into ImageViews. Images go straight to Picasso. For PDFs, the first page is
 * rendered with Pdfium to a JPEG in the activity's cache directory, and that file is reused on
 * later calls. Both previews return at once unless the view's context is an Activity. The PDF path
 * runs inside a coroutine and posts the Picasso load back to the UI thread.
 */
package telsator.com.br.pdf.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.widget.ImageView

import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.extensions.generateIdentifier
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso

import kotlinx.coroutines.experimental.async

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

fun showImagePreview(file: File, imageView: ImageView) {
    if (imageView.context !is Activity) {
        return
    }

    if (file.exists()) {
        // The image is scaled to fit within 350 by 500 pixels, keeping its aspect ratio.
        Picasso
            .with(imageView.context)
            .load(file)
            .resize(350, 500)
            .centerInside()
            .into(imageView)
    } else {
        Picasso
            .with(imageView.context)
            .load(R.drawable.ic_image_preview_red_24dp)
            .into(imageView)
    }
}

fun showPdfPreview(pdfFile: File, imageView: ImageView) {
    if (imageView.context !is Activity) {
        return
    }

    async {
        try {
            // The cache name is derived from the PDF, so a thumbnail that already exists skips
            // rendering.
            val destFile = File((imageView.context as Activity).cacheDir!!, pdfFile.generateIdentifier())

            if (!destFile.exists()) {
                generatePdfThumb(pdfFile, destFile, imageView.context)
            }

            // Checked again because rendering can fail without writing the file, in which case a
            // red PDF icon is shown instead. Picasso is posted to the UI thread because this block
            // runs off it.
            if (destFile.exists()) {
                (imageView.context as Activity).runOnUiThread {
                    Picasso.with(imageView.context)
                        .load(destFile)
                        .resize(250, 350)
                        .noFade()
                        .into(imageView)
                }

            } else {
                (imageView.context as Activity).runOnUiThread {
                    Picasso.with(imageView.context)
                        .load(R.drawable.ic_picture_as_pdf_red_24dp)
                        .into(imageView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

@Throws(FileNotFoundException::class)
fun generatePdfThumb(pdfFile: File, outputFile: File, context: Context) {
    val pdfiumCore = PdfiumCore(context)
    val parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
    var pdfDocument: PdfDocument? = null

    try {
        pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor)

        pdfiumCore.openPage(pdfDocument, 0)

        // The page size in points is used directly as pixels. For example, an A4 page of 595 by
        // 842 points gives a 595 by 842 bitmap at two bytes per pixel.
        val width = pdfiumCore.getPageWidthPoint(pdfDocument, 0)
        val height = pdfiumCore.getPageHeightPoint(pdfDocument, 0)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height)

        // JPEG quality 30 keeps the cached thumbnail small.
        FileOutputStream(outputFile).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out) }

    } catch (ex: Exception) {
    } finally {
        // A document that failed to open or render is released too.
        if (pdfDocument != null) pdfiumCore.closeDocument(pdfDocument) else parcelFileDescriptor.close()
    }
}
