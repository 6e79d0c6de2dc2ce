/*
 * Gives every screen that extends it one permission flow: a subclass names its runtime permissions
 * by overriding permissions() and puts the work that needs them in onAllPermissionsGranted. That
 * hook is reached either from onPostCreate, when everything is already granted, or later from
 * onRequestPermissionsResult. A subclass therefore cannot count on it having run by the end of
 * creation.
 */
package com.pelveno.suite.app.pdfmerger

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Checks the permissions a screen declares once its onCreate has run: all granted calls
 * onAllPermissionsGranted at once, otherwise they are requested and a grant calls it then.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The default font set in PDFMergerApplication reaches the views through this wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (hasPermissions(permissions())) {
            onAllPermissionsGranted()
        } else {
            requestPermissions()
        }
    }

    /**
     * Defaults to none; all on an empty array is true, so such a screen never requests anything
     * and gets the hook at once.
     */
    open fun permissions(): Array<String> = emptyArray()

    open fun onAllPermissionsGranted() {
    }

    open fun mustShowAd(): Boolean = true

    fun hasPermissions(permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions(), REQUEST_CODE_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results under this request code count; an empty grantResults or a single denial
        // leaves the hook uncalled, and nothing asks again.
        if (requestCode == REQUEST_CODE_PERMISSIONS && grantResults.isNotEmpty()
                && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onAllPermissionsGranted()
        }
    }

    companion object {
        val REQUEST_CODE_PERMISSIONS = 2000
    }
}
