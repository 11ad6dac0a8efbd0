/*
 * Reports landscape when the current window's container is wider than it is tall.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalWindowInfo

@Composable
fun isLandscape(): Boolean {
    val windowInfo = LocalWindowInfo.current
    // A square container returns false.
    return windowInfo.containerSize.width > windowInfo.containerSize.height
}
