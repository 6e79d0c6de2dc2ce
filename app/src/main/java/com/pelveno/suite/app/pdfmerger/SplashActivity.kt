/*
 * Plays a splash sequence and then routes the user by storage permission state. Animations are
 * chained through onStop callbacks: the image bounces in, the logo text fades in, and after a
 * pause both fade out. Only the last stop callback checks permissions, launching SetupActivity if
 * either is missing and MainActivity otherwise, then finishing the splash. It reads permissions
 * directly through ContextCompat and does not override the permission hooks of BaseActivity.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator.animate

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Both views start hidden; each is made visible only in the onStart of its own animation,
        // so nothing shows before its animation begins.
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE

        animate(image)
            .bounceIn()
            .duration(500)
            .onStart(object : AnimationListener.Start{
                override fun onStart() {
                    image.visibility = View.VISIBLE
                }
            })
            .onStop(object: AnimationListener.Stop {
                override fun onStop() {
                    // Chained from the bounce's onStop, so the text fades in only after the image
                    // has landed; the whole run is 500 + 500 + 1000 delay + 500 = 2500 ms.
                    animate(logoText)
                        .fadeIn()
                        .duration(500)
                        .onStart(object : AnimationListener.Start{
                            override fun onStart() {
                                logoText.visibility = View.VISIBLE
                            }
                        })
                        .onStop(object: AnimationListener.Stop {
                            override fun onStop() {
                                animate(image, logoText)
                                    .fadeOut()
                                    .startDelay(1000)
                                    .duration(500)
                                    .onStop(object: AnimationListener.Stop {
                                        override fun onStop() {
                                            // Go to the setup screen if any storage permission is missing
                                            for (permission in arrayListOf (
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            )
                                            ) {
                                                // The first permission not granted sends the user to
                                                // setup; return skips the MainActivity launch below,
                                                // so at most one screen is started.
                                                if (ContextCompat.checkSelfPermission(this@SplashActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                                                    startActivity(Intent(this@SplashActivity, SetupActivity::class.java))
                                                    finish()
                                                    return
                                                }
                                            }
                                            // Reached only when both permissions are granted.
                                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                            finish()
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
}
