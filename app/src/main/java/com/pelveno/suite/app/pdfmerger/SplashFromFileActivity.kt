/*
 * Plays the same splash animation as the launcher splash but leaves routing to the permission
 * hooks of BaseActivity. permissions() lists the storage read and write permissions, and
 * onAllPermissionsGranted reads a file from the incoming intent and passes it to MainActivity
 * under PdfMergeFragment.FILE. The final fade-out's onStop is empty, so nothing in the animation
 * chain triggers navigation.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator.animate
import com.pelveno.suite.app.pdfmerger.util.IntentUtil

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_splash.*

class SplashFromFileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Hidden until each animation's onStart shows them, matching the launcher splash.
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE

        animate(image)
                .bounceIn()
                .duration(500)
                .onStart(object : AnimationListener.Start {
                    override fun onStart() {
                        image.visibility = View.VISIBLE
                    }
                })
                .onStop(object : AnimationListener.Stop {
                    override fun onStop() {
                        animate(logoText)
                                .fadeIn()
                                .duration(500)
                                .onStart(object : AnimationListener.Start {
                                    override fun onStart() {
                                        logoText.visibility = View.VISIBLE
                                    }
                                })
                                .onStop(object : AnimationListener.Stop {
                                    override fun onStop() {
                                        animate(image, logoText)
                                                .fadeOut()
                                                .startDelay(1000)
                                                .duration(500)
                                                .onStop(object : AnimationListener.Stop {
                                                    // Left empty: navigation here comes from
                                                    // onAllPermissionsGranted, not from the end of the
                                                    // animation.
                                                    override fun onStop() {
                                                    }
                                                })
                                                .start()
                                    }
                                })
                                .start()
                    }
                })
                .start()
    }

    override fun onAllPermissionsGranted() {
        // Reads the file carried by the intent that launched this activity.
        val file = IntentUtil.readFileFromGmailOpenWithIntent(this, intent)
        val mainIntent = Intent(this, MainActivity::class.java)
        // putExtra needs the Serializable overload; casting to the nullable type lets a null file
        // travel as a null extra instead of failing at the cast.
        mainIntent.putExtra(PdfMergeFragment.FILE, file as Serializable?)
        startActivity(mainIntent)
        // Finishing removes this screen so Back from MainActivity does not return to the splash.
        finish()
    }

    override fun permissions(): Array<String> {
        return arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
