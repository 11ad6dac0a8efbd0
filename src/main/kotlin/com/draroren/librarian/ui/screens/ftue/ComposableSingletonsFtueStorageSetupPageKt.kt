/*
 * Holds one shared composable lambda that lays out a folder icon, an 8 dp gap and a localized
 * label in a row; the icon has a null content description because the text beside it already names
 * the action.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

/**
 * As an object property, the lambda is one instance that every caller reuses, and its RowScope
 * receiver means it can only be passed where a RowScope content slot is expected.
 */
internal object ComposableSingletonsFtueStorageSetupPageKt {
    // Content of the "choose directory" button: folder icon, gap, label.
    internal val folderIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(text = stringResource("ftue_storage_choose_directory"))
    }
}
