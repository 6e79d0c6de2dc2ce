/*
 * Binds a list of files to grid items and tracks selected positions in a SparseBooleanArray,
 * showing a check mark on each selected item. What a tap on the image does depends on the host:
 * inside VerDocumentosDiretorioActivity with action mode on, tapping a file toggles its selection;
 * with action mode off, tapping a directory that is not a zip opens a new
 * VerDocumentosDiretorioActivity for it and waits for a result. The menu button writes the item's
 * position into the RecyclerView tag before calling contextMenuListener, or is hidden when
 * showContextMenu is false.
 */
package telsator.com.br.pdf.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.VerDocumentosDiretorioActivity
import com.pelveno.suite.app.pdfmerger.extensions.abbreviateName
import com.pelveno.suite.app.pdfmerger.extensions.getSelectedItems
import com.pelveno.suite.app.pdfmerger.extensions.has
import com.pelveno.suite.app.pdfmerger.extensions.hide
import com.pelveno.suite.app.pdfmerger.extensions.iconResourceForExtension
import com.pelveno.suite.app.pdfmerger.extensions.isImage
import com.pelveno.suite.app.pdfmerger.extensions.isZip
import com.pelveno.suite.app.pdfmerger.extensions.show
import com.pelveno.suite.app.pdfmerger.extensions.toggle
import com.pelveno.suite.app.pdfmerger.holder.ItemViewHolder
import com.pelveno.suite.app.pdfmerger.listener.ActionListener

import java.io.File
import java.util.ArrayList

import telsator.com.br.pdf.util.showImagePreview

class ItemAdapter(
        val itens: ArrayList<File>,
        val showContextMenu: Boolean,
        val showCreateFolderMenu: Boolean,
        val contextMenuListener: ActionListener<View>?,
        val recyclerView: RecyclerView
) : RecyclerView.Adapter<ItemViewHolder>() {


    /**
     * Keys are adapter positions in itens, not files, so a selection points at whatever file sits
     * at that position.
     */
    var selectedItems = SparseBooleanArray()

    /**
     * Flips the position's flag and rebinds only that item, so onBindViewHolder redraws its check
     * mark.
     */
    fun toggleSelection(pos: Int) {
        selectedItems.toggle(pos)
        notifyItemChanged(pos)
    }

    /**
     * Empties the selection and rebinds every item, which hides every check mark.
     */
    fun clearSelections() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    fun getSelectedItemCount(): Int {
        return selectedItems.size()
    }

    fun getSelectedItems(): List<Int> {
        return selectedItems.getSelectedItems()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_grid_file_browser_item, parent, false)
        return ItemViewHolder(view)
    }


    /**
     * Redraws the check mark right after a tap, but only inside VerDocumentosDiretorioActivity
     * with action mode on; in any other case the view is left as it is.
     */
    private fun doCheck(holder: ItemViewHolder, position: Int) {
        if (holder.imageView.context !is VerDocumentosDiretorioActivity) {
            return
        }
        val activity = holder.imageView.context as VerDocumentosDiretorioActivity
        if (!activity.actionModeActive()) {
            return
        }
        if (selectedItems.has(position)) {
            holder.checkView.show()
        } else {
            holder.checkView.hide()
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val item = itens[position]

        holder.imageView.setImageResource(item.iconResourceForExtension())

        // Unlike doCheck, binding shows the mark from the selection alone, whatever the action
        // mode.
        if (selectedItems.has(position)) {
            holder.checkView.show()
        } else {
            holder.checkView.hide()
        }

        if (showContextMenu) {
            holder.viewContextMenuButton.setOnClickListener { v ->
                recyclerView.tag = position.toString()
                contextMenuListener!!.handle(holder.viewContextMenuButton)
            }
        } else {
            holder.viewContextMenuButton.hide()
        }

        // Holders are recycled, so any old listener is cleared first; items that take neither
        // branch below, such as a zip directory, keep this empty one.
        holder.imageView.setOnClickListener{}

        // A directory counts as a folder only if isZip is false; a zip-named directory is not a
        // file either, so it gets no tap action.
        if (item.isDirectory && !item.isZip()) {
            setupActionsForDirectory(holder, position, item)
        } else if (item.isFile) {
            setupFileActions(holder, position, item)

            if (item.isImage()) {
                showImagePreview(item, holder.imageView)
            }

        }

        holder.fileName.setText(item.abbreviateName(25))
    }

    private fun setupFileActions(holder: ItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener { v ->
            if(holder.imageView.context !is VerDocumentosDiretorioActivity){
                return@setOnClickListener
            }
            val activity = holder.imageView.context as VerDocumentosDiretorioActivity
            // Files are marked only while action mode is active.
            if(!activity.actionModeActive()){
                return@setOnClickListener
            }
            // toggleSelection already schedules a rebind; doCheck updates the check view at once.
            toggleSelection(position)
            doCheck(holder, position)
        }
    }

    private fun setupActionsForDirectory(holder: ItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener { v ->
            if(holder.imageView.context !is VerDocumentosDiretorioActivity){
                return@setOnClickListener
            }
            val activity = holder.imageView.context as VerDocumentosDiretorioActivity
            // Directory navigation is ignored while action mode is on, so a tap cannot leave the
            // selection.
            if(activity.actionModeActive()){
                return@setOnClickListener
            }
            doCheck(holder, position)
            val intent = Intent(holder.imageView.context, VerDocumentosDiretorioActivity::class.java).putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, item.absolutePath)
            // Extensions and mode extras are copied only when the current intent has them, so the
            // child screen filters and behaves like its parent.
            if (activity.intent.hasExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS)) {
                intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, activity.intent.getSerializableExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS))
            }
            if (activity.intent.hasExtra(VerDocumentosDiretorioActivity.ARG_MODE)) {
                intent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, activity.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_MODE))
            }
            // The result comes back to this activity under REQUEST_CODE_SELECTION.
            activity.startActivityForResult(intent, VerDocumentosDiretorioActivity.REQUEST_CODE_SELECTION)
        }
    }

    override fun getItemCount(): Int {
        return itens.size
    }

    private fun openImage(context: Activity, file: File) {
    }
}
