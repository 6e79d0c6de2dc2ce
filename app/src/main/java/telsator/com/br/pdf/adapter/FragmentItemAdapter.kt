/*
 * Shows a list of files as grid items, each with an icon chosen from its extension, an image
 * preview for image files and a name shortened by abbreviateName(25). Tapping an item's menu
 * button stores that item's position, as a string, in the RecyclerView's tag and then opens the
 * activity's context menu on the button, so the menu handler can read the tag to know which file
 * was picked.
 */
package telsator.com.br.pdf.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.extensions.abbreviateName
import com.pelveno.suite.app.pdfmerger.extensions.iconResourceForExtension
import com.pelveno.suite.app.pdfmerger.extensions.isImage
import com.pelveno.suite.app.pdfmerger.holder.SimpleItemViewHolder

import java.io.File
import java.util.ArrayList

import telsator.com.br.pdf.util.showImagePreview

class FragmentItemAdapter(val itens: ArrayList<File>,
                          val activity: Activity,
                          val recyclerView: RecyclerView
) : RecyclerView.Adapter<SimpleItemViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_simple_grid_file_browser_item, parent, false)
        return SimpleItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: SimpleItemViewHolder, position: Int) {

        val item = itens[position]

        holder.viewContextMenuButton.setOnClickListener { v ->
            recyclerView.tag = position.toString()
            activity.openContextMenu(v)
        }

        // The extension icon is set first so that directories and non-image files keep it, while
        // image files then get a preview drawn over it.
        holder.imageView.setImageResource(item.iconResourceForExtension())

        // Only regular files get file actions and previews; directories show just their icon.
        if (item.isFile) {
            setupFileActions(holder, position, item)

            if (item.isImage()) {
                showImagePreview(item, holder.imageView)
            }

        }

        holder.fileName.setText(item.abbreviateName(25))
    }

    private fun setupFileActions(holder: SimpleItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener { v ->
            if (item.isImage()) {
            }

        }
    }

    override fun getItemCount(): Int {
        return itens.size
    }
}
