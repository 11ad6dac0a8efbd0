/*
 * Names a chapter and the index of the page where it begins.
 */
package com.draroren.librarian.fileviewer

data class EbookChapter(val title: String, val pageIndex: Int)
