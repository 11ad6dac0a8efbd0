package com.draroren.librarian.fileviewer

interface EbookRenderer {
    /**
     * Extracts text pages from the ebook, or null when there are none.
     */
    suspend fun getPages(path: String, format: EbookFormat): List<String>?

    /**
     * Variant with table of contents, when the format supports it. Default: no TOC.
     */
    suspend fun getDocument(path: String, format: EbookFormat): EbookDocument? {
        // A null from getPages is passed on rather than turned into an empty document.
        val pages = getPages(path, format) ?: return null
        return EbookDocument(pages)
    }
}
