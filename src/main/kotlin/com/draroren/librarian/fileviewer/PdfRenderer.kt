/*
 * Defines a suspending contract for counting a PDF's pages by file path and rendering one page as
 * a bitmap.
 */
package com.draroren.librarian.fileviewer

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Page renderer for PDF files.
 */
interface PdfRenderer {
    /**
     * The nullable return type lets an implementation answer with no count.
     */
    suspend fun getPageCount(path: String): Int?

    suspend fun renderPage(path: String, pageIndex: Int, maxWidthPx: Int): ImageBitmap?
}
