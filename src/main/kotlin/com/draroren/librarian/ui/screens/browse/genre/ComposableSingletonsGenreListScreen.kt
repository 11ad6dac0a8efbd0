/*
 * Keeps the genre list screen's top-bar icons, retry button content and a whole-screen preview as
 * stored composable lambdas. The back and refresh icons take the theme's onPrimary tint at
 * composition time, and every visible label is looked up through stringResource by key.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.ui.util.stringResource

internal object ComposableSingletonsGenreListScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource("refresh"),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }

    /**
     * Declared on RowScope so it can be used as a button's content; the icon has no description
     * because the "retry" text beside it already labels the button, and the 8dp spacer keeps the
     * two apart.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource("retry"),
        )
    }

    /**
     * The preview passes only a newly remembered NavController, so the screen supplies every other
     * argument and its state itself.
     */
    internal val genreListScreenPreview: @Composable () -> Unit = {
        GenreListScreen(
            navController = rememberNavController(),
        )
    }
}
