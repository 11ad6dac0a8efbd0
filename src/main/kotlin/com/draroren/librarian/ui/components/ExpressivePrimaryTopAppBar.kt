/*
 * Builds the app's top bar around TopAppBar. It takes two overrides from composition locals, so a
 * skin or screen can change them without passing parameters down: the insets the bar pads for and
 * the title font. Both locals default to null, which keeps the Material insets and the theme's
 * font.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily

/** Insets the top app bar pads for; null keeps the Material default. */
val LocalExpressiveTopAppBarWindowInsets = staticCompositionLocalOf<WindowInsets?> { null }

/** Title font of the active skin; null keeps the theme's font. */
val LocalSkinTopAppBarFontFamily = staticCompositionLocalOf<FontFamily?> { null }

/** The app's top bar: a Material 3 TopAppBar on the primary colour, optionally shaped. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpressivePrimaryTopAppBar(
    title: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    shape: Shape = RectangleShape,
    titleText: (@Composable () -> Unit)? = null,
) {
    // This is a static composition local, so providing a different family recomposes everything
    // under the provider.
    val fontFamily = LocalSkinTopAppBarFontFamily.current
    // Inside the title slot only the font family is replaced, and size, weight and colour still
    // come from the current text style; a non-null titleText is drawn instead of title. The clip
    // follows the caller's modifier, so the shape also cuts the primary container colour. Title
    // and icons all use onPrimary.
    TopAppBar(
        title = {
            ProvideTextStyle(LocalTextStyle.current.copy(fontFamily = fontFamily ?: LocalTextStyle.current.fontFamily)) {
                (titleText ?: title)()
            }
        },
        modifier = modifier.clip(shape),
        navigationIcon = navigationIcon,
        actions = actions,
        windowInsets = LocalExpressiveTopAppBarWindowInsets.current ?: TopAppBarDefaults.windowInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    )
}
