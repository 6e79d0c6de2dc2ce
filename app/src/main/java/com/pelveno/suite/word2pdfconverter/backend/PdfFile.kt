package com.pelveno.suite.word2pdfconverter.backend

import java.io.File

/**
 * Tiny holder for a PDF file.
 */
data class PdfFile(var file: File)
