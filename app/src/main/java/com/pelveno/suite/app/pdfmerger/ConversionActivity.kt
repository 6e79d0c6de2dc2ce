/*
 * Builds a Converter by reflection from the class name in ARG_CONVERTER and hands it the whole
 * intent, so ARG_SOURCE and ARG_TARGET are read by the converter, not here. The listener maps the
 * converter's callbacks onto the progress bar, description and result views of
 * activity_conversion.
 */
package com.pelveno.suite.app.pdfmerger

import android.os.Bundle
import android.view.View

import com.pelveno.suite.app.pdfmerger.converter.Converter
import com.pelveno.suite.app.pdfmerger.listener.ConversionListener

import java.io.File

import kotlinx.android.synthetic.main.activity_conversion.*

/**
 * Runs the Converter named in the intent on its source files and shows its progress.
 */
class ConversionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion)

        // The class needs a public no-argument constructor; a missing extra, an unknown name or a
        // class that is not a Converter throws here and the screen is not created.
        val converter = Class.forName(intent.getStringExtra(ARG_CONVERTER)).newInstance() as Converter
        converter.convert(this, intent, object : ConversionListener {
            override fun onStart() {
                progressBar.progress = 0
                progressBar.visibility = View.VISIBLE
            }

            override fun onStep(progress: Int, description: String) {
                progressBar.progress = progress
                // The qualifier is needed because the onStep parameter named description shadows
                // the view of the same name.
                this@ConversionActivity.description.text = description
            }

            override fun onComplete(file: File) {
                // Forced to 100 whatever the last step reported; with two sources the steps are 0
                // and 50.
                progressBar.progress = 100
                result.text = file.absolutePath
            }
        })
    }

    companion object {
        val ARG_CONVERTER = "ARG_CONVERTER"
        val ARG_SOURCE = "ARG_SOURCE"
        val ARG_TARGET = "ARG_TARGET"
    }
}
