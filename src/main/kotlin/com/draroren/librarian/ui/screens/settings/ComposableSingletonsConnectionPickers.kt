/*
 * Keeps fixed composable content blocks as properties of one object, so each lambda is built once
 * and reused wherever it is passed. The label blocks look up their text by key through
 * stringResource each time they compose. Two sample blocks drive ChoiceListDialog and
 * FolderBrowseDialog with fixed data and empty callbacks.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.ui.util.stringResource

/**
 * Each property is set once, when the object is first used, and the same lambda instance is then
 * shared by every caller.
 */
internal object ComposableSingletonsConnectionPickers {
    /**
     * The RowScope receiver means this block can only be passed to a Row-scoped slot, such as a
     * button's content.
     */
    val usecurrentfolder_label: @Composable RowScope.() -> Unit = {
        Text(text = stringResource("config_folder_dialog_use_current"))
    }

    /**
     * This and cancelbutton_label are separate lambdas that render the same "cancel" text.
     */
    val cancel_label: @Composable RowScope.() -> Unit = {
        Text(text = stringResource("cancel"))
    }

    /**
     * This block has no RowScope receiver, so it fits a plain slot such as a dialog title.
     */
    val folderbrowsedialog_title: @Composable () -> Unit = {
        Text(text = stringResource("config_folder_dialog_title"))
    }

    /**
     * Draws an 18dp arrow, a 4dp gap, then the text, with the icon's content description using the
     * same "back" key.
     */
    val backbutton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = stringResource("back"))
    }

    val cancelbutton_label: @Composable RowScope.() -> Unit = {
        Text(text = stringResource("cancel"))
    }

    // Sample library choice dialog with fixed options
    val choiceListDialogSample: @Composable () -> Unit = {
        ChoiceListDialog(
            title = "Choose your audiobook library",
            options = listOf<String>(
                "Audiobooks", "Podcasts", "Comics",
            ),
            emptyText = "This server has no libraries yet.",
            onDismiss = { },
            onRetry = { }
        )
    }

    // Sample folder browser backed by two fixed folders
    val folderBrowseDialogSample: @Composable () -> Unit = {
        FolderBrowseDialog(
            rootPath = "root",
            rootLabel = "My Drive",
            loadChildren = { _ -> listOf<DriveItem>(
                    DriveItem.Folder("Audiobooks", "1abc", "1abc"),
                    DriveItem.Folder("Comics", "2def", "2def"),
                ) },
            childKey = { entry -> entry.driveItemId ?: entry.remotePath },
            onDismiss = { },
            onConfirm = { }
        )
    }
}
