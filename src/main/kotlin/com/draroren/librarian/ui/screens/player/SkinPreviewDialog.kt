/*
 * Shows one skin in an alert dialog, with its name as the title and a half-scale mini preview as
 * the body. Both outcomes are left to the caller through the two callbacks.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.player2.InstalledSkin

/** A larger preview of [skin]; the confirm button selects it, the other closes the dialog. */
@Composable
fun SkinPreviewDialog(
    skin: InstalledSkin,
    onDismiss: () -> Unit,
    onSelect: () -> Unit,
    confirmLabel: String = "Apply",
) {
    // Tapping outside the dialog and the Close button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(skin.manifest.skinName) },
        text = { SkinMiniPreview(skin = skin, scale = 0.5f) },
        confirmButton = { TextButton(onClick = onSelect) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
