/*
 * Supplies fixed pieces of the Drive library browsing UI as composable lambda values: icons, a
 * button label, a header list item, a "not connected" panel and two sample rows. Callers pass them
 * as content slots. Each value's receiver type decides which slot it fits: a plain `() -> Unit`
 * for icon slots, `RowScope` for row-based content and `LazyItemScope` for lazy list items. Most
 * text comes from `stringResource` by key when the lambda composes. The two preview values feed
 * hand-built `DriveItem` samples into `DriveItemRow` with click handlers that do nothing.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.ui.util.stringResource

/**
 * As a Kotlin object it is created once on first access, so every read of a property returns the
 * same lambda instance.
 */
internal object ComposableSingletonsDriveLibraryScreenKt {
    // Composable lambdas that capture nothing, hoisted to singletons so they
    // are stable across recompositions.

    internal val backIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = "back"),
            )
        }

    /**
     * The `RowScope` receiver matches the content slot type of Material3 buttons, so this can be
     * handed straight to a button as its label.
     */
    internal val retryButtonText:
        @Composable
        (RowScope.() -> Unit) =
        {
            Text(stringResource(id = "retry"))
        }

    /**
     * The `LazyItemScope` receiver lets this be passed directly as the content of a lazy list
     * `item` call.
     */
    internal val rootItem:
        @Composable
        (LazyItemScope.() -> Unit) =
        {
            Text(
                text = stringResource(id = "browse_root"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }

    internal val addFolderToLibraryIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                Icons.Default.LibraryAdd,
                contentDescription = stringResource(id = "browse_add_folder_to_library_cd"),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    /**
     * Uses the same icon and tint as the folder variant and differs only in its description key,
     * so screen readers can tell the file action from the folder action.
     */
    internal val addFileToLibraryIcon:
        @Composable
        () -> Unit =
        {
            Icon(
                Icons.Default.LibraryAdd,
                contentDescription = stringResource(id = "browse_add_to_library_cd"),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    /**
     * Centres its content within the full available space, inset 24dp. Its two texts are fixed
     * literals rather than being looked up through `stringResource`.
     */
    internal val accountNotConnectedContent:
        @Composable
        () -> Unit =
        {
            Box(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The 12dp spacing falls between the icon, the title and the hint.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null description marks the icon as decorative, and the title below carries
                    // the meaning.
                    Icon(
                        imageVector = Icons.Default.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                    )
                    Text("Account not connected", style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "Sign in to Google Drive in Settings → Connected Services.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

    /**
     * Sample folder with no Drive id and a no-op click handler.
     */
    internal val folderRowPreview: @Composable () -> Unit =
        {
            DriveItemRow(
                item =
                    DriveItem.Folder(
                        name = "Brandon Sanderson",
                        remotePath = "/Brandon Sanderson",
                        driveItemId = null,
                    ),
                onClick = {},
            )
        }

    /**
     * `sizeBytes` 536,870,912 is 512 × 1024 × 1024, that is 512 MiB, paired with an `audio/mp4`
     * MIME type.
     */
    internal val audioFileRowPreview: @Composable () -> Unit =
        {
            DriveItemRow(
                item =
                    DriveItem.AudioFile(
                        name = "The Way of Kings.m4b",
                        remotePath = "/Brandon Sanderson/The Way of Kings.m4b",
                        driveItemId = null,
                        sizeBytes = 536_870_912L,
                        mimeType = "audio/mp4",
                    ),
                onClick = {},
            )
        }
}
