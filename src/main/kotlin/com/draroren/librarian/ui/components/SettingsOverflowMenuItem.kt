/*
 * Three overflow menu entries (feedback, settings, look and feel), each a Material 3
 * DropdownMenuItem with a text label and a decorative leading icon whose contentDescription is
 * null. On click, each entry calls the caller's dismiss callback first and then its own action
 * callback. Each click lambda is wrapped in remember, keyed on both callbacks, so a new lambda is
 * built only when one of them changes. The settings entry sends its click through a plain
 * non-composable helper, while the other two inline the same two calls.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * “Send feedback” overflow item: closes the menu and shows the feedback dialog.
 */
@Composable
fun SendFeedbackOverflowMenuItem(
    onDismiss: () -> Unit,
    onShowFeedbackDialog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DropdownMenuItem(
        text = { Text("Send feedback") },
        onClick = remember(onDismiss, onShowFeedbackDialog) {
            {
                // Dismiss runs before the dialog callback, so the request to close the menu is
                // issued ahead of the request to show feedback.
                onDismiss()
                onShowFeedbackDialog()
            }
        },
        leadingIcon = { Icon(imageVector = Icons.Default.Feedback, contentDescription = null) },
        modifier = modifier,
    )
}

/**
 * Standard overflow item: "Settings". Closes the menu, then navigates to settings.
 */
@Composable
fun SettingsOverflowMenuItem(
    onDismiss: () -> Unit,
    onNavigateToSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DropdownMenuItem(
        text = { Text("Settings") },
        onClick = remember(onDismiss, onNavigateToSettings) {
            { handleSettingsOverflowClick(onDismiss, onNavigateToSettings) }
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null,
            )
        },
        modifier = modifier,
    )
}

/**
 * A non-composable function that holds the settings click order, dismiss then navigate, so code in
 * the module can call it without composing the menu item.
 */
internal fun handleSettingsOverflowClick(
    onDismiss: () -> Unit,
    onNavigateToSettings: () -> Unit,
) {
    onDismiss()
    onNavigateToSettings()
}

/**
 * Shortcut to the look and feel screen. Closes the menu, then navigates.
 */
@Composable
fun LookAndFeelOverflowMenuItem(
    onDismiss: () -> Unit,
    onNavigateToLookAndFeel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DropdownMenuItem(
        text = { Text("Look and feel") },
        onClick = remember(onDismiss, onNavigateToLookAndFeel) {
            {
                // Same order as the other entries: close the menu first, then navigate.
                onDismiss()
                onNavigateToLookAndFeel()
            }
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Palette,
                contentDescription = null,
            )
        },
        modifier = modifier,
    )
}
