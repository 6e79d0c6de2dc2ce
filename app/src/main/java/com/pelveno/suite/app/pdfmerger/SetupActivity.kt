/*
 * Shows the setup screen and moves to MainActivity once storage read and write permissions are
 * held. The permissions field feeds permissions() and gates onAllPermissionsGranted: it stays
 * empty until onCreate finds both granted or the continue button is pressed.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.activity_setup.*

class SetupActivity : BaseActivity() {

    var permissions: Array<String> = emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // This local shadows the field, so the field stays empty unless hasPermissions reports
        // both as held.
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (hasPermissions(permissions))  {
            this.permissions  = permissions
        }

        continueButton.setOnClickListener (object: View.OnClickListener {
            override fun onClick(view: View) {
                // Filling the field first means permissions() already returns both entries by the
                // time requestPermissions runs.
                this@SetupActivity.permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

                requestPermissions()
            }
        })
    }

    override fun onAllPermissionsGranted()  {
        // Nothing was requested yet, so stay on the setup screen
        if (permissions.isEmpty()) {
            return
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun permissions() : Array<String> {
        return permissions
    }
}
