/*
 * Renders one PDF page to a bitmap sized from the on-screen width, then publishes it and a failure
 * flag through Compose states.
 */
package com.draroren.librarian.ui.screens.fileviewer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.draroren.librarian.fileviewer.PdfRenderer

internal suspend fun renderPdfPage(
    widthPx: Int,
    pdfRenderer: PdfRenderer,
    path: String,
    pageIndex: Int,
    renderScale: Int,
    bitmapState: MutableState<ImageBitmap?>,
    failedState: MutableState<Boolean>
) {
    // A zero or negative width leaves both states unchanged.
    if (widthPx <= 0) return
    // Scaled render width, capped at 2400 px
    val targetWidth = (widthPx * renderScale).coerceAtMost(2400)
    // For example, 1000 px at scale 3 requests 2400 px, not 3000.
    val bitmap = pdfRenderer.renderPage(
        path,
        pageIndex,
        targetWidth
    )
    bitmapState.value = bitmap
    // Failure is flagged exactly when the renderer returned null.
    failedState.value = bitmapState.value == null
}
