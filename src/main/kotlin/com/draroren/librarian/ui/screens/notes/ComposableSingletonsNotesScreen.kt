/*
 * Top-level composable lambdas for the notes screen: a search placeholder text and back, search
 * and add icons, with labels looked up by resource key.
 */
package com.draroren.librarian.ui.screens.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

internal val notesSearchPlaceholderText: @Composable () -> Unit = {
    Text(
        text = stringResource("notes_search_placeholder")
    )
}
/**
 * The AutoMirrored arrow flips direction in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource("notes_back_cd")
    )
}
/**
 * A null contentDescription marks this icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null
    )
}
internal val notesAddIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = stringResource("notes_add_cd")
    )
}
