/*
 * Robolectric tests of start-up: the splash screen leads to MainActivity or SetupActivity
 * depending on the storage grants, and the setup screen requests storage and moves on. A further
 * test checks that the application object prepares preferences, Paper storage and the default font
 * before any activity runs. splashLeadsTo builds the splash, runs its clock and returns the class
 * it started. Grants are made on the shadow application before an activity is built, because
 * BaseActivity checks them in onPostCreate.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Setup must request exactly these two permissions, in this order.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)

    private fun splashLeadsTo(): String {
        // Robolectric's choreographer advances the clock through the splash animations.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Three seconds of main-looper time let the splash's delayed work finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing)
        // nextStartedActivity removes the intent it returns, so each call sees the next started
        // screen.
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun startsFromTheLauncherActivity() {
        grantStorage()
        val reached = splashLeadsTo()
        assertEquals(MainActivity::class.java.name, reached)
        // A main screen built separately, only so its view tree can be printed.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("SplashActivity reached $reached, showing:")
        printViews(screen.window.decorView, "  ")
    }

    private fun printViews(view: View, indent: String) {
        // Hidden and gone views are skipped along with their children, so the print shows what is
        // visible.
        if (view.visibility != View.VISIBLE) return
        // Views without an id have NO_ID (-1) and print an empty name instead of being looked up
        // as resources.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName} $id ${(view as? TextView)?.text ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    @Test
    fun splashOpensSetupWhenAStoragePermissionIsMissing() {
        // Only READ is granted, so the missing WRITE alone must send the splash to setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(SetupActivity::class.java.name, splashLeadsTo())
    }

    @Test
    fun setupAsksForStorageAndMovesOnOnceGranted() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // With nothing granted, setup waits for the button instead of moving on.
        assertTrue(shadowOf(setup).nextStartedActivity == null)
        setup.view(R.id.continueButton).performClick()
        val request = shadowOf(setup).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())

        grantStorage()
        // The grant comes first so later permission checks agree with the result; the request code
        // is the one captured from the request, so the activity's code check matches.
        setup.onRequestPermissionsResult(request.requestCode, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun setupMovesOnByItselfWhenAlreadyGranted() {
        // With both grants in place before creation, setup moves on without a click.
        grantStorage()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun applicationSetsItselfUpBeforeAnyActivity() {
        val application = RuntimeEnvironment.getApplication()
        // The instance is the application Robolectric created, set before any test code runs.
        assertSame(application, PDFMergerApplication.instance)
        // commit writes at once, so the read that follows proves preferences is the default shared
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("k", true).commit()
        assertTrue(PDFMergerApplication.instance.preferences.getBoolean("k", false))
        // A Paper round trip with no set-up in the test shows Paper was already prepared.
        Paper.book().write("key", "value")
        assertEquals("value", Paper.book().read<String>("key"))
        assertEquals("OpenSans-Regular.ttf", CalligraphyConfig.get().fontPath)
    }
}
