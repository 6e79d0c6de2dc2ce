/*
 * Lets the user rename the File passed to newInstance inside the directory named by the host
 * activity's ARG_DIRETORIO extra. A text watcher enables the positive button only for a non-blank
 * name that does not already exist there. The show listener sets the initial button state and
 * attaches the button's real click handler, so a failed renameTo leaves the dialog open. The
 * keyboard's done action performs the same rename with its own existence check.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.VerDocumentosDiretorioActivity
import java.io.File

class RenameFileDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = activity!!.layoutInflater.inflate(R.layout.rename_file_dialog, null)

        // Requires the "file" argument that newInstance puts in; a fragment created any other way
        // throws here.
        val file = arguments!!.getSerializable("file") as File
        val txtFileName = content.findViewById<EditText>(R.id.newFileName)!!
        txtFileName.setText(file.name, TextView.BufferType.EDITABLE)


        val builder = AlertDialog.Builder(activity!!)
        builder.setView(content)
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.rename_file))
        // The listener is null because the real handler is attached in the show listener, where a
        // click closes the dialog only after renameTo succeeds.
        builder.setPositiveButton(getString(R.string.go), null)
        builder.setNegativeButton(getString(R.string.cancel), { dialog, which ->  })
        // The target is built from this directory, not from file's parent, so a file located
        // elsewhere would end up here.
        val rootDirectory = File(activity!!.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))

        val dlg = builder.create()
        txtFileName.setOnEditorActionListener { v, actionId, event -> run{
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!File(rootDirectory, txtFileName.text.toString()).exists()) {
                    if (file.renameTo(File(rootDirectory, txtFileName.text.toString()))) {
                        dlg.cancel()
                    }
                }
            }
            // Returning false lets the editor still run its default handling of the done action.
            return@run false}
        }
        txtFileName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence , start: Int, before: Int, count: Int) {
                try {
                    // A whitespace-only name such as "  " disables Go. The trim applies only to
                    // this check, and the untrimmed text is what gets used as the new name.
                    if (s.trim().length == 0) {
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    } else {
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !File(rootDirectory, txtFileName.text.toString()).exists()
                    }
                } catch (ex: Exception) {
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        dlg.setOnShowListener { d ->
            txtFileName.setSelection(txtFileName.text.toString().length)
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(txtFileName, InputMethodManager.SHOW_IMPLICIT)
            // Buttons are only available once the dialog is shown, so the initial state is set
            // here. The unchanged original name already exists, so Go starts disabled.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !File(rootDirectory, txtFileName.text.toString()).exists()

            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (file.renameTo(File(rootDirectory, txtFileName.text.toString()))) {
                    dlg.cancel()
                }
            }
        }

        return dlg
    }


    companion object {
        @JvmStatic
        fun newInstance(file: File): RenameFileDialog {
            val dlg = RenameFileDialog()
            val args = Bundle()
            args.putSerializable("file", file)
            dlg.arguments = args
            return dlg
        }
    }
}
