/*
 * Sets up app-wide services when the process starts and exposes this instance through a static
 * field. It installs OpenSans as the default font via Calligraphy, loads the default
 * SharedPreferences, and initialises Paper storage and Mobile Ads.
 */
package com.pelveno.suite.app.pdfmerger

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds

import io.paperdb.Paper

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class PDFMergerApplication : MultiDexApplication() {

    var firstRun = false

    lateinit var preferences: SharedPreferences
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath("OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        Paper.init(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PDFMergerApplication
            private set
    }
}
