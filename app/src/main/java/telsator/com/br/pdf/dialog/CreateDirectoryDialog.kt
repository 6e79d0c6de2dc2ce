/*
 * Shows a dialog that creates a user-named subdirectory inside the directory given by the host
 * activity's VerDocumentosDiretorioActivity.ARG_DIRETORIO intent extra. The positive button is
 * enabled only while the name is non-blank and nothing of that name exists yet. This is checked on
 * every edit and once when the dialog is shown. Both the button and the keyboard's Done action
 * call mkdir and close the dialog only when it returns true, so on failure the dialog stays open.
 * No caller is notified of the result.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.VerDocumentosDiretorioActivity
import java.io.File

class CreateDirectoryDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.create_directory_dialog, null)
        val newFileName: EditText = view.findViewById<EditText>(R.id.newFileName)!!

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setView(view)
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.create_directory))
        builder.setPositiveButton(getString(R.string.go), null)
        builder.setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ -> dialogInterface.cancel() }

        // The root comes from the activity intent, not the fragment arguments. A missing extra
        // passes null to File, which throws.
        val rootDirectory = File(activity!!.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
        val dialog = builder.create()

        // mkdir creates only the last path element, so a name like "a/b" fails when "a" does not
        // exist, and the dialog stays open.
        newFileName.setOnEditorActionListener { view: TextView?, i: Int, keyEvent: KeyEvent? ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                val fileName = newFileName.text.toString()
                val createdFile = File(rootDirectory, fileName)
                if (!createdFile.exists()) {
                    if(createdFile.mkdir()){
                        dialog.cancel()
                    }
                }
            }
            // Returning false lets the editor's default handling of the action continue.
            false
        }

        newFileName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Same enabling rule as on show: blank input disables the button, and so does an
            // existing file or directory with that name.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                try {
                    if(charSequence.trim().length == 0){
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        return
                    }

                    val fileName = newFileName.text.toString()
                    val createdFile = File(rootDirectory, fileName)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !createdFile.exists()
                }catch(e: Exception) {
                }
            }

        })

        // Runs after the dialog is shown, when getButton can return the positive button. It sets
        // the first button state, because the watcher fires only on later edits.
        dialog.setOnShowListener { dialogInterface ->
            val newFileName = view.findViewById<EditText>(R.id.newFileName)!!
            newFileName.setSelection(newFileName.text.toString().length)

            val inputMethodManager: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(newFileName, InputMethodManager.SHOW_IMPLICIT)

            val fileName = newFileName.text.toString()
            val createdFile = File(rootDirectory, fileName)

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !createdFile.exists()

            // This replaces the default click handling, so the dialog closes only after a
            // successful mkdir rather than on every press.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val fileName = newFileName.text.toString()
                    val createdFile = File(rootDirectory, fileName)
                    // No existence check here because the button is disabled for taken names. If
                    // mkdir still returns false, the dialog stays open.
                    if(createdFile.mkdir()){
                        dialog.cancel()
                    }
                }
            })
        }

        return dialog
    }

    companion object {
        /**
         * The bundle stays empty because the root directory is read from the activity intent
         * instead.
         */
        @JvmStatic fun newInstance(): CreateDirectoryDialog {
            val fragment: CreateDirectoryDialog = CreateDirectoryDialog()
            val args: Bundle = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
