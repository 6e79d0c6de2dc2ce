/*
 * Hosts the merge fragment and, when started with a File under PdfMergeFragment.FILE, hands its
 * own intent to the fragment as a successful camera result, so the file is listed at once.
 */
package com.pelveno.suite.app.pdfmerger

import android.app.Activity
import android.os.Bundle

/**
 * The main screen: hosts PdfMergeFragment. A File passed under PdfMergeFragment.FILE starts the
 * merge list.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (intent.getSerializableExtra(PdfMergeFragment.FILE) != null) {
            // The fragment appends a File read under FILE, as for a camera result.
            supportFragmentManager.findFragmentById(R.id.fragment)!!
                    .onActivityResult(PdfMergeFragment.REQUEST_CODE_CAMERA, Activity.RESULT_OK, intent)
        }
    }
}
