package com.draroren.librarian.ui.screens.details

data class BookFile(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val category: BookFileCategory
) {
    /**
     * This depends only on the category, not on the file name or extension.
     */
    val mimeType: String
        get() = when (category) {
            BookFileCategory.Pdf -> "application/pdf"
            BookFileCategory.Ebook -> "application/epub+zip"
            BookFileCategory.Image -> "image/*"
            BookFileCategory.Text -> "text/plain"
            BookFileCategory.Other -> "*/*"
        }
}
