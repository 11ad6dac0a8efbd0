package com.draroren.librarian.ui.screens.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Id of the settings item that should be focused in the current scope, or null for none. */
val LocalSettingsFocus = compositionLocalOf<String?> { null }

/** Provides [focus] to [content] as the focused settings item; a blank focus is treated as none. */
@Composable
fun SettingsFocusScope(focus: String?, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalSettingsFocus provides focus?.takeIf { it.isNotBlank() }) { content() }
}

/**
 * Marks this element as a settings anchor. When [LocalSettingsFocus] matches [id], the element is
 * scrolled into view and briefly highlighted.
 */
@Composable
fun Modifier.settingsAnchor(id: String): Modifier = settingsAnchor(id, LocalSettingsFocus.current == id)

/**
 * Overload for callers that decide focus themselves. The one above passes
 * LocalSettingsFocus.current == id, and id is non-null, so a null focus never matches.
 */
@Composable
fun Modifier.settingsAnchor(id: String, focused: Boolean): Modifier {
    // Keyed on id, so a different id starts unpulsed with a fresh requester.
    var pulse by remember(id) { mutableStateOf(false) }
    val request = remember(id) { BringIntoViewRequester() }

    // Duration follows the new target: fading in takes 200 ms, fading out takes 900 ms. Peak tint
    // alpha is 0.22.
    val alpha by animateFloatAsState(
        targetValue = if (pulse) 1f else 0f,
        animationSpec = tween(durationMillis = if (pulse) 200 else 900),
        label = "settingsAnchorPulse",
    )

    // Restarts whenever focused or id changes, cancelling any sequence still running.
    LaunchedEffect(focused, id) {
        if (focused) {
            kotlinx.coroutines.delay(250)
            // A failure to scroll is ignored; the highlight still runs.
            runCatching { request.bringIntoView() } // scroll the anchor into view
            pulse = true
            // ~2s total pulse, then fade back to transparent
            kotlinx.coroutines.delay(2200)
            pulse = false
        }
    }

    // clip comes before background, so the tint gets the 12 dp rounded corners.
    return this
        .bringIntoViewRequester(request)
        .clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.22f * alpha))
}
