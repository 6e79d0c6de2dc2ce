/*
 * Shows a dialog that asks for a PDF file name inside a root directory taken from the fragment
 * arguments, and passes the chosen File to resultListener. The name field starts as "file.pdf". A
 * text watcher and the show listener keep the positive button enabled only while the typed name is
 * non-blank and nothing with that exact name exists in the root. The positive button appends
 * ".pdf" when it is missing and reports the File without creating it. The keyboard's Done action
 * also appends the suffix, but it creates the empty file and reports it only if creation succeeds.
 * Build it with newInstance, because onCreateDialog reads ROOT_DIRECTORY from the arguments.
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
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.R
import com.pelveno.suite.app.pdfmerger.listener.ResultListener
import java.io.File

class ConversionFilenameDialog : DialogFragment() {
    /**
     * The default listener does nothing, so callers must assign their own to receive the file.
     */
    var resultListener: ResultListener<File> = object : ResultListener<File> {
                override fun onResult(resultado: File?) {
                }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.conversion_filename_dialog, null)
        val newFileName: EditText = view.findViewById<EditText>(R.id.newFileName)!!
        newFileName.setText("file.pdf", TextView.BufferType.EDITABLE)

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        builder.setView(view)
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.file_name))
        // Passing null leaves click handling to the show listener, where the real button exists
        // and gets its own OnClickListener.
        builder.setPositiveButton(getString(R.string.start), null)
        builder.setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ -> dialogInterface.cancel() }

        // Throws if the arguments or the key are missing, which is why newInstance fills them.
        val rootDirectory = File(arguments!!.getString(ConversionFilenameDialog.ROOT_DIRECTORY))
        val dialog = builder.create()

        // On Done, the existence check uses the name as typed, then ".pdf" is appended ignoring
        // case: "report" becomes "report.pdf", while "a.PDF" stays unchanged.
        newFileName.setOnEditorActionListener { view: TextView?, i: Int, keyEvent: KeyEvent? ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                val fileName = newFileName.text.toString()
                val createdFile = File(rootDirectory, fileName)
                if (!createdFile.exists()) {
                    var fileName: String = newFileName.text.toString()
                    if(!fileName.endsWith(".pdf", true)){
                        fileName += ".pdf";
                    }
                    val createdFile = File(rootDirectory, fileName)

                    try {
                        // createNewFile returns false when the file already exists, so only a
                        // newly created file is reported and closes the dialog.
                        if(createdFile.createNewFile()){
                            resultListener.onResult(createdFile)
                            dialog.cancel()
                        }
                    } catch (e: Exception) {
                        // I/O failures are only logged, and the dialog stays open.
                        e.printStackTrace()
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

            // Blank or whitespace-only input disables the button. Otherwise the button is enabled
            // only while no entry with the exact typed name exists, since no ".pdf" suffix is
            // added for this check.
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

        // Runs once the dialog is shown and its buttons exist. It sets the first button state for
        // the prefilled text, because that text was set before the watcher was registered.
        dialog.setOnShowListener { dialogInterface ->
            val newFileName = view.findViewById<EditText>(R.id.newFileName)!!
            newFileName.setSelection(newFileName.text.toString().length)

            val inputMethodManager: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(newFileName, InputMethodManager.SHOW_IMPLICIT)

            val fileName = newFileName.text.toString()
            val createdFile = File(rootDirectory, fileName)

            val buttonConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonConfirm.isEnabled = !createdFile.exists()

            // Unlike the Done path, this reports the File without creating it on disk, then closes
            // the dialog.
            buttonConfirm.setOnClickListener {
                var fileName: String = newFileName.text.toString()
                if(!fileName.endsWith(".pdf", true)){
                    fileName += ".pdf"
                }
                resultListener.onResult(File(rootDirectory, fileName))
                dialog.cancel()
            }
        }

        return dialog
    }

    companion object {
        val ROOT_DIRECTORY = "ROOT_DIRECTORY"
        @JvmStatic fun newInstance(rootDirectory: File): ConversionFilenameDialog {
            val fragment = ConversionFilenameDialog()
            val args = Bundle()
            // Stores the absolute path so onCreateDialog can rebuild the same File.
            args.putString(ConversionFilenameDialog.ROOT_DIRECTORY, rootDirectory.absolutePath)
            fragment.arguments = args
            return fragment
        }
    }

}
