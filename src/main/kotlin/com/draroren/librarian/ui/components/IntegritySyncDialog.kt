/*
 * Renders a modal dialog that reports the progress and outcome of a library integrity check and
 * repair, with everything derived from the given IntegritySyncState. The title, body text and
 * progress fraction are each chosen from the state, and while it is Verifying or Repairing the
 * dialog ignores dismiss requests and shows no Done button. Callers recompose it with each new
 * state and close it through onDismiss.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.integrity.IntegritySyncState
import com.draroren.librarian.ui.util.stringResource

@Composable
fun IntegritySyncDialog(
    state: IntegritySyncState,
    onDismiss: () -> Unit
) {
    // Only Repairing gets its own title; every other state, including Complete, Failed and
    // Cancelled, keeps the verifying title.
    val title = if (state is IntegritySyncState.Repairing) {
        stringResource("library_sync_fix_syncing")
    } else {
        stringResource("library_sync_fix_verifying")
    }
    val body = when (state) {
        is IntegritySyncState.Verifying -> stringResource(
            "library_sync_fix_checked",
            state.checkedFiles,
            state.totalFiles
        )
        is IntegritySyncState.Repairing -> stringResource(
            "library_sync_fix_repairing",
            state.repairedFiles,
            state.totalFiles
        )
        is IntegritySyncState.Complete -> stringResource(
            "library_sync_fix_complete",
            state.checkedFiles,
            state.updatedFiles,
            state.repairedFiles
        )
        is IntegritySyncState.Failed -> state.message
        IntegritySyncState.Cancelled -> stringResource("library_sync_fix_cancelled")
        // Idle reuses the verifying text because there are no counts to show yet.
        IntegritySyncState.Idle -> stringResource("library_sync_fix_verifying")
    }
    // Gives a 0 to 1 fraction; coerceAtLeast(1) keeps an empty library from dividing by zero, so 3
    // of 12 gives 0.25 and 0 of 0 gives 0f rather than NaN.
    val progress = when (state) {
        is IntegritySyncState.Verifying ->
            state.checkedFiles.toFloat() / state.totalFiles.coerceAtLeast(1)
        is IntegritySyncState.Repairing ->
            state.repairedFiles.toFloat() / state.totalFiles.coerceAtLeast(1)
        is IntegritySyncState.Complete -> 1f
        else -> 0f
    }
    // Keying remember on state and onDismiss rebuilds the dismiss lambda when either changes, so
    // it never checks a stale state.
    AlertDialog(
        // The dialog cannot be dismissed while a check or repair is running
        onDismissRequest = remember(state, onDismiss) {
            {
                if (state !is IntegritySyncState.Verifying && state !is IntegritySyncState.Repairing) {
                    onDismiss()
                }
            }
        },
        confirmButton = {
            if (state !is IntegritySyncState.Verifying && state !is IntegritySyncState.Repairing) {
                // Done calls onDismiss directly, since it only appears once no work is running.
                TextButton(onClick = onDismiss) {
                    Text(text = stringResource("library_sync_fix_done"))
                }
            }
        },
        title = { Text(text = title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = body)
                if (state is IntegritySyncState.Verifying || state is IntegritySyncState.Repairing) {
                    // The lambda is remembered per progress value, so a new one is created only
                    // when the fraction changes.
                    LinearProgressIndicator(
                        progress = remember<() -> Float>(progress) { { progress } },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    )
}
