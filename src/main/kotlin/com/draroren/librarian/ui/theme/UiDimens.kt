/*
 * Holds fixed dp layout sizes for the theme, including a header underlay height that depends on
 * orientation.
 */
package com.draroren.librarian.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object UiDimens {
    val SideNavRailWidth: Dp = 80.dp
    val curveRadius: Dp = 16.dp
    val UnderlayHeightPortrait: Dp = 64.dp
    val underlayHeightLandscape: Dp = 80.dp

    fun headerUnderlayHeight(landscape: Boolean): Dp {
        return if (landscape) underlayHeightLandscape else UnderlayHeightPortrait
    }
}
