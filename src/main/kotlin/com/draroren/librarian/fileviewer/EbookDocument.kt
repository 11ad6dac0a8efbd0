package com.draroren.librarian.fileviewer

/**
 * Structured result returned by [EbookRenderer.getDocument].
 *
 * [chapters] is populated for EPUB only; each entry marks the index within
 * [pages] where a chapter begins.
 */
data class EbookDocument(
    val pages: List<String>,
    val chapters: List<EbookChapter> = emptyList(),
)
