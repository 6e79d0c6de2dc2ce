/*
 * Lets the user gather PDF files into a two-column grid and send them to a merge conversion. Files
 * come from an optional FILE extra or from a multi-select picker, and the picker's results are
 * appended to the current list. Each card can be removed. The convert button appears once more
 * than one file is listed. It asks for an output name, then starts ConversionActivity with the
 * listed files.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.app.Activity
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

import kotlinx.android.synthetic.main.activity_merge_pdf.*
import kotlinx.coroutines.experimental.async

class MergePdfActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_pdf)
        title = getString(R.string.merge_pdfs)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Two columns of PDF preview cards.
        val manager = GridLayoutManager(this, 2)

        recyclerView.layoutManager = manager
        // Starts with an empty adapter so later code can always cast recyclerView.adapter to
        // ItemAdapter. The convert button stays hidden until the list holds at least two files.
        recyclerView.adapter = ItemAdapter(ArrayList())
        emptyMessage.visibility = View.VISIBLE

        convert.visibility = View.INVISIBLE

        add.setOnClickListener {
            openItemSelection()
        }

        convert.setOnClickListener {
            showFilenameDialog()
        }

        // A path passed in FILE preselects one file and skips the picker. Without it the picker
        // opens at once, and cancelling it finishes this screen.
        if (intent.hasExtra(FILE)) {
            recyclerView.adapter = ItemAdapter(arrayListOf(File(intent.getStringExtra(FILE))))
            emptyMessage.visibility = View.INVISIBLE
        } else {
            openItemSelection()
        }
    }

    private fun openItemSelection() {
        val intent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        // The picker starts at the external storage root, allows multiple choices and lists only
        // pdf files. Its answer arrives in onActivityResult under REQUEST_CODE_SELECTION.
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    override fun permissions(): Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView)!!
        val remove: FloatingActionButton = itemView.findViewById<FloatingActionButton>(R.id.remove)!!
    }

    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

            val file = itens[position]
            val imageView = holder.imageView
            showPdfPreview(file, imageView)
            holder.remove.setOnClickListener {
                try {
                    // Removes the file by File equality and redraws the whole grid. The
                    // emptyMessage and convert views are reached through the card's context, which
                    // must be the hosting Activity.
                    itens.remove(file)
                    notifyDataSetChanged()

                    val activity = imageView.context as Activity

                    // Only reaching zero files shows the empty message and bounces the convert
                    // button out, hiding it when the animation stops.
                    if (itens.isEmpty()) {
                        activity.findViewById<View>(R.id.emptyMessage)!!.visibility = View.VISIBLE
                        val convert = activity.findViewById<View>(R.id.convert)!!
                        ViewAnimator.animate(convert)
                                .bounceOut()
                                .duration(500)
                                .onStop {
                                    convert.visibility = View.INVISIBLE
                                }
                                .start()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int = itens.size
    }

    private fun showFilenameDialog() {
        // The output is proposed under the public Documents directory, and the chosen File is
        // passed to doConvert.
        val dialog = ConversionFilenameDialog.newInstance(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
        dialog.resultListener = object : ResultListener<File> {
            override fun onResult(result: File) {
                doConvert(result)
            }
        }

        dialog.show(supportFragmentManager, "")
    }

    private fun selectedFiles(): List<File> {
        val adapter = recyclerView.adapter as ItemAdapter
        // Returns the adapter's live list, not a copy.
        return adapter.itens
    }

    /**
     * Runs in a coroutine. The sources are copied into an ArrayList so they can travel as a
     * serializable extra, and ConversionActivity receives the converter's class name to choose the
     * merge work.
     */
    private fun doConvert(outputFile: File) = async {
        val intent = Intent(this@MergePdfActivity, ConversionActivity::class.java)
        intent.putExtra(ConversionActivity.ARG_CONVERTER, PdfToMergeConverter::class.java.name)
        intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
        intent.putExtra(ConversionActivity.ARG_TARGET, outputFile)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                val adapter = recyclerView.adapter as ItemAdapter

                // New picks are appended to a copy of the current list, so duplicates are kept.
                // For example, one listed file plus two picked gives three cards and shows the
                // convert button. A fresh adapter then replaces the old one.
                val previousFiles = ArrayList(adapter.itens)

                val resultFiles = data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>

                previousFiles.addAll(resultFiles)

                runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList(previousFiles))
                    if (previousFiles.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE
                        if (previousFiles.size > 1) showConvertButton()
                    }
                }
            } else {
                // A cancelled pick, or one with no data, closes the activity even when files are
                // already listed.
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showConvertButton() {
        val convert = findViewById<View>(R.id.convert)!!
        ViewAnimator.animate(convert)
                .bounceIn()
                .duration(500)
                .onStart {
                    // Made visible when the animation starts so the bounce-in can be seen.
                    convert.visibility = View.VISIBLE
                }.start()
    }

    companion object {
        /**
         * Links openItemSelection to its result in onActivityResult.
         */
        val REQUEST_CODE_SELECTION = 1000
        val FILE = "FILE"
    }
}
