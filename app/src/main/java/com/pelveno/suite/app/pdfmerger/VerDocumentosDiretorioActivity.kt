/*
 * Lists PDF files found by the shared Backend search in a two-column grid, filters them by the
 * text in the query field and hands the chosen files back to the caller as an activity result.
 * Each keystroke runs search(), whose onStart, onResult and onComplete callbacks rebuild the
 * adapter's list and keep its selection, stored as list positions in a SparseBooleanArray,
 * attached to the same files. A long press opens a support action mode, and while it is open the
 * gesture detector turns single taps into selection toggles. The done button packs the selected
 * files under FILES, sets RESULT_OK and finishes.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.view.ActionMode
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseBooleanArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.pelveno.suite.app.pdfmerger.extensions.abbreviateName
import com.pelveno.suite.app.pdfmerger.extensions.getSelectedItems
import com.pelveno.suite.app.pdfmerger.extensions.has
import com.pelveno.suite.app.pdfmerger.extensions.hide
import com.pelveno.suite.app.pdfmerger.extensions.show
import com.pelveno.suite.app.pdfmerger.extensions.toggle
import com.pelveno.suite.word2pdfconverter.backend.PdfFile

import java.io.File
import java.util.Collections

import telsator.com.br.pdf.adapter.ItemAdapter
import telsator.com.br.pdf.backend.Backend
import telsator.com.br.pdf.util.showPdfPreview

import kotlinx.android.synthetic.main.activity_ver_documentos_diretorio.*

open class VerDocumentosDiretorioActivity : BaseActivity(), RecyclerView.OnItemTouchListener,
        View.OnClickListener, ActionMode.Callback {

    // Created in onCreate and fed every touch from onInterceptTouchEvent, so it must exist before
    // the first touch reaches the grid.
    lateinit var gestureDetector: GestureDetectorCompat
    // Non-null exactly while the selection bar is open; taps toggle rows only in that state, and
    // onDestroyActionMode sets it back to null.
    var actionMode: ActionMode? = null

    private var rootDirectory: File? = null
    // Files held here are placed ahead of the grid selection in the result list.
    private val additionalSelectedFiles = ArrayList<File>()

    // A single tap is routed to onClick with whatever row lies under the finger, which may be
    // none; onClick returns at once for null.
    private val gestureEventListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            recyclerView.findChildViewUnder(e.x, e.y).apply {
                onClick(this)
            }
            return super.onSingleTapConfirmed(e)
        }

        override fun onLongPress(e: MotionEvent) {
            recyclerView.findChildViewUnder(e.x, e.y)?.let {
                // A second long press while the bar is open is ignored, so only the first one
                // selects a row.
                if (actionMode != null) return
                // myToggleSelection sets the bar title through actionMode, so the mode must be
                // started and stored before the toggle.
                actionMode = startSupportActionMode(this@VerDocumentosDiretorioActivity)
                it.let {
                    myToggleSelection(recyclerView.getChildPosition(it))
                }
            }
            super.onLongPress(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features have to be requested before setContentView, otherwise Android throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.activity_ver_documentos_diretorio)


        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        recyclerView.run {
            layoutManager = GridLayoutManager(this@VerDocumentosDiretorioActivity, 2)
            // The adapter starts empty and search() fills it; it gets the query field so it can
            // hide it while items are selected.
            adapter = PdfFileAdapter(editText = query, itens = arrayListOf())
            addOnItemTouchListener(this@VerDocumentosDiretorioActivity)
            gestureDetector = GestureDetectorCompat(this@VerDocumentosDiretorioActivity, gestureEventListener)
        }

        rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)


        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every text change starts a new search, and its onStart clears the previous
                // results.
                search()
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
        // Runs the first search with whatever the field holds when the screen opens.
        search()

        done.setOnClickListener {
            finishAndSetResultFiles()
        }

        if (mustShowAd()) {
            showAdBanner()
        }
    }

    // Results may arrive in several batches: onStart empties the list and shows the spinner, each
    // onResult merges one batch in name order, and onComplete shows the empty message if nothing
    // arrived.
    private fun search() {
        Backend.sharedInstance.searchPdfFiles(query = query.text.toString(),
                onStart = {

                    (recyclerView.adapter as PdfFileAdapter).also {
                        // Each search starts from an empty list, so onResult only merges results
                        // belonging to the current query; its selected positions go with it.
                        it.itens.clear()
                        it.selectedItems.clear()
                        it.notifyDataSetChanged()
                    }
                    progressBar.visibility = View.VISIBLE
                    noResults.visibility = View.GONE
                },
                onComplete = {
                    progressBar.visibility = View.GONE
                    (recyclerView.adapter as PdfFileAdapter).run {
                        if (this.itens.isEmpty()) {
                            noResults.visibility = View.VISIBLE
                        } else {
                            noResults.visibility = View.GONE
                        }
                    }
                },
                onResult = { result ->
                    (recyclerView.adapter as PdfFileAdapter).also {
                        // Captures the selected PdfFile objects before the list is rebuilt,
                        // because sorting moves their positions.
                        val selected = it.getSelectedItems().map { pos -> it.itens[pos] }
                        // Duplicates are dropped with contains, so the merge relies on PdfFile
                        // equality; a file seen in an earlier batch is not added twice.
                        val sumList = ArrayList<PdfFile>(it.itens)

                        result.forEach { pdfFile ->

                            if (!sumList.contains(pdfFile)) {
                                sumList.add(pdfFile)
                            }
                        }
                        it.itens = sumList
                        // Sorted by plain String.compareTo on the file name, which is
                        // case-sensitive, so "Zeta.pdf" comes before "alpha.pdf".
                        Collections.sort(it.itens, { o1, o2 ->
                            o1.file.name.compareTo(o2.file.name)
                        })
                        // Selections are positions, so they move with their files.
                        it.selectedItems.clear()
                        // For example, with [b.pdf, d.pdf] and d.pdf selected at 1, a batch
                        // [a.pdf, d.pdf] gives [b, d, a], sorted to [a, b, d], so the selection
                        // moves to index 2; indexOf always finds the file because the old items
                        // stay in sumList.
                        selected.forEach { pdfFile -> it.selectedItems.put(it.itens.indexOf(pdfFile), true) }
                        // Hides the spinner as soon as the first non-empty batch arrives, without
                        // waiting for onComplete.
                        if (!it.itens.isEmpty()) {
                            progressBar.visibility = View.GONE
                            noResults.visibility = View.GONE
                        }
                        it.notifyDataSetChanged()
                    }
                })
    }


    // Loads a banner into adView; called only when mustShowAd() returns true.
    private fun showAdBanner() {
        val adRequest = AdRequest.Builder()
                .build()
        adView.loadAd(adRequest)
    }

    // The result list holds additionalSelectedFiles first, then the grid selection in position
    // order; an ArrayList of File is Serializable, which lets putExtra accept it.
    private fun finishAndSetResultFiles() {
        val intent = Intent()
        val files = java.util.ArrayList<File>()
        files.addAll(additionalSelectedFiles)
        files.addAll(selectedFiles())
        intent.putExtra(FILES, files)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Read by the adapter's click listener to leave clicks to the gesture detector while the bar
    // is open.
    fun actionModeActive(): Boolean {
        return actionMode != null
    }

    private fun hasSelectedFiles(): Boolean {
        val adapter = (recyclerView.adapter as ItemAdapter)
        return !adapter.getSelectedItems().isEmpty()
    }

    // Maps each selected position to its file; positions stay valid because onResult remaps them
    // after every merge.
    private fun selectedFiles(): ArrayList<File> {
        val adapter = (recyclerView.adapter as PdfFileAdapter)
        val selectedItems = adapter.getSelectedItems()

        val files = java.util.ArrayList<File>()

        selectedItems.forEach {
            // Selections are stored as list positions, kept on their files as results arrive.
            files.add(adapter.itens[it].file)
        }
        return files
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val position = recyclerView.tag!!.toString().toInt()
        val file = (recyclerView.adapter as ItemAdapter).itens[position]

        return super.onContextItemSelected(item)
    }

    // Stores the mode and inflates the selection menu; returning false for a null mode cancels it.
    override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
        if (actionMode == null) return false
        this.actionMode = actionMode
        actionMode.getMenuInflater().inflate(R.menu.menu_ver_documentos_selecao, menu);
        return true
    }

    // Subclasses that override allowItemDeletion to return false lose the delete entry.
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (menu != null && !allowItemDeletion()) {
            menu.removeItem(R.id.menu_delete)
        }
        return false
    }

    // Closing the bar drops every selection and redraws the grid so all check marks disappear.
    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        (recyclerView.adapter as PdfFileAdapter).run { selectedItems.clear(); notifyDataSetChanged() }
    }

    // Hook for subclasses to hide the delete action in selection mode.
    open fun allowItemDeletion(): Boolean {
        return true
    }

    // Every action item click is reported as handled, and nothing more is done here.
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return true
    }

    // The detector only observes; returning false lets the RecyclerView and its rows still receive
    // the touch.
    override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {


    }

    override fun onTouchEvent(rv: RecyclerView?, e: MotionEvent?) {

    }

    // Only grid rows react, and only while the action mode is open; otherwise the adapter's own
    // click listener handles the tap.
    override fun onClick(view: View?) {
        if (view == null) return

        when (view.id) {
            R.id.grid_item -> {


                recyclerView.getChildPosition(view).apply {
                    if (actionMode != null) {
                        myToggleSelection(this)
                        return
                    }

                }

            }
        }
    }


    // Flips the row's entry in the adapter's selection, redraws only that row and puts the new
    // count into the bar title; any exception, such as the one from !! when no mode is open, is
    // printed and swallowed.
    fun myToggleSelection(idx: Int) {
        try {
            (recyclerView.adapter as PdfFileAdapter).run {
                selectedItems.toggle(idx)
                notifyItemChanged(idx)

                val count = this.selectedItems.size()

                actionMode!!.setTitle(
                        getString(
                                R.string.selected_count,
                                count.toString()))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ver_documentos, menu)
        return super.onCreateOptionsMenu(menu)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        when (id) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    // Sends the selected files as one ACTION_SEND_MULTIPLE chooser, skipping positions past the
    // end of the list, then closes the selection bar.
    private fun shareSelectedFiles() {

        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = "application/pdf"

        val uris = ArrayList<Uri>()

        val adapter = (recyclerView.adapter as ItemAdapter)
        adapter.getSelectedItems().forEach {
            if (adapter.itens.size > it) {
                val file = adapter.itens[it]
                uris.add(Uri.fromFile(file))
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, resources.getText(R.string.share_file)))

        if (actionModeActive()) {
            actionMode!!.finish()
        }


    }

    // Storage read and write permissions declared for BaseActivity.
    override fun permissions(): Array<String> {
        return arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    // Up navigation behaves like the back button.
    override fun onNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    // Holds the displayed PdfFile list and the selected positions; the activity replaces itens
    // wholesale during a search, then calls notifyDataSetChanged.
    class PdfFileAdapter(val editText: EditText, var itens: ArrayList<PdfFile>) : RecyclerView.Adapter<PdfFileAdapter.ViewHolder>() {

        var selectedItems: SparseBooleanArray = SparseBooleanArray()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfFileAdapter.ViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.file_list_item_selection, parent, false)

            return PdfFileAdapter.ViewHolder(v)
        }

        private fun doCheck(holder: ViewHolder, position: Int) {
            if (selectedItems.has(position)) {

                holder.checkView.show()
            } else {
                holder.checkView.hide()

            }

        }

        /**
         * Binds the name, preview and check mark, and installs a click listener that toggles
         * selection outside action mode.
         */
        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val file = itens[pos]

            holder.name.text = file.file.abbreviateName(25)

            showPdfPreview(file.file,
                    imageView = holder.imageView)

            val clickListener = View.OnClickListener {

                // While the selection bar is open the screen's gesture detector marks the row, so
                // the click that the same touch gives is left to it.
                if ((holder.view.context as VerDocumentosDiretorioActivity).actionModeActive()) return@OnClickListener
                // pos is fixed at bind time; it stays correct because any list change is followed
                // by notifyDataSetChanged, which rebinds every row.
                if (selectedItems.has(pos)) {

                    selectedItems.delete(pos)

                } else {
                    selectedItems.append(pos, true)

                }

                // The query field is hidden while anything is selected and shown again once the
                // selection is empty.
                if (selectedItems.size() == 0) {
                    editText.show()
                } else {
                    editText.hide()
                }

                doCheck(holder, pos)
            }

            holder.view.setOnClickListener(clickListener)

            // Same rule as doCheck, so a rebound row shows the check mark that matches
            // selectedItems.
            if (selectedItems.has(pos)) {

                holder.checkView.show()
            } else {
                holder.checkView.hide()

            }

        }

        override fun getItemCount(): Int {
            return itens.size
        }

        fun getSelectedItems(): List<Int> {
            return selectedItems.getSelectedItems()
        }

        /**
         * Looks up the row views once; !! fails fast if the item layout lacks the name, image or
         * check ids.
         */
        class ViewHolder(v: View?) : RecyclerView.ViewHolder(v) {
            lateinit var name: TextView
            lateinit var contentView: View
            lateinit var imageView: ImageView
            lateinit var checkView: View
            lateinit var view: View

            init {
                name = v!!.findViewById<TextView>(R.id.name)!!
                contentView = v
                imageView = v.findViewById<ImageView>(R.id.image)!!
                checkView = v.findViewById<View>(R.id.check)!!
                view = v
            }
        }
    }

    companion object {

        val ARG_MODE = "ARG_MODE"
        val MODE_SELECTION_SINGLE = "MODE_SELECTION_SINGLE"
        val MODE_SELECTION_MULTIPLE = "MODE_SELECTION_MULTIPLE"
        val REQUEST_CODE_SELECTION = 1
        val ARG_DIRETORIO = "DIRETORIO"
        val ARG_EXTENSIONS = "ARG_EXTENSIONS"
        /**
         * Extra key under which finishAndSetResultFiles returns the chosen files.
         */
        val FILES = "FILES"

    }


}
