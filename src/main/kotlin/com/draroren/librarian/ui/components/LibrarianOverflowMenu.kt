/*
 * Renders a three-dot icon button that opens a dropdown menu, plus a separate send-feedback
 * dialog. Two remembered flags hold the state: one says whether the menu is open, the other
 * whether the dialog is shown. A single dismiss lambda is handed to the dropdown and to every menu
 * item, so they all clear the same flag.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.draroren.librarian.ui.util.stringResource

/**
 * Overflow (⋮) menu for top bars. It shows, in order, the
 * caller-supplied [extraItems], `Look and feel...` (when
 * [onNavigateToLookAndFeel] is given), `Send feedback...` (when
 * [showSendFeedback] is set) and `Settings` (when
 * [onNavigateToSettings] is given). The send-feedback dialog is
 * rendered here because its visibility state is owned by the menu.
 */
@Composable
fun LibrarianOverflowMenu(
    onNavigateToSettings: (() -> Unit)?,
    modifier: Modifier = Modifier,
    iconTint: Color = MaterialTheme.colorScheme.onPrimary,
    onNavigateToLookAndFeel: (() -> Unit)? = null,
    showSendFeedback: Boolean = true,
    extraItems: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    // Kept apart from expanded so the dialog can stay open after the menu closes.
    var showFeedbackDialog by remember { mutableStateOf(false) }
    val dismiss: () -> Unit = { expanded = false }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Opening only sets expanded; closing goes through dismiss.
        IconButton(onClick = { expanded = true }) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = stringResource("overflow_menu_cd"),
                tint = iconTint,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = dismiss) {
            // Receives the dropdown's ColumnScope and the shared dismiss, so custom items can
            // close the menu themselves.
            extraItems?.invoke(this, dismiss)
            if (onNavigateToLookAndFeel != null) {
                LookAndFeelOverflowMenuItem(dismiss, onNavigateToLookAndFeel)
            }
            if (showSendFeedback) {
                // Only raises the dialog flag; the dialog itself is composed below.
                SendFeedbackOverflowMenuItem(dismiss, { showFeedbackDialog = true })
            }
            if (onNavigateToSettings != null) {
                SettingsOverflowMenuItem(dismiss, onNavigateToSettings)
            }
        }
    }
    // Composed outside the dropdown, so its visibility does not depend on expanded; its onDismiss
    // clears the flag.
    if (showFeedbackDialog) {
        SendFeedbackDialog(onDismiss = { showFeedbackDialog = false })
    }
}
