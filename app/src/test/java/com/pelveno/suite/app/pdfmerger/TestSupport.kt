/*
 * Shared helpers for the Robolectric tests. They wait on background work by pumping the main
 * looper, write and read small PDFs with iText, force a layout, and find views by id.
 */
package com.pelveno.suite.app.pdfmerger

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfWriter
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until the condition holds, while background threads do their work. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // Checked before each pump, so a condition that never holds fails after about the given
        // number of seconds.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads run between polls.
        Thread.sleep(20)
    }
}

/** A PDF with the given number of pages, each naming its page. */
fun makePdf(file: File, pages: Int, label: String = file.name): File {
    file.parentFile.mkdirs()
    val document = Document()
    PdfWriter.getInstance(document, file.outputStream())
    document.open()
    for (i in 1..pages) {
        // A new page is started only between pages, so pages = 2 for c-Report.pdf gives pages
        // reading "c-Report.pdf 1" and "c-Report.pdf 2".
        if (i > 1) document.newPage()
        document.add(Paragraph("$label $i"))
    }
    document.close()
    return file
}

fun pageTexts(file: File): List<String> {
    val reader = PdfReader(file.absolutePath)
    return (1..reader.numberOfPages).map {
        com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(reader, it).trim()
    }.also { reader.close() }
}

/** The view measured and laid out on a 1080 x 1920 screen, so its rows exist. */
fun <T : View> laidOut(view: T): T = view.apply {
    // EXACTLY specs force the full screen size, so the RecyclerView creates holders for every row
    // that fits.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun Activity.view(id: Int): View = findViewById<View>(id)!!

fun Activity.text(id: Int): String = (view(id) as TextView).text.toString()
