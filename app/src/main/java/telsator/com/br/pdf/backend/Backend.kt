/*
 * Keeps a process-wide index of PDF files found on external storage and of files registered as
 * recent, persisting both with Paper so later searches can start from cached results.
 * searchPdfFiles loads the cached set, stops any walk still running through a shared flag pair,
 * then walks the storage tree with searchFile, first reporting cached matches and then each
 * directory's matching PDFs. Recent files are stored twice: as one set under a fixed key, and as
 * one RecentFile entry per identifier under a prefixed key that listRecentFiles collects. Storage
 * work runs off the main thread, and results are delivered on it.
 */
package telsator.com.br.pdf.backend

import android.app.Activity
import android.os.Environment
import android.util.Log
import com.pelveno.suite.app.pdfmerger.backend.Consumer
import com.pelveno.suite.app.pdfmerger.entity.RecentFile
import com.pelveno.suite.app.pdfmerger.extensions.generateIdentifier
import com.pelveno.suite.app.pdfmerger.extensions.isPdf
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import java.io.File
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import needle.Needle

class Backend private constructor() {
    /**
     * searching stays true from the start of a walk until its completion handler clears it on the
     * main thread, or until the next search clears it.
     */
    var searching = false
    var stopSearchingRequested = false

    var allRecentFiles: HashSet<PdfFile> = hashSetOf()
    var allPdfFiles: HashSet<PdfFile> = HashSet()

    private val allPdfFilesKey = "allPdfFilesKey"
    private val allRecentPdfFilesKey = "allRecentPdfFilesKey"

    companion object {
        /**
         * The constructor is private, so every caller shares these flags and caches.
         */
        val sharedInstance = Backend()
    }

    fun listRecentFiles(context: Activity,
                          consumer: Consumer<List<RecentFile>>): Deferred<Unit> = async {
        try {
            val results = arrayListOf<RecentFile>()
            // Every entry whose key has this prefix is one recent file, so a prefix scan over all
            // keys collects them, in the order allKeys returns.
            for(s in Paper.book().allKeys.filter { it.startsWith("recent_files-") }) {
                val recentFile: RecentFile = Paper.book().read(s)
                results += recentFile
            }
            context.runOnUiThread { consumer.consume(results) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun registerRecentFile(file: File) {
        // The persisted set is read, extended and written back, and the in-memory set receives the
        // union, so allRecentFiles catches up even if it was empty.
        val filesSet = Paper.book().read(allRecentPdfFilesKey, hashSetOf<PdfFile>())
        filesSet.add(PdfFile(file))

        allRecentFiles.addAll(filesSet)

        Paper.book().write(allRecentPdfFilesKey, filesSet)
        // A second registration with the same identifier overwrites the earlier entry.
        Paper.book().write("recent_files-" + file.generateIdentifier(), RecentFile(file))
    }

    fun searchRecentPdfFiles(query: String,
                             onStart: () -> Unit,
                             onComplete: () -> Unit,
                             onResult: (List<PdfFile>) -> Unit) {
        Needle.onMainThread().execute {
            onStart()
        }

        Needle.onBackgroundThread()
            .execute {
                if(allRecentFiles.isEmpty()) {
                    allRecentFiles = Paper.book().read(allRecentPdfFilesKey, hashSetOf<PdfFile>())
                }

                val results = arrayListOf<File>()

                for(file in allRecentFiles) {
                    // The match is a case-insensitive substring test, so an empty query matches
                    // every name.
                    if(file.file.name.contains(query, true)) {
                        results.add(file.file)
                    }
                }

                // onResult runs even with an empty list, and always before onComplete.
                Needle.onMainThread().execute {
                    val files = results.map {
                        PdfFile(it)
                    }

                    onResult(files)
                    onComplete()
                }
            }
    }

    fun searchPdfFiles(query: String,
                       onStart: () -> Unit,
                       onComplete: () -> Unit,
                       onResult: (List<PdfFile>) -> Unit) {

        Needle.onMainThread().execute {
            onStart()
        }

        Needle.onBackgroundThread().execute {
            // If reading the cache fails, the search starts from an empty set.
            if(allPdfFiles.isEmpty()) {
                // load the cached results first
                try {
                    allPdfFiles = Paper.book().read(allPdfFilesKey, hashSetOf<PdfFile>())
                } catch (e: Exception) {
                    allPdfFiles = hashSetOf()
                }
            }

            // Setting the flag makes a running walk return at its next directory; it stays set
            // until that walk has completed.
            if(searching) {
                stopSearchingRequested = true

                Log.i(Backend::class.java.simpleName, "Stop search requested")

                // This wait ends when the old walk's completion handler sets searching to false on
                // the main thread; that old search's onComplete still fires.
                while (searching && stopSearchingRequested) {
                    Thread.sleep(100)
                }

                // If the flag stayed set, searchFile would return at once and the new walk would
                // find nothing.
                stopSearchingRequested = false
                searching = false
            }

            searching = true

            val rootDir = Environment.getExternalStorageDirectory()

            searchFile(query, rootDir, {
                Needle.onMainThread().execute {
                    val files = it.map {
                        PdfFile(it)
                    }

                    val updated = files.toList()

                    // This lock is shared with the level-0 snapshot and the save, so the set is
                    // not changed while they read it.
                    synchronized(this) { allPdfFiles.addAll(updated) }

                    if(updated.isNotEmpty()) {
                        onResult(updated)
                    }
                }
            }, {
                Needle.onMainThread().execute {
                    onComplete()
                    searching = false
                }

                Needle.onBackgroundThread().execute {
                    try {
                        // The whole merged set is written again after each completed walk.
                        synchronized(this@Backend) { Paper.book().write(allPdfFilesKey, allPdfFiles) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 0)
        }
    }

    private fun searchFile(query: String,
              root: File,
              onResult: (List<File>) -> Unit,
              onComplete: () -> Unit,
              level: Int) {

        // The flag is checked once per directory, so a stop takes effect at the next directory
        // entered.
        if(stopSearchingRequested) {
            return
        }

        if(level == 0) {
            Log.i(Backend::class.java.simpleName, "Reading cache...")

            val results = arrayListOf<File>()

            // A copy is iterated, so additions posted from the main thread cannot disturb the
            // loop. For example, with "Report.pdf" cached and query "rep", it is reported before
            // any disk access.
            for(file in synchronized(this) { allPdfFiles.toList() }) {
                if(file.file.name.contains(query, true)) {
                    results.add(file.file)
                }
            }

            if(results.isNotEmpty()) {
                onResult(results)
            }
        }

        Log.i(Backend::class.java.simpleName, root.toString())

        // listFiles returns null for unreadable paths, which are treated as empty here.
        val files = root.listFiles() ?: arrayOf()
        val dirs = arrayListOf<File>()
        val filesList = arrayListOf<File>()

        files.forEach {
            // split into directories and matching PDF files
            if (it.isDirectory) {
                dirs += it
            } else if (it.isPdf()) {
                if(it.name.contains(query, true)) {
                    filesList += it
                }
            }
        }

        // This runs for every directory, even with no matches; the caller's wrapper skips empty
        // lists.
        onResult(filesList)

        // now, search inside directories
        dirs.forEach {
            searchFile(query, it, onResult, onComplete, level + 1)
        }

        // Only the root call signals completion, after all recursion has returned, including walks
        // cut short by a stop.
        if(level == 0) {
            onComplete()
        }
    }
}
