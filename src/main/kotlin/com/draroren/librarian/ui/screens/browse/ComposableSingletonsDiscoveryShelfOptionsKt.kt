/*
 * Keeps composable lambdas for the discovery shelf options as shared values: two localized row
 * labels that run inside a RowScope, and a preview of the options sheet.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

internal object ComposableSingletonsDiscoveryShelfOptionsKt {
    internal val discoveryRefreshRowText: @Composable RowScope.() -> Unit = {
        Text(stringResource("discovery_refresh_row"))
    }

    internal val discoveryDontRecommendRowText: @Composable RowScope.() -> Unit = {
        Text(stringResource("discovery_dont_recommend_row"))
    }

    /**
     * The sample title is passed first and positionally, followed by three no-op callbacks.
     */
    internal val optionsSheetPreview: @Composable () -> Unit = {
        DiscoveryShelfOptionsSheet("Because you finished Dune", {}, {}, {})
    }
}
