/*
 * Tests Backend's memory of recently used PDF files. Files are registered, searched by any part of
 * the name in any case, and reloaded from Paper storage after the in-memory set is emptied. Stored
 * entries can also be listed. The search helper checks that the callbacks come once each, as
 * start, result and complete, on the main thread.
 */
package com.pelveno.suite.app.pdfmerger

import android.app.Activity
import android.os.Environment
import android.os.Looper
import com.pelveno.suite.app.pdfmerger.backend.Consumer
import com.pelveno.suite.app.pdfmerger.entity.RecentFile
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telsator.com.br.pdf.backend.Backend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecentFilesTest {
    private val backend = Backend.sharedInstance
    private val root = Environment.getExternalStorageDirectory()
    private val a = File(root, "Report-2020.pdf")
    private val b = File(root, "docs/old notes.pdf")
    private val c = File(root, "c.pdf")

    @Before
    fun emptyMemory() {
        // Backend.sharedInstance outlives each test, so its in-memory set is emptied first.
        backend.allRecentFiles = hashSetOf()
    }

    private fun search(query: String): Set<File> {
        val steps = mutableListOf<String>()
        fun step(name: String) {
            // A callback run off the main thread carries a suffix, so the list check below fails
            // and names that step.
            steps += name + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off the main thread"
        }
        var found = setOf<File>()
        backend.searchRecentPdfFiles(query, { step("start") }, { step("complete") }, { r -> step("result"); found = r.map { it.file }.toSet() })
        waitFor { steps.size == 3 }
        assertEquals(listOf("start", "result", "complete"), steps)
        return found
    }

    @Test
    fun registeredFilesAreFoundByAnyPartOfTheNameAlsoAfterARestart() {
        backend.registerRecentFile(a)
        assertEquals(setOf(a), search(""))
        backend.registerRecentFile(b)
        // NOTES matches "old notes.pdf" whatever the case, and not Report-2020.pdf.
        assertEquals(setOf(b), search("NOTES"))

        backend.allRecentFiles = hashSetOf()
        Paper.init(RuntimeEnvironment.getApplication())
        // Emptying the set and initialising Paper again imitates a restart, and both files come
        // back from storage.
        assertEquals(setOf(a, b), search(""))

        // A file registered after a restart joins the files of earlier sessions.
        backend.allRecentFiles = hashSetOf()
        backend.registerRecentFile(c)
        assertEquals(setOf(a, b, c), search(""))
    }

    @Test
    fun listRecentFilesHandsOverTheEntriesStoredUnderTheRecentFilesPrefix() {
        backend.registerRecentFile(a)
        backend.registerRecentFile(b)
        // a is registered twice yet must be listed once.
        backend.registerRecentFile(a)
        // This key holds recent_files but starts with x-, so it must be left out of the listing.
        Paper.book().write("x-recent_files-3", RecentFile(c))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var listed: List<RecentFile>? = null
        backend.listRecentFiles(activity, Consumer { listed = it })
        waitFor { listed != null }
        // Both sides are sorted, since the listing order is not part of the check.
        assertEquals(listOf(RecentFile(a), RecentFile(b)).sortedBy { it.file }, listed!!.sortedBy { it.file })
    }
}
