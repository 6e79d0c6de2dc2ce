/*
 * Robolectric tests of merging. The main and merge screens collect PDFs through the directory
 * picker, remove them again, and send them to ConversionActivity once the filename dialog is
 * confirmed. Other tests cover the dialog's name checks and what PdfToMergeConverter writes,
 * reports and records. Every test starts with a one-page a.pdf and a two-page b.pdf in the storage
 * root and an existing Documents folder for targets. pick answers the picker's request with chosen
 * files, and convertTo walks Convert, the dialog and the intent it starts. Both advance the main
 * looper so posted work has run before anything is asserted.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.converter.PdfToMergeConverter
import com.pelveno.suite.app.pdfmerger.listener.ConversionListener
import com.pelveno.suite.app.pdfmerger.listener.ResultListener
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import kotlinx.coroutines.experimental.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telsator.com.br.pdf.dialog.ConversionFilenameDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MergeTest {
    /**
     * The picker must open here, and the sources live here.
     */
    private val root = Environment.getExternalStorageDirectory()
    /**
     * The dialog proposes targets in this folder.
     */
    private val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
    private lateinit var a: File
    private lateinit var b: File

    @Before
    fun files() {
        // Granted before any screen is built, so BaseActivity's check passes and no request
        // interrupts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a = makePdf(File(root, "a.pdf"), 1)
        b = makePdf(File(root, "b.pdf"), 2)
        documents.mkdirs()
    }

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun pick(activity: Activity, vararg files: File) {
        // Removes the pending request, so each pick consumes the picker launch made by add or by
        // the merge screen's creation.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, picker.component!!.className)
        assertEquals(root.absolutePath, picker.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
        // The picker is asked for several files at once, filtered to the pdf extension.
        assertEquals(VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE, picker.getStringExtra(VerDocumentosDiretorioActivity.ARG_MODE))
        assertEquals(arrayListOf("pdf"), picker.getSerializableExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS))
        // The files go back as an ArrayList under FILES, delivered to the activity as the picker's
        // result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                Intent().putExtra(VerDocumentosDiretorioActivity.FILES, arrayListOf(*files)))
        // Started activities form a stack: the picker must not be taken for the conversion screen.
        shadowOf(activity).clearNextStartedActivities()
        idle()
    }

    private fun listed(activity: Activity) = laidOut(activity.view(R.id.recyclerView) as RecyclerView)

    /** Convert, the dialog's Start with the proposed name, and the conversion screen it opens. */
    private fun convertTo(activity: AppCompatActivity, vararg sources: File) {
        activity.view(R.id.convert).performClick()
        idle()
        // single fails if the Convert click opened no dialog or more than one.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ConversionFilenameDialog>().single()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // The started intent is fetched inside waitFor's condition, which ends once one has
        // appeared.
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(ConversionActivity::class.java.name, started!!.component!!.className)
        assertEquals(PdfToMergeConverter::class.java.name, started!!.getStringExtra(ConversionActivity.ARG_CONVERTER))
        // Sources arrive in the order they were listed.
        assertEquals(arrayListOf(*sources), started!!.getSerializableExtra(ConversionActivity.ARG_SOURCE))
        // The target is Documents/file.pdf because the proposed name is accepted unedited.
        assertEquals(File(documents, "file.pdf"), started!!.getSerializableExtra(ConversionActivity.ARG_TARGET))
    }

    @Test
    fun mainScreenCollectsRemovesAndConvertsPdfs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The empty screen shows its message, and Convert is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, main.view(R.id.emptyMessage).visibility)
        assertEquals(View.INVISIBLE, main.view(R.id.convert).visibility)

        main.view(R.id.add).performClick()
        pick(main, a, b)
        assertEquals(2, listed(main).adapter!!.itemCount)
        assertEquals(View.INVISIBLE, main.view(R.id.emptyMessage).visibility)
        // Two listed files bring Convert up and hide the message.
        assertEquals(View.VISIBLE, main.view(R.id.convert).visibility)

        convertTo(main, a, b)

        // Removing position 0 twice empties the list: first a.pdf, then b.pdf, which moved up.
        listed(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.remove)!!.performClick()
        idle()
        assertEquals(1, listed(main).adapter!!.itemCount)
        // On the main screen one file still shows Convert; the merge screen hides it until two are
        // listed.
        assertEquals(View.VISIBLE, main.view(R.id.convert).visibility)
        listed(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.remove)!!.performClick()
        idle()
        assertEquals(0, listed(main).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.view(R.id.emptyMessage).visibility)
        assertEquals(View.INVISIBLE, main.view(R.id.convert).visibility)
    }

    @Test
    fun mergeScreenOpensThePickerAndClosesWhenItIsCancelled() {
        val merge = Robolectric.buildActivity(MergePdfActivity::class.java).setup().get()
        // Without a FILE extra the merge screen opens the picker on creation, and cancelling it
        // closes the screen.
        val picker = shadowOf(merge).nextStartedActivityForResult.intent
        shadowOf(merge).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertTrue(merge.isFinishing)
    }

    @Test
    fun mergeScreenStartsWithAGivenFileAndConvertsOnceTwoAreListed() {
        // The merge screen's FILE holds a path String, where MainActivity's holds a File.
        val intent = Intent(RuntimeEnvironment.getApplication(), MergePdfActivity::class.java).putExtra(MergePdfActivity.FILE, a.path)
        val merge = Robolectric.buildActivity(MergePdfActivity::class.java, intent).setup().get()
        // peek leaves the queue alone; nothing started shows that a given file stops the picker
        // opening by itself.
        assertNull(shadowOf(merge).peekNextStartedActivity())
        assertEquals(1, listed(merge).adapter!!.itemCount)
        assertEquals(View.INVISIBLE, merge.view(R.id.convert).visibility)

        merge.view(R.id.add).performClick()
        pick(merge, b)
        assertEquals(2, listed(merge).adapter!!.itemCount)
        assertEquals(View.VISIBLE, merge.view(R.id.convert).visibility)
        convertTo(merge, a, b)
    }

    @Test
    fun fileNameDialogProposesANameAndRefusesBlankOrTakenOnes() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An existing file that the dialog must refuse as a name.
        File(documents, "taken.pdf").createNewFile()
        var result: File? = null
        val fragment = ConversionFilenameDialog.newInstance(documents)
        fragment.resultListener = object : ResultListener<File> {
            override fun onResult(file: File) {
                result = file
            }
        }
        fragment.show(host.supportFragmentManager, "")
        idle()
        val dialog = fragment.dialog as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.newFileName)!!
        val start = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The dialog proposes file.pdf and accepts it at once.
        assertEquals("file.pdf", name.text.toString())
        assertTrue(start.isEnabled)
        // A name of only whitespace disables Start.
        name.setText(" ")
        assertFalse(start.isEnabled)
        name.setText("taken.pdf")
        assertFalse(start.isEnabled)
        // A name without an extension is accepted, and ".pdf" is added on confirmation.
        name.setText("report")
        assertTrue(start.isEnabled)
        start.performClick()
        assertEquals(File(documents, "report.pdf"), result)
        assertFalse(dialog.isShowing)

        val again = ConversionFilenameDialog.newInstance(documents)
        // The second dialog reuses the listener to show that Done on the keyboard confirms just
        // like Start.
        again.resultListener = fragment.resultListener
        again.show(host.supportFragmentManager, "")
        idle()
        val typed = (again.dialog as AlertDialog).findViewById<EditText>(R.id.newFileName)!!
        typed.setText("typed")
        // The Done action confirms with the typed name and dismisses the dialog.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(File(documents, "typed.pdf"), result)
        assertFalse(again.dialog.isShowing)
    }

    /**
     * Extras in the form ConversionActivity reads: the converter's class name, an ArrayList of
     * sources and a target File.
     */
    private fun mergeIntent(target: File) = Intent(RuntimeEnvironment.getApplication(), ConversionActivity::class.java)
            .putExtra(ConversionActivity.ARG_CONVERTER, PdfToMergeConverter::class.java.name)
            .putExtra(ConversionActivity.ARG_SOURCE, arrayListOf(a, b))
            .putExtra(ConversionActivity.ARG_TARGET, target)

    @Test
    fun conversionScreenRunsTheNamedConverterAndShowsItsProgress() {
        val target = File(documents, "merged.pdf")
        val screen = Robolectric.buildActivity(ConversionActivity::class.java, mergeIntent(target)).setup().get()
        // The result text only appears once the converter has finished, so the check waits for the
        // target's path.
        waitFor(30) { screen.text(R.id.result) == target.absolutePath }
        // The last step named b.pdf, the last source.
        assertEquals("Converting b.pdf", screen.text(R.id.description))
        assertEquals(100, (screen.view(R.id.progressBar) as android.widget.ProgressBar).progress)
    }

    @Test
    fun mergeAppendsEveryPageInOrderAndRegistersTheTarget() {
        val target = File(documents, "merged.pdf")
        val steps = mutableListOf<Int>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = object : ConversionListener {
            override fun onStart() {}
            override fun onStep(progress: Int, description: String) { steps += progress }
            override fun onComplete(file: File) {}
        }
        // convert returns an awaitable job; runBlocking waits for it so the file is complete
        // before it is read.
        runBlocking { PdfToMergeConverter().convert(activity, mergeIntent(target), listener).await() }
        // Runs whatever the converter posted to the main looper before the steps are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Every page of a comes first, then every page of b, in page order.
        assertEquals(listOf("a.pdf 1", "b.pdf 1", "b.pdf 2"), pageTexts(target))
        // One step per source: 0 before a.pdf and 50 before b.pdf for two sources; completion adds
        // none.
        assertEquals(listOf(0, 50), steps)
        // The target is recorded in the HashSet stored under allRecentPdfFilesKey, found through
        // PdfFile equality.
        assertTrue(Paper.book().read<HashSet<PdfFile>>("allRecentPdfFilesKey").contains(PdfFile(target)))
    }
}
