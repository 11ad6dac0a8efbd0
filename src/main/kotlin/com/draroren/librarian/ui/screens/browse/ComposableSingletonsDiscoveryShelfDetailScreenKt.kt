/*
 * Keeps composable lambdas for the shelf detail screen as shared values: a localized back-arrow
 * icon, and a preview that draws the detail content for one sample shelf with no books, loading
 * off and a no-op lambda for every callback.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

internal object ComposableSingletonsDiscoveryShelfDetailScreenKt {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the localized "back" text gives
     * screen readers a description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
    }

    // Sample shelf content with no-op callbacks
    internal val shelfDetailPreview: @Composable () -> Unit = {
        DiscoveryShelfDetailContent(
            DiscoveryShelfDetailUiState(title = "Because you finished Dune", books = emptyList(), isLoading = false),
            {},
            {},
            onRefresh = {},
            onLoadMore = {},
            onToggleViewMode = {},
            onCycleFilter = {},
        )
    }
}
