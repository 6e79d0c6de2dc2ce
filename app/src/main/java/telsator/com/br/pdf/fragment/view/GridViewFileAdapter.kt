/*
 * Fills grid cells from a list of File objects, showing a file or folder icon and a shortened name
 * in each cell. getView reuses a recycled cell when given one and resets it on each call.
 * getCopyOfData snapshots the items the adapter currently holds.
 */
package telsator.com.br.pdf.fragment.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.extensions.abbreviateName

import java.io.File

class GridViewFileAdapter(context: Context, objects: List<File>): ArrayAdapter<File>(context, R.layout.fragment_grid_file_browser_item, objects) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun getCopyOfData(): MutableList<File> {
        // Builds a new list in adapter order, so callers can change it without changing the
        // adapter.
        val retorno = ArrayList<File>(this.count)

        repeat(this.count) {
            retorno.add(this.getItem(it)!!)
        }

        return retorno
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val file = getItem(position) as File
        val returnView = convertView ?: inflater.inflate(R.layout.fragment_grid_file_browser_item, null)
        val imageView = returnView!!.findViewById<ImageView>(R.id.imageView3)!!
        // A recycled cell may have been hidden for an earlier path that was neither a file nor a
        // directory, so visibility is reset before the check below.
        returnView.visibility = View.VISIBLE

        when {
            file.isFile -> imageView.setImageResource(R.drawable.ic_file)
            file.isDirectory -> imageView.setImageResource(R.drawable.ic_folder)
            else -> returnView.visibility = View.INVISIBLE
        }

        val textView = returnView.findViewById<TextView>(R.id.textView3)!!

        textView.text = file.abbreviateName(30)

        return returnView
    }

}
