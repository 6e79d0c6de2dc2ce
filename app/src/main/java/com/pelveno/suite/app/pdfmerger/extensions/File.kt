/*
 * Extension helpers on File for abbreviating a name, swapping an extension, reading text, choosing
 * a drawable icon from the extension, deriving an identifier and checking the file type. All
 * matching on names ignores case and looks only at the name, not the parent path. isImage and
 * isPdf also require an existing regular file. The other type checks never touch the file system.
 */
package com.pelveno.suite.app.pdfmerger.extensions

import android.net.Uri
import com.pelveno.suite.app.pdfmerger.R
import java.io.File
import java.util.Scanner

/**
 * Only the file name is abbreviated, not its path.
 */
fun File.abbreviateName(maxLength: Int): String = name.abbreviateMiddle("...", maxLength)

fun File.toFileWithNewExtension(newExtension: String) : File {
    val path = name
    if (!path.contains("."))
        throw IllegalArgumentException("The filename has not a extension")

    val parent = parentFile
    // Only the text after the last dot is replaced, so "a.tar.gz" with "zip" gives "a.tar.zip" and
    // ".bashrc" with "txt" gives ".txt". The new file keeps the same parent directory.
    val newFilename = path.substring(0, path.lastIndexOf(".")) + "." + newExtension
    return File(parent, newFilename)
}

/**
 * Every line, including the last one, gets a trailing "\n". A file without a final newline
 * therefore gains one, CRLF line endings come back as "\n", and an empty file yields "".
 */
fun File.getContentText() : String {
    val sb = StringBuilder()
    Scanner(this).use { scanner ->
        while (scanner.hasNextLine())
            sb.append(scanner.nextLine()).append("\n")
    }
    return sb.toString()
}

fun File.iconResourceForExtension(): Int {
    // A directory whose name ends in .zip is not given the folder icon. It falls through to the
    // extension match and gets ic_zip.
    if (isDirectory && !isZip()) return R.drawable.ic_folder

    if (!name.contains(".")) return R.drawable.ic_file
    // The extension is the text after the last dot, so "x.tar.gz" gives "gz" and maps to ic_file.
    // A name that ends in a dot gives an empty extension, which also maps to ic_file.
    val extension = name.substring(name.lastIndexOf(".") + 1, name.length)
    // Several extensions share one icon: jpg and jpeg, js and javascript, xls and xlsx.
    return when {
        extension.equals("3ds", true)       -> R.drawable.ic_3ds
        extension.equals("aac", true)       -> R.drawable.ic_aac
        extension.equals("ai", true)        -> R.drawable.ic_ai
        extension.equals("avi", true)       -> R.drawable.ic_avi
        extension.equals("bmp", true)       -> R.drawable.ic_bmp
        extension.equals("cad", true)       -> R.drawable.ic_cad
        extension.equals("cdr", true)       -> R.drawable.ic_cdr
        extension.equals("css", true)       -> R.drawable.ic_css
        extension.equals("dat", true)       -> R.drawable.ic_dat
        extension.equals("dll", true)       -> R.drawable.ic_dll
        extension.equals("dmg", true)       -> R.drawable.ic_dmg
        extension.equals("doc", true)       -> R.drawable.ic_doc
        extension.equals("docx", true)      -> R.drawable.ic_docx
        extension.equals("eps", true)       -> R.drawable.ic_eps
        extension.equals("fla", true)       -> R.drawable.ic_flv
        extension.equals("gif", true)       -> R.drawable.ic_gif
        extension.equals("html", true)      -> R.drawable.ic_html
        extension.equals("indd", true)      -> R.drawable.ic_indd
        extension.equals("iso", true)       -> R.drawable.ic_iso
        extension.equals("jpg", true)       -> R.drawable.ic_jpg
        extension.equals("jpeg", true)      -> R.drawable.ic_jpg
        extension.equals("js", true)        -> R.drawable.ic_js
        extension.equals("javascript", true)-> R.drawable.ic_js
        extension.equals("midi", true)      -> R.drawable.ic_midi
        extension.equals("mov", true)       -> R.drawable.ic_mov
        extension.equals("mp3", true)       -> R.drawable.ic_mp3
        extension.equals("mpg", true)       -> R.drawable.ic_mpg
        extension.equals("pdf", true)       -> R.drawable.ic_pdf
        extension.equals("php", true)       -> R.drawable.ic_php
        extension.equals("png", true)       -> R.drawable.ic_png
        extension.equals("ppt", true)       -> R.drawable.ic_ppt
        extension.equals("pptx", true)      -> R.drawable.ic_pptx
        extension.equals("ps", true)        -> R.drawable.ic_ps
        extension.equals("psd", true)       -> R.drawable.ic_psd
        extension.equals("raw", true)       -> R.drawable.ic_raw
        extension.equals("sql", true)       -> R.drawable.ic_sql
        extension.equals("svg", true)       -> R.drawable.ic_svg
        extension.equals("tif", true)       -> R.drawable.ic_tif
        extension.equals("txt", true)       -> R.drawable.ic_txt
        extension.equals("wmv", true)       -> R.drawable.ic_wmv
        extension.equals("xls", true)       -> R.drawable.ic_xls
        extension.equals("xlsx", true)      -> R.drawable.ic_xls
        extension.equals("xml", true)       -> R.drawable.ic_xml
        extension.equals("zip", true)       -> R.drawable.ic_zip
        else                                -> R.drawable.ic_file
    }
}

/**
 * The identifier comes from the absolute path, so files with the same name in different
 * directories get different inputs.
 */
fun File.generateIdentifier(): String = absolutePath.generateIdentifier()

/**
 * This check returns false for a missing file or a directory, while isJpeg and isPng below match
 * on the name alone.
 */
fun File.isImage(): Boolean = isFile && (
           name.endsWith(".jpg", true)
        || name.endsWith(".png", true)
        || name.endsWith(".jpeg", true)
        )

fun File.isJpeg(): Boolean = name.endsWith(".jpg", true) || name.endsWith(".jpeg", true)

fun File.isPng(): Boolean = name.endsWith(".png", true)

fun File.isTxt(): Boolean = name.endsWith(".txt", true)

fun File.toUri(): Uri = Uri.fromFile(this)

/**
 * Unlike isZip, this check also requires an existing regular file.
 */
fun File.isPdf(): Boolean = isFile && name.endsWith(".pdf", true)

fun File.isZip(): Boolean = name.endsWith(".zip", true)
