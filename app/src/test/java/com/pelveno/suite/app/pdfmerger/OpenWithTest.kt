/*
 * Robolectric tests of opening files shared by other apps and of turning images into a PDF.
 * viewPdf builds the view intent and checks that the manifest routes it to SplashFromFileActivity.
 * openWith runs that splash, through its storage request unless already granted, and returns the
 * intent it starts MainActivity with. mainScreen opens MainActivity with that intent and reads the
 * merge list and whether Convert shows. SharingProvider serves content uris from this app's own
 * files folder under the authority other.app, so the copy path can be tested without a second app.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.support.v7.widget.RecyclerView
import android.view.View
import com.itextpdf.text.pdf.PdfDictionary
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.pelveno.suite.app.pdfmerger.converter.ImageToPdfConverter
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.Serializable
import java.time.Duration

/** Another app's provider sharing the file elsewhere/<id> of the files folder as "shared.pdf". */
class SharingProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row naming shared.pdf, whatever the uri or projection, so the copy's
     * name comes from here rather than from the segment 42.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("shared.pdf")) }
    /**
     * The uri's last segment picks the file under elsewhere/, read only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, "elsewhere/" + uri.lastPathSegment), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * Writing calls are no-ops; opening a shared file only queries and reads.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class OpenWithTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Environment.getExternalStorageDirectory()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** "Open with" for a PDF, which the manifest routes to SplashFromFileActivity. */
    private fun viewPdf(uri: Uri) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").also {
        // resolveActivity proves the manifest's filter, not just this test, sends the intent to
        // that splash.
        assertEquals(SplashFromFileActivity::class.java.name, app.packageManager.resolveActivity(it, 0)!!.activityInfo.name)
    }

    /** Opens the splash with the intent and returns the intent it starts MainActivity with. */
    private fun openWith(intent: Intent, granted: Boolean = false): Intent {
        // Granting before creation lets the splash move on without asking.
        if (granted) shadowOf(app).grantPermissions(*storage)
        val splash = Robolectric.buildActivity(SplashFromFileActivity::class.java, intent).setup().get()
        if (!granted) {
            // Without grants the splash must request both storage permissions and stay open while
            // it waits.
            val request = shadowOf(splash).lastRequestedPermission
            assertEquals(storage.toList(), request.requestedPermissions.toList())
            assertFalse(splash.isFinishing)
            shadowOf(app).grantPermissions(*storage)
            // Granted first so later checks agree, then the result is delivered with the captured
            // request code.
            splash.onRequestPermissionsResult(request.requestCode, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        }
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.also {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
        }
    }

    /** The merge list of the main screen opened with the intent, and whether Convert shows. */
    private fun mainScreen(intent: Intent): Pair<List<File>, Boolean> {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        val list = main.view(R.id.recyclerView) as RecyclerView
        // itens is the adapter's list; the pair is compared whole against the expected list and
        // Convert state.
        return (list.adapter as PdfMergeFragment.ItemAdapter).itens to (main.view(R.id.convert).visibility == View.VISIBLE)
    }

    @Test
    fun aPdfSharedByContentUriIsCopiedAndListedOnceStorageIsGranted() {
        // Two pages saved at elsewhere/42, the path SharingProvider opens for the uri below.
        makePdf(File(app.filesDir, "elsewhere/42"), 2, "shared")
        val uri = Uri.parse("content://other.app/document/42")
        // Registers the provider under other.app so the content resolver reaches it for that uri.
        Robolectric.setupContentProvider(SharingProvider::class.java, "other.app")
        val started = openWith(viewPdf(uri))
        val copy = File(app.cacheDir, "shared.pdf")
        // The copy lands in the cache under the provider's display name and is passed on under
        // FILE.
        assertEquals(copy, started.getSerializableExtra(PdfMergeFragment.FILE))
        // The copy holds the same pages as the shared file.
        assertEquals(listOf("shared 1", "shared 2"), pageTexts(copy))
        // Only the copy is listed, and one file is enough for Convert on the main screen.
        assertEquals(listOf(copy) to true, mainScreen(started))
    }

    @Test
    fun aPdfOpenedByFileUriIsListedAsItIs() {
        val pdf = makePdf(File(root, "Download/report.pdf"), 1)
        // A file uri is used as it stands: the original path is passed on and nothing is copied.
        val started = openWith(viewPdf(Uri.fromFile(pdf)), granted = true)
        assertEquals(pdf, started.getSerializableExtra(PdfMergeFragment.FILE))
        assertEquals(listOf(pdf) to true, mainScreen(started))
    }

    @Test
    fun anIntentWithoutDataOpensAnEmptyMainScreen() {
        // With no data, FILE is absent and the main screen opens empty with Convert hidden.
        val started = openWith(Intent(Intent.ACTION_VIEW))
        assertEquals(null, started.getSerializableExtra(PdfMergeFragment.FILE))
        assertEquals(emptyList<File>() to false, mainScreen(started))
    }

    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat): File {
        val file = File(root, name)
        // A single-colour bitmap; quality 90 affects only the JPEG, since PNG is lossless.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return file
    }

    private fun filter(reader: PdfReader, page: Int): PdfName {
        // Page resources hold the images under XObject; single requires exactly one image per
        // page.
        val images = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT)
        // getPdfObject resolves the indirect reference to the image dictionary.
        val image = PdfReader.getPdfObject(images.get(images.keys.single())) as PdfDictionary
        // The filter names the image's encoding in the PDF.
        return image.getAsName(PdfName.FILTER)
    }

    @Test
    fun imagesBecomeOnePagePerImageScaledToTheA4Width() {
        shadowOf(app).grantPermissions(*storage)
        val jpeg = image("wide.jpg", 400, 200, Bitmap.CompressFormat.JPEG)
        val png = image("tall.png", 100, 300, Bitmap.CompressFormat.PNG)
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "images.pdf")
        target.parentFile.mkdirs()
        // The cast makes the Serializable overload of putExtra explicit.
        val intent = Intent(app, ConversionActivity::class.java)
                .putExtra(ConversionActivity.ARG_CONVERTER, ImageToPdfConverter::class.java.name)
                .putExtra(ConversionActivity.ARG_SOURCE, arrayListOf(jpeg, png))
                .putExtra(ConversionActivity.ARG_TARGET, target as Serializable)
        val screen = Robolectric.buildActivity(ConversionActivity::class.java, intent).setup().get()
        waitFor(30) { screen.text(R.id.result) == target.absolutePath }

        val reader = PdfReader(target.absolutePath)
        assertEquals(2, reader.numberOfPages)
        val sizes = (1..2).map { reader.getPageSize(it).let { size -> size.width to size.height } }
        // The longer side becomes 595, the A4 width in points: 400×200 gives 595×297.5, read as
        // 298, and 100×300 gives 198.3×595.
        assertEquals(listOf(595f to 298f, 198f to 595f), sizes)
        // JPEG data stays DCT-encoded, while the PNG ends up Flate-compressed.
        assertEquals(listOf(PdfName.DCTDECODE, PdfName.FLATEDECODE), (1..2).map { filter(reader, it) })
        reader.close()
        // The image PDF is recorded among the recent files like a merge.
        assertTrue(Paper.book().read<HashSet<PdfFile>>("allRecentPdfFilesKey").contains(PdfFile(target)))
    }
}
