/*
 * Robolectric tests for the PDF picker activity, which lists external-storage PDFs whose names
 * hold the typed query. Each test starts with three PDFs at different folder depths and one text
 * file, with storage permissions granted and the shared Backend's PDF set emptied. searched pumps
 * the main looper until the search is over, and rows lays the list out so that each row has a
 * view. Holding Needle's background threads behind a latch lets a test see the screen mid-search.
 */
package com.pelveno.suite.app.pdfmerger

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import needle.Needle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import telsator.com.br.pdf.backend.Backend
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val root = Environment.getExternalStorageDirectory()
    private val a = File(root, "docs/a.pdf")
    private val c = File(root, "docs/old/c-Report.pdf")

    @Before
    fun files() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Backend.sharedInstance outlives each test, so files cached by an earlier test are
        // dropped first.
        Backend.sharedInstance.allPdfFiles = hashSetOf()
        makePdf(File(root, "b.pdf"), 1)
        makePdf(a, 1)
        makePdf(c, 2)
        // Its name holds "report" but it is not a PDF, so it must never appear, not even for the
        // REPORT query.
        File(root, "report.txt").writeText("not a pdf")
    }

    private fun open() = Robolectric.buildActivity(VerDocumentosDiretorioActivity::class.java).setup().get()

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The result rows once the running search has completed. */
    private fun searched(picker: Activity): List<View> {
        idle()
        // Checks both the screen and the backend flag, so a search counts as done only when both
        // say it is over.
        waitFor { picker.view(R.id.progressBar).visibility == View.GONE && !Backend.sharedInstance.searching }
        return rows(picker)
    }

    private fun rows(picker: Activity): List<View> {
        val list = laidOut(picker.view(R.id.recyclerView) as RecyclerView)
        // findViewHolderForAdapterPosition gives null for rows that were not laid out, so a list
        // with more rows than fit in 1920 px would fail here.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Occupies Needle's three background threads until the returned gate opens. */
    private fun holdBackgroundThreads() = CountDownLatch(1).also { gate ->
        repeat(3) { Needle.onBackgroundThread().execute { gate.await() } }
    }

    private fun names(rows: List<View>) = rows.map { it.findViewById<TextView>(R.id.name)!!.text.toString() }

    private fun marked(picker: Activity) =
            rows(picker).withIndex().filter { it.value.findViewById<View>(R.id.check)!!.visibility == View.VISIBLE }.map { it.index }

    @Test
    fun listsPdfsHoldingTheQuerySortedByNameAndSearchesAgainOnTyping() {
        val picker = open()
        assertEquals(listOf("a.pdf", "b.pdf", "c-Report.pdf"), names(searched(picker)))
        // Picasso hands its images over on a 200 ms timer.
        waitFor { idle(250); rows(picker).all { it.findViewById<ImageView>(R.id.image)!!.drawable != null } }

        val query = picker.view(R.id.query) as EditText
        query.setText("zzz")
        // No name holds "zzz", so the list empties and the no-results view appears.
        assertEquals(listOf<String>(), names(searched(picker)))
        assertEquals(View.VISIBLE, picker.view(R.id.noResults).visibility)

        // Holds the search on its background threads to see the screen while it runs.
        val gate = holdBackgroundThreads()
        query.setText("REPORT")
        // Runs the main-thread steps of the new search. With the background threads blocked, the
        // search can go no further.
        idle()
        val shown = listOf(picker.view(R.id.progressBar).visibility, picker.view(R.id.noResults).visibility)
        // The gate opens before the assertions, so a failing assertion cannot leave Needle's
        // threads blocked for later tests.
        gate.countDown()
        assertEquals(listOf(View.VISIBLE, View.GONE), shown)
        // REPORT matches c-Report.pdf whatever the case, and not a.pdf or b.pdf.
        assertEquals(listOf("c-Report.pdf"), names(searched(picker)))

        // A new search stops a walk that is still busy in a slow folder before it goes deeper.
        val walking = CountDownLatch(1)
        val slowFolder = CountDownLatch(1)
        ShadowLog.stream = object : PrintStream(System.out) {
            override fun println(line: String?) {
                // Relies on the walk logging each folder it enters. The first line for a.pdf's
                // docs folder blocks the walking thread there until slowFolder opens. Not calling
                // super keeps the log quiet.
                if (line!!.endsWith(a.parent) && walking.count > 0) { walking.countDown(); slowFolder.await() }
            }
        }
        // late.pdf lies below docs, so it would be found only if the first walk went on past docs.
        val late = File(c.parentFile, "late.pdf").apply { writeText("") }
        val first = mutableListOf<File>()
        var completed = 0
        Backend.sharedInstance.searchPdfFiles("pdf", {}, { completed++ }, { first += it.map { it.file } })
        walking.await()
        Backend.sharedInstance.searchPdfFiles("zzz", {}, { completed++ }, {})
        // Gives the second search time to take over before the first walk is released.
        Thread.sleep(300)
        slowFolder.countDown()
        // Both searches must call their completion callback, the stopped one included.
        waitFor { completed == 2 }
        ShadowLog.stream = null
        assertFalse(first.contains(late))
    }

    @Test
    fun tapsMarkAndUnmarkResultsAndDoneReturnsTheMarkedFiles() {
        // The search's first batch, the root's b.pdf, is marked before a.pdf's batch sorts in.
        val gate = holdBackgroundThreads()
        val picker = open()
        val query = picker.view(R.id.query)
        gate.countDown()
        // Runs main-thread tasks one at a time until the first batch shows, so the tap lands
        // before the next batch arrives.
        while (rows(picker).isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        rows(picker)[0].performClick()
        assertEquals(listOf("a.pdf", "b.pdf", "c-Report.pdf"), names(searched(picker)))
        // The mark follows b.pdf to index 1 once a.pdf sorts in ahead of it.
        assertEquals(listOf(1), marked(picker))
        assertEquals(View.GONE, query.visibility)
        rows(picker)[1].performClick()
        assertEquals(listOf<Int>(), marked(picker))
        assertEquals(View.VISIBLE, query.visibility)

        rows(picker)[2].performClick()
        rows(picker)[0].performClick()
        picker.view(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // c-Report.pdf was tapped first, yet the result lists a before c, which is row order.
        assertEquals(arrayListOf(a, c), shadowOf(picker).resultIntent.getSerializableExtra(VerDocumentosDiretorioActivity.FILES))
    }

    @Test
    fun longPressOpensTheSelectionBarThatCountsTheMarksAndClosingItClearsThem() {
        val picker = open()
        assertNotNull((picker.view(R.id.adView) as AdView).loadedRequest)
        val row = searched(picker)[2]
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, 10 px inside c-Report.pdf's row, so the gesture detector sees
        // a press that stays down.
        picker.gestureDetector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.left + 10f, row.top + 10f, 0))
        // A second of looper time passes the long-press timeout. The long press then opens the
        // selection bar with the row marked.
        idle(1000)
        assertEquals("1 selected", picker.actionMode!!.title)
        // The lifted finger also clicks the row, which leaves the mark to the open bar.
        rows(picker)[2].performClick()
        assertEquals(listOf(2), marked(picker))

        picker.actionMode!!.finish()
        idle()
        assertEquals(listOf<Int>(), marked(picker))
    }
}
