/*
 * Describes a non-audio file from a book's folder. Its name's extension is mapped to a category,
 * and the category to a MIME type for opening the file.
 */
package com.draroren.librarian.ui.screens.details

import java.net.URLConnection

data class BookFile(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val category: BookFileCategory
) {
    /**
     * This depends on the category and, for ebooks and text files, on the file name's extension.
     */
    val mimeType: String
        get() = when (category) {
            BookFileCategory.Pdf -> "application/pdf"
            BookFileCategory.Ebook -> if (name.substringAfterLast('.', "").lowercase() == "epub") "application/epub+zip" else extensionMimeType() ?: "*/*"
            BookFileCategory.Image -> "image/*"
            BookFileCategory.Text -> extensionMimeType() ?: "text/plain"
            BookFileCategory.Other -> "*/*"
        }

    private fun extensionMimeType(): String? =
        URLConnection.guessContentTypeFromName(name.lowercase())
}

private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "tiff", "tif", "svg")
private val pdfExtensions = setOf("pdf")
private val ebookExtensions = setOf("epub", "mobi", "azw", "azw3", "fb2", "cbz", "cbr")
private val textExtensions = setOf("txt", "html", "htm", "doc", "docx", "rtf", "nfo")

fun String.toBookFileCategory(): BookFileCategory {
    // Uses the lower-cased text after the last dot; a name without a dot gives an empty extension.
    // For example, "Cover.JPG" is Image and "README" is Other.
    val ext = substringAfterLast('.', "").lowercase()
    return when {
        ext in imageExtensions -> BookFileCategory.Image
        ext in pdfExtensions -> BookFileCategory.Pdf
        ext in ebookExtensions -> BookFileCategory.Ebook
        ext in textExtensions -> BookFileCategory.Text
        else -> BookFileCategory.Other
    }
}
