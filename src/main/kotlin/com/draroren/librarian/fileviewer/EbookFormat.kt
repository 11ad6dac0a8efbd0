/*
 * Maps a file name's extension, ignoring case, to a supported ebook format, or null.
 */
package com.draroren.librarian.fileviewer

enum class EbookFormat {
    EPUB,
    MOBI;

    companion object {
        /**
         * For example, "Book.AZW" yields MOBI, and a name with no dot yields null.
         */
        fun fromExtension(name: String): EbookFormat? = when (name.substringAfterLast('.', "").lowercase()) {
            "epub" -> EPUB
            "mobi", "azw" -> MOBI
            else -> null
        }
    }
}
