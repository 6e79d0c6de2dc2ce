/*
 * Robolectric tests of the shared pieces the app imports from outside its own package: the name
 * dialogs for new folders and renames, the rate dialog, GridViewFragment, the two RecyclerView
 * adapters with their holders, and the preview loaders with their cache. Every test works in a
 * work folder holding a subfolder sub, a one-page a.pdf and a p.png. screen opens MainActivity as
 * a host carrying that folder, and show attaches a dialog fragment and returns its AlertDialog.
 * arrives advances the clock until an ImageView gets a drawable, and icon reads the resource a
 * drawable came from.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.holder.ItemViewHolder
import com.pelveno.suite.app.pdfmerger.holder.SimpleItemViewHolder
import com.pelveno.suite.app.pdfmerger.listener.ActionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telsator.com.br.pdf.adapter.FragmentItemAdapter
import telsator.com.br.pdf.adapter.ItemAdapter
import telsator.com.br.pdf.dialog.CreateDirectoryDialog
import telsator.com.br.pdf.dialog.RateAppDialog
import telsator.com.br.pdf.dialog.RenameFileDialog
import telsator.com.br.pdf.fragment.view.GridViewFragment
import telsator.com.br.pdf.util.FileIdentifier
import telsator.com.br.pdf.util.showImagePreview
import telsator.com.br.pdf.util.showPdfPreview
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val dir = File(Environment.getExternalStorageDirectory(), "work")
    private val sub = File(dir, "sub")
    private val pdf = File(dir, "a.pdf")
    private val png = File(dir, "p.png")

    @Before
    fun files() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        sub.mkdirs()
        makePdf(pdf, 1)
        // Three bytes under a png name, not a decodable image.
        png.writeBytes(byteArrayOf(1, 2, 3))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Picasso batches its results with delays, so the clock has to move while waiting. */
    private fun arrives(view: ImageView) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        view.drawable != null
    }

    /**
     * Null while the view has no drawable yet.
     */
    private fun icon(view: ImageView) = view.drawable?.let { shadowOf(it).createdFromResId }

    /**
     * The host carries dir under ARG_DIRETORIO; the folder dialog gets no directory, yet the test
     * expects the new folder in dir.
     */
    private fun screen(): AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, dir.absolutePath)).setup().get()

    private fun show(host: AppCompatActivity, fragment: DialogFragment): AlertDialog {
        fragment.show(host.supportFragmentManager, "")
        idle()
        return fragment.dialog as AlertDialog
    }

    private fun nameDialog(fragment: DialogFragment, taken: String, free: String) {
        val dialog = show(screen(), fragment)
        val name = dialog.findViewById<EditText>(R.id.newFileName)!!
        val go = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Unlike the conversion dialog, these open with no proposed name and Start disabled.
        assertFalse(go.isEnabled)
        // Each refused name follows a valid one, so the disabling is shown to come from that name
        // alone.
        for (refused in listOf(" ", taken)) {
            name.setText(free)
            assertTrue(go.isEnabled)
            name.setText(refused)
            assertFalse(go.isEnabled)
        }
        name.setText(free)
        go.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun createFolderDialogCreatesOnlyANewName() {
        // sub already exists as a folder, so it is the taken name.
        nameDialog(CreateDirectoryDialog.newInstance(), "sub", "new")
        assertTrue(File(dir, "new").isDirectory)
    }

    @Test
    fun renameDialogRenamesOnlyToAFreeName() {
        // p.png is taken; the rename stays in the same folder.
        nameDialog(RenameFileDialog.newInstance(pdf), "p.png", "b.pdf")
        assertFalse(pdf.exists())
        assertTrue(File(dir, "b.pdf").isFile)
    }

    @Test
    fun rateDialogOpensTheStoreOrMailOrJustCloses() {
        val host = screen()
        val prefs = PreferenceManager.getDefaultSharedPreferences(host)
        // Each press uses a fresh dialog and returns the started intent, taken from the queue, or
        // null.
        fun press(button: Int): Intent? {
            val dialog = show(host, RateAppDialog.newInstance(Intent()))
            dialog.findViewById<View>(button)!!.performClick()
            assertFalse(dialog.isShowing)
            return shadowOf(host).nextStartedActivity
        }
        // Later and no thanks close the dialog and start nothing.
        assertNull(press(R.id.later))
        assertNull(press(R.id.noThanks))
        val mail = press(R.id.talkToSupport)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(Uri.parse("mailto:feedback@pdfapp.example"), mail.data)
        // Writing to support leaves mustShowRateDialog unset or true; only yes stores false.
        assertTrue(prefs.getBoolean("mustShowRateDialog", true))
        val store = press(R.id.yes)!!
        assertFalse(prefs.getBoolean("mustShowRateDialog", true))
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.pelveno.suite.app.pdfmerger"), store.data)
    }

    @Test
    fun fileGridShowsAndAppendsFilesAndReportsTheClickedOne() {
        val fragment = GridViewFragment()
        // The initial list comes from the arguments, keyed by ArrayList's class name.
        fragment.arguments = Bundle().apply { putSerializable(ArrayList::class.java.name, arrayListOf(sub, pdf)) }
        var clicked: File? = null
        // getItem turns the clicked position back into its file.
        fragment.setViewOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ -> clicked = fragment.getItem(position) })
        // commitNow attaches the fragment at once, so its view exists on the next line.
        screen().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val grid = laidOut(fragment.view!!.findViewById<GridView>(R.id.itens)!!)
        val empty = fragment.view!!.findViewById<View>(R.id.empty_message)!!
        // With items present the empty message is INVISIBLE.
        assertEquals(View.INVISIBLE, empty.visibility)

        // concat true appends after sub and a.pdf; gone.pdf does not exist.
        fragment.display(listOf(png, File(dir, "gone.pdf")), true)
        laidOut(grid)
        val cells = (0..3).map { grid.getChildAt(it) }
        assertEquals(listOf("sub", "a.pdf", "p.png", "gone.pdf"), cells.map { it.findViewById<TextView>(R.id.textView3)!!.text.toString() })
        // This grid gives a folder its own icon and every file the same one; the missing file's
        // cell is left out.
        assertEquals(listOf(R.drawable.ic_folder, R.drawable.ic_file, R.drawable.ic_file), cells.take(3).map { icon(it.findViewById<ImageView>(R.id.imageView3)!!) })
        // The missing file's cell is INVISIBLE, so it keeps its place in the grid.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), cells.drop(2).map { it.visibility })
        // The hidden cell of the missing file shows again when it is recycled for an existing one.
        assertEquals(View.VISIBLE, grid.adapter.getView(2, cells[3], grid).visibility)
        // Position 2 is p.png, reported through getItem.
        grid.performItemClick(cells[2], 2, 2)
        assertEquals(png, clicked)

        // concat false replaces the list; empty, it brings the message back.
        fragment.display(listOf(), false)
        assertEquals(View.VISIBLE, empty.visibility)
    }

    private fun assertIconsAndPreview(images: List<ImageView>) {
        // Folder and PDF icons are set at once; the image's preview arrives later and is not the
        // plain png icon.
        assertEquals(listOf(R.drawable.ic_folder, R.drawable.ic_pdf), images.take(2).map { icon(it) })
        arrives(images[2])
        assertNotEquals(R.drawable.ic_png, icon(images[2]))
    }

    @Test
    fun fileListsShowIconsAndPreviewsMarkFilesOpenFoldersAndPassTheMenuPosition() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VerDocumentosDiretorioActivity::class.java)
                .putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, dir.absolutePath)
                .putExtra(VerDocumentosDiretorioActivity.ARG_MODE, VerDocumentosDiretorioActivity.MODE_SELECTION_SINGLE)
                .putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))
        val picker = Robolectric.buildActivity(VerDocumentosDiretorioActivity::class.java, intent).setup().get()
        // A RecyclerView lays out nothing without a layout manager.
        val list = RecyclerView(picker).apply { layoutManager = GridLayoutManager(picker, 2) }
        var handled: View? = null
        // The listener receives the view whose menu button was pressed.
        val adapter = ItemAdapter(arrayListOf(sub, pdf, png), true, false, object : ActionListener<View> {
            override fun handle(target: View) { handled = target }
        }, list)
        list.adapter = adapter
        val rows = laidOut(list).let { (0..2).map { i -> it.findViewHolderForAdapterPosition(i) as ItemViewHolder } }
        assertIconsAndPreview(rows.map { it.imageView })

        // Files are marked only while the selection bar is open.
        rows[1].imageView.performClick()
        // Outside the selection bar a tap marks nothing.
        assertEquals(listOf<Int>(), adapter.getSelectedItems())
        // The picker serves as its own action mode callback.
        picker.startSupportActionMode(picker)
        rows[1].imageView.performClick()
        assertEquals(listOf(1), adapter.getSelectedItems())
        // A second tap on a marked file unmarks it.
        rows[1].imageView.performClick()
        assertEquals(listOf<Int>(), adapter.getSelectedItems())
        // With the bar closed, the folder tap that follows opens the folder instead of marking it.
        picker.actionMode!!.finish()

        // The folder opens in a new picker for a result, which keeps the mode and extensions.
        rows[0].imageView.performClick()
        val opened = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, opened.component!!.className)
        assertEquals(sub.absolutePath, opened.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
        assertEquals(VerDocumentosDiretorioActivity.MODE_SELECTION_SINGLE, opened.getStringExtra(VerDocumentosDiretorioActivity.ARG_MODE))
        assertEquals(arrayListOf("pdf"), opened.getSerializableExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS))

        rows[2].viewContextMenuButton.performClick()
        assertSame(rows[2].viewContextMenuButton, handled)
        // The list's tag holds the pressed row's position as a String, "2" for the third row.
        assertEquals("2", list.tag)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val simple = RecyclerView(host).apply { layoutManager = GridLayoutManager(host, 2) }
        // The simple adapter is given its host activity and the list.
        simple.adapter = FragmentItemAdapter(arrayListOf(sub, pdf, png), host, simple)
        host.setContentView(simple)
        val items = laidOut(simple).let { (0..2).map { i -> it.findViewHolderForAdapterPosition(i) as SimpleItemViewHolder } }
        assertIconsAndPreview(items.map { it.imageView })
        var menuFor: View? = null
        // Records which view the context menu was built for; the button's click opens that menu.
        items[1].viewContextMenuButton.setOnCreateContextMenuListener { _, v, _ -> menuFor = v }
        items[1].viewContextMenuButton.performClick()
        assertSame(items[1].viewContextMenuButton, menuFor)
        // The tag holds "1", the second item.
        assertEquals("1", simple.tag)
    }

    @Test
    fun previewsRenderAPdfOnceAndMarkMissingImages() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The thumbnail is cached in the cache folder under the identifier of the file's absolute
        // path.
        val cached = File(activity.cacheDir, FileIdentifier.generate(pdf.absolutePath))
        val first = ImageView(activity)
        showPdfPreview(pdf, first)
        arrives(first)
        val page = BitmapFactory.decodeFile(cached.path)
        // The rendered page is 595 by 842 pixels.
        assertEquals(listOf(595, 842), listOf(page.width, page.height))

        // An unchanged time after a second preview shows the cached thumbnail was reused and not
        // rendered again.
        cached.setLastModified(1000)
        val again = ImageView(activity)
        showPdfPreview(pdf, again)
        arrives(again)
        assertEquals(1000, cached.lastModified())

        // Paths that differ only after accented letters get their own thumbnails.
        assertNotEquals(FileIdentifier.generate("/Ações/Relatórios de Março/Página 1.pdf"),
                FileIdentifier.generate("/Ações/Relatórios de Março/Página 2.pdf"))

        // A missing image gets the red preview icon once loading fails.
        val missing = ImageView(activity)
        showImagePreview(File(dir, "missing.png"), missing)
        arrives(missing)
        assertEquals(R.drawable.ic_image_preview_red_24dp, icon(missing))
    }
}
