/*
 * Turns the data uri of an incoming view intent into a local File, so the rest of the app works
 * with plain paths.
 */
package com.pelveno.suite.app.pdfmerger.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.provider.OpenableColumns

import java.io.File

object IntentUtil {

    /**
     * The file an "open with" intent names: a file: uri is that file, a content: uri is copied
     * into the cache under its display name; no data gives null.
     */
    fun readFileFromGmailOpenWithIntent(activity: Activity, intent: Intent): File? {
        val uri = intent.data ?: return null
        // Any scheme other than content, file included, is read as a local path.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return File(uri.path)

        // The last path segment is the name used when the provider returns no row;
        // SharingProvider's row turns document/42 into shared.pdf.
        var name = uri.lastPathSegment
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0)
        }
        // An earlier copy of the same name in the cache is overwritten, since outputStream
        // truncates.
        val file = File(activity.cacheDir, name)
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
