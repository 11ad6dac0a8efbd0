/*
 * Multiplies Int or Double values by scaleFactor before converting to sp; 14 at 1.2 gives 16.8sp.
 */
package com.draroren.librarian.ui.theme

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal class ScaledSpScope(val scaleFactor: Float) {
    val Int.scaledSp: TextUnit get() = (this * scaleFactor).sp
    val Double.scaledSp: TextUnit get() = (this * scaleFactor).sp
}
