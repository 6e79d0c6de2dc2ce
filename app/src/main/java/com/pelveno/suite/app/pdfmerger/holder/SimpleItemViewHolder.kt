/*
 * Looks up the views of one simple grid cell once per holder. It has no check view, and each !!
 * makes a layout missing an id fail when the holder is created.
 */
package com.pelveno.suite.app.pdfmerger.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelveno.suite.app.pdfmerger.R

/**
 * Holds the views of fragment_simple_grid_file_browser_item.
 */
class SimpleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView)!!
    val fileName: TextView = itemView.findViewById<TextView>(R.id.fileName)!!
    val viewContextMenuButton: View = itemView.findViewById<View>(R.id.viewContextMenuButton)!!
}
