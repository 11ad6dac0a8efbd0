/*
 * Uses PDFBox to report page counts and render single PDF pages as Compose bitmaps on the IO
 * dispatcher. Each call loads and closes the file itself, so no document state is kept between
 * calls, and any exception is logged and turned into null.
 */
package com.draroren.librarian.fileviewer

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import io.github.aakira.napier.Napier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

class DesktopPdfRenderer : PdfRenderer {

    override suspend fun getPageCount(path: String): Int? = withContext(Dispatchers.IO) {
        try {
            Loader.loadPDF(File(path)).use { it.numberOfPages }
        } catch (e: Exception) {
            Napier.w("DesktopPdfRenderer: cannot read page count for $path", e)
            null
        }
    }

    override suspend fun renderPage(path: String, pageIndex: Int, maxWidthPx: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            try {
                // Out-of-range page indices yield null rather than an exception.
                Loader.loadPDF(File(path)).use { document ->
                    if (pageIndex < 0 || pageIndex >= document.numberOfPages) return@use null
                    val page = document.getPage(pageIndex)
                    val pageWidthPt = page.mediaBox.width          // PDF points (1 pt = 1/72 inch)
                    // Scales so the page width fits maxWidthPx: a 612 pt wide page with maxWidthPx
                    // 1224 gives dpi 144, so the render scale is 2.
                    val dpi = 72f * (maxWidthPx.toFloat() / pageWidthPt)
                    PDFRenderer(document).renderImage(pageIndex, dpi / 72f).toComposeImageBitmap()
                }
            } catch (e: Exception) {
                Napier.w("DesktopPdfRenderer: cannot render page $pageIndex of $path", e)
                null
            }
        }
}
