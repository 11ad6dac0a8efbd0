/*
 * Stores composable lambdas as object properties, so each piece of slot content is built once and
 * the same instance can be reused wherever it is passed. Visible text and content descriptions
 * come from stringResource keys. The preview and library-section lambdas pass fixed empty or
 * freshly remembered arguments.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.ui.util.stringResource

@Suppress("UnusedReceiverParameter")
object ComposableSingletonsBrowseScreen {
    /**
     * Builds BrowseScreen with its own remembered NavController, so it can render without a caller
     * supplying navigation.
     */
    internal val browseScreenPreviewLambda: @Composable () -> Unit = {
        BrowseScreen(navController = rememberNavController())
    }

    // Content of an OutlinedButton, hence the RowScope receiver
    internal val browseTitleTextLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = "browse_title"))
    }

    /**
     * The content description lets accessibility services announce the search icon.
     */
    internal val searchIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(id = "search_title")
        )
    }

    internal val searchHintTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = "search_hint"))
    }

    /**
     * The onPrimary tint keeps the icon readable when it is drawn on a primary-coloured surface.
     */
    internal val refreshIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(id = "book_browse_shared_refresh_cd"),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    /**
     * Renders the section with no configured entries and a URL callback that ignores its argument.
     */
    internal val thirdPartyLibrariesSectionLambda: @Composable () -> Unit = {
        ThirdPartyLibrariesSection(configured = emptyList(), onOpenUrl = {})
    }
}
