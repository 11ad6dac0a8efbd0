/*
 * Encodes the content string into a QR module grid once per distinct string, then paints each dark
 * module as a filled square on a square Canvas. If encoding throws, only a background-coloured box
 * is shown.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import qrcode.QRCode
import qrcode.internals.QRCodeSquare

/**
 * Renders a [content] string as a QR code.
 *
 * Shows an empty box if the content can't be encoded.
 */
@Composable
fun ConnectionQrCode(
    content: String,
    modifier: Modifier = Modifier,
    qrColor: Color = Color.Black,
    backgroundColor: Color = Color.White,
) {
    // The encoding result is cached per content, and a failure is cached as null too, so a bad
    // string is not re-encoded on every recomposition.
    val code = remember(content) {
        try {
            QRCode.ofSquares().build(content)
        } catch (e: Exception) {
            null
        }
    } ?: run {
        // Encoding failed — render empty.
        Box(modifier = modifier.background(backgroundColor))
        // Returning early keeps the Canvas out of the composition for this pass.
        return
    }

    val modules = code.rawData
    val size = modules.size

    // Background comes before padding, so the 16dp margin shows the background colour around the
    // symbol, and the Canvas draws only inside that margin.
    val canvasModifier = modifier
        .aspectRatio(1f)
        .background(backgroundColor)
        .padding(16.dp)

    val onDraw = remember(size, modules, qrColor) {
        // Cell size is the shorter side divided by the module count, so a 200px area with 25
        // modules gives 8px cells; rows map to y and columns to x.
        val draw: DrawScope.() -> Unit = {
            val cellSize = this.size.minDimension / size.toFloat()
            modules.forEachIndexed { row, rowArray ->
                rowArray.forEachIndexed { col, dark ->
                    if (dark.dark) {
                        drawRect(
                            color = qrColor,
                            topLeft = Offset(col * cellSize, row * cellSize),
                            // Cells are drawn 0.5px larger so neighbours overlap.
                            size = Size(cellSize + 0.5f, cellSize + 0.5f),
                        )
                    }
                }
            }
        }
        draw
    }

    Canvas(modifier = canvasModifier, onDraw = onDraw)
}
