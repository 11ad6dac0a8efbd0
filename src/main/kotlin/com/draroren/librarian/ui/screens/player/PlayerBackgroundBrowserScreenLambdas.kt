/*
 * Supplies the player background browser's title, navigation icons and use-image button content as
 * top-level composable lambdas, each created once and shared by every use.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

internal val playerBackgroundBrowserTitle = @Composable {
    Text(stringResource("player_background_browser_title"))
}

/**
 * Back navigation and previous page share the ArrowBack glyph and differ only in content
 * description.
 */
internal val playerBackgroundBrowserBackIcon = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

internal val playerBackgroundBrowserPreviousPageIcon = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Previous page")
}

internal val playerBackgroundBrowserNextPageIcon = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next page")
}

/**
 * RowScope receiver lets this fill a row content slot such as a Material 3 button's; the 6 dp
 * spacer separates the 18 dp icon from its label.
 */
internal val playerBackgroundUseImageButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Image, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource("player_background_use_image"))
}
