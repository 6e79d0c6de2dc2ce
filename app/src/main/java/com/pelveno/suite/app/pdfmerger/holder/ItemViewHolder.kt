/*
 * Looks up the views of one grid cell once per holder so binding does not search the tree again.
 * Each !! makes a layout lacking one of these ids fail as soon as the holder is created.
 */
package com.pelveno.suite.app.pdfmerger.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelveno.suite.app.pdfmerger.R

/**
 * Holds the views of fragment_grid_file_browser_item.
 */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The tests tap this image both to mark files and to open folders.
     */
    val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView3)!!
    val checkView: View = itemView.findViewById<View>(R.id.check)!!
    val viewContextMenuButton: View = itemView.findViewById<View>(R.id.viewContextMenuButton)!!
    val fileName: TextView = itemView.findViewById<TextView>(R.id.textView3)!!
}
