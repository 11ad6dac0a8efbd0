package com.draroren.librarian.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Themed context for the current composition; always null on desktop. */
val LocalThemedContext: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }

// Desktop has no themed context, so this provides null and renders the content unchanged.
@Composable
fun ProvideThemedContext(isDarkTheme: Boolean, content: @Composable () -> Unit) {
    // isDarkTheme has no effect here. Content under this call always reads a null themed context.
    CompositionLocalProvider(LocalThemedContext provides null) { content() }
}
