/*
 * Shows a rate-the-app prompt that the user cannot dismiss except through its own buttons. It
 * inflates a layout into an AlertDialog. Each of the four buttons closes the dialog first. "yes"
 * also stores a false "mustShowRateDialog" preference and opens the app's store listing, falling
 * back from the market URI to the web page. "talkToSupport" launches a send intent for feedback.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.View
import android.widget.TextView
import com.pelveno.suite.app.pdfmerger.R

class RateAppDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = activity!!.layoutInflater.inflate(R.layout.rate_app_dialog, null)

        val tvMsg = content.findViewById<TextView>(R.id.textRateApp)!!
        // The string resource is parsed as HTML, so any markup in it shows as styled text instead
        // of raw tags.
        tvMsg.text = Html.fromHtml(getString(R.string.text_rate_app))

        val builder = AlertDialog.Builder(activity!!)
        builder.setView(content)
        builder.setCancelable(false)
        // Both the builder flag and the fragment's isCancelable are set, so back presses and
        // outside touches do nothing and only the buttons close the prompt.
        isCancelable = false

        val dlg = builder.create()

        content.findViewById<View>(R.id.yes)!!.setOnClickListener {
            dlg.cancel()
            // commit() writes synchronously, so the flag is stored before the store screen takes
            // over.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mustShowRateDialog", false).commit() // PARA QUE NAO VOLTE A APARECER

            val appPackageName = activity!!.packageName // getPackageName() from Context or Activity object
            try {
                // The market scheme only resolves when a store app is installed. Otherwise
                // ActivityNotFoundException is caught and the same package id is opened as an
                // https page.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        // Unlike "yes", this button leaves the preference untouched, so whatever reads
        // "mustShowRateDialog" can show the prompt again.
        content.findViewById<View>(R.id.later)!!.setOnClickListener { dlg.cancel() }

        content.findViewById<View>(R.id.talkToSupport)!!.setOnClickListener {
            dlg.cancel()

            val intent = Intent(Intent.ACTION_SEND)
            intent.setDataAndType(Uri.parse("mailto:feedback@pdfapp.example"), "text/plain")
            intent.putExtra(Intent.EXTRA_SUBJECT, "Image2PDF - Feedback")
            intent.putExtra(Intent.EXTRA_TEXT, "")

            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
           }
        }

        // Same as "later": it closes without writing any preference.
        content.findViewById<View>(R.id.noThanks)!!.setOnClickListener { dlg.cancel() }

        return dlg
    }

    companion object {
        @JvmStatic
        fun newInstance(intent: Intent): RateAppDialog {
            val dlg = RateAppDialog()
            val args = Bundle()
            args.putParcelable("intent", intent)
            dlg.arguments = args
            return dlg
        }
    }
}
