package com.pelveno.suite.app.pdfmerger.entity

import java.io.File

/**
 * A recent file as stored under a "recent_files-" key.
 */
data class RecentFile(var file: File)
