/*
 * Lets the user collect PDF files into a two-column grid of previews and pass them to
 * ConversionActivity with PdfToMergeConverter as the converter. Files come back from the camera or
 * selection screens through onActivityResult. That method copies the current adapter list, appends
 * the new files and installs a fresh ItemAdapter, so the adapter's itens list is the only record
 * of the selection. The convert button bounces into view once the list has files, and hides again
 * when a card's remove button empties it. Converting first asks for an output file in a dialog.
 */
package com.pelveno.suite.app.pdfmerger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.pdfmerger.converter.PdfToMergeConverter
import com.pelveno.suite.app.pdfmerger.listener.ResultListener
import java.io.File
import telsator.com.br.pdf.dialog.ConversionFilenameDialog
import telsator.com.br.pdf.util.showPdfPreview
import kotlinx.coroutines.experimental.async

class PdfMergeFragment : Fragment() {

    companion object {
        /**
         * Extra key under which a camera result carries its single File.
         */
        val FILE = "FILE"
        val MODE = "MODE"

        val MODE_START_WITH_CAMERA = "MODE_START_WITH_CAMERA"
        val MODE_DEFAULT = "MODE_DEFAULT"

        /**
         * These codes tell onActivityResult which screen is returning.
         */
        val REQUEST_CODE_CAMERA = 1001
        val REQUEST_CODE_SELECTION = 1000

    }

    /**
     * These views are assigned in onCreateView, and reading them before that throws.
     */
    lateinit var recyclerView: RecyclerView

    lateinit var convert: View

    lateinit var emptyMessage: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_pdf_merge, container, false)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)!!
        convert = rootView.findViewById<View>(R.id.convert)!!
        emptyMessage = rootView.findViewById<View>(R.id.emptyMessage)!!
        val addFilesButton = rootView.findViewById<View>(R.id.add)!!
        val layoutManager = GridLayoutManager(activity, 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ItemAdapter(ArrayList<File>())
        // The grid starts empty, so the empty message is shown and convert is hidden until files
        // arrive.
        emptyMessage.visibility = View.VISIBLE
        convert.visibility = View.INVISIBLE
        addFilesButton.setOnClickListener {
            openFileSelection()
        }
        convert.setOnClickListener { showFilenameDialog() }
        return rootView
    }

    private fun showFilenameDialog() {
        // The dialog starts in the public Documents directory, and the File it reports becomes the
        // merge target.
        val dialog = ConversionFilenameDialog.newInstance(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
        dialog.resultListener = object : ResultListener<File> {
            override fun onResult(data: File) {
                doConvert(data)
            }
        }
        // This throws if the fragment is no longer attached to an activity.
        dialog.show(activity!!.supportFragmentManager, "")
    }

    /**
     * The cast holds because every adapter this fragment installs is an ItemAdapter.
     */
    private fun selectedFiles(): List<File> = (recyclerView.adapter as ItemAdapter).itens

    /**
     * The body runs inside a coroutine started by async, and the returned Deferred is never
     * awaited.
     */
    private fun doConvert(outputFile: File) = async {
        val intent = Intent(activity, ConversionActivity::class.java)
        // The conversion screen is told which converter to use by its class name.
        intent.putExtra(ConversionActivity.ARG_CONVERTER, PdfToMergeConverter::class.java.name)
        // The list is copied into an ArrayList, which is Serializable and can travel as an extra.
        intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
        intent.putExtra(ConversionActivity.ARG_TARGET, outputFile)
        startActivity(intent)
    }

    private fun openFileSelection() {
        val intent = Intent(activity, VerDocumentosDiretorioActivity::class.java)
        // The browser opens at the external storage root, allows multiple selection and filters to
        // the "pdf" extension.
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, ArrayList<String>().apply {
            add("pdf")
        })
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A camera result adds exactly one file, so the list is never empty in this branch.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Existing entries are copied before appending, so the new adapter owns its own
                // list. For example, 2 listed files plus 3 returned files gives a new adapter with
                // 5.
                val itens = ArrayList<File>((recyclerView.adapter as ItemAdapter).itens)
                itens.add(data.getSerializableExtra(FILE) as File)
                activity!!.runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList<File>(itens))
                    if (itens.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE
                        // The animation runs on every non-empty result, including when convert is
                        // already visible. Visibility is set in onStart so the button appears as
                        // the bounce begins.
                        ViewAnimator.animate(convert)
                                .bounceIn()
                                .duration(500)
                                .onStart {
                                    convert.visibility = View.VISIBLE
                                }
                                .start()
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val itens = ArrayList<File>((recyclerView.adapter as ItemAdapter).itens)
                // Returned files are appended after the existing ones, in the order the selection
                // screen gave them.
                itens.addAll(data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>)
                activity!!.runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList<File>(itens))
                    // This is true only when the grid was empty and the selection came back empty
                    // too.
                    if (itens.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE
                        ViewAnimator.animate(convert)
                                .bounceIn()
                                .duration(500)
                                .onStart {
                                    convert.visibility = View.VISIBLE
                                }
                                .start()
                    }
                }
            }
        }
        // The superclass also sees every result, including request codes this fragment does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val remove: FloatingActionButton
        val imageView: ImageView
        init {
            imageView = itemView.findViewById<ImageView>(R.id.imageView)!!
            remove = itemView.findViewById<FloatingActionButton>(R.id.remove)!!
        }
    }

    /**
     * The itens list is changed in place when the user removes a card.
     */
    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(rootView)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val pdfDocument = itens.get(position)
            showPdfPreview(pdfDocument, holder.imageView)
            holder.remove.setOnClickListener {
                // remove deletes the first entry equal to this File, so with duplicates it may not
                // be the entry at this position.
                itens.remove(pdfDocument)
                notifyDataSetChanged()
                (holder.imageView.context as MainActivity).run {
                    if (itens.isEmpty()) {
                        findViewById<View>(R.id.emptyMessage)!!.visibility = View.VISIBLE
                        val convertView = findViewById<View>(R.id.convert)!!
                        // Convert is hidden only when the bounce-out stops, so the button stays
                        // visible while it animates away.
                        ViewAnimator.animate(convertView)
                                .bounceOut()
                                .duration(500)
                                .onStop {
                                    convertView.visibility = View.INVISIBLE
                                }
                                .start()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return itens.size
        }

    }

}
