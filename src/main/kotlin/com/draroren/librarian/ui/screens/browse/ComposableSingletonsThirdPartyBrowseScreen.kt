/*
 * Holds fixed UI fragments as lambda-valued properties of a singleton object, so each lambda is
 * created once and can be passed into slot parameters without being rebuilt on every call. Small
 * icon and text lambdas fill button and search-field slots, while larger ones draw full-screen
 * loading, empty and no-library states and a two-row book preview. The properties share no mutable
 * state and can be used in any order. Most text is looked up by key through stringResource, but
 * some messages are literal text.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.ui.util.stringResource

// Shared composable lambdas used by the third-party browse screen and its previews.
internal object ComposableSingletonsThirdPartyBrowseScreen {
    /**
     * Sets a content description, unlike searchLeadingIcon, so accessibility services announce
     * this icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
        )
    }

    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource("search"),
        )
    }

    val searchHintText: @Composable () -> Unit = {
        Text(stringResource("browse_search_books_hint"))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource("clear"),
        )
    }

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so this lambda
     * can be passed straight in as button content.
     */
    val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource("retry"))
    }

    /**
     * Icon, an 8dp spacer and the label are placed side by side by the enclosing row scope.
     */
    val loadMoreContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ExpandMore,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource("browse_load_more"))
    }

    /**
     * The tint is read from the theme at composition time, so it follows whichever color scheme is
     * active.
     */
    val addToLibraryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LibraryAdd,
            contentDescription = stringResource("browse_add_to_library_cd"),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * fillMaxSize with Center alignment puts the spinner in the middle of whatever space the
     * parent gives.
     */
    val loadingContent: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    /**
     * Padding comes after fillMaxSize, so the 24dp inset sits inside the full area and keeps the
     * centered text off the edges.
     */
    val noBooksContent: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "No books found in this library.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * The two sample books cover both cover cases: the first has a null cover URL, the second has
     * a URL. The second row also receives an extra null argument.
     */
    val bookRowsPreview: @Composable () -> Unit = {
        ThirdPartyBookRow(
            ThirdPartyBook("1", "abs", "The Way of Kings", "Brandon Sanderson", null, 162_000),
        )
        ThirdPartyBookRow(
            ThirdPartyBook("2", "plex", "Dune", "Frank Herbert", "https://plex.example/library/metadata/2/thumb", 9_600),
            null,
        )
    }

    val noLibrarySelectedRetryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * Stacks the icon, message and button vertically with 8dp gaps, all centered horizontally
     * within the padded full-size box.
     */
    val noLibrarySelectedContent: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Drawn at 48dp and tinted with the theme's error color.
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Text(
                    text = "No library selected. Edit your Audiobookshelf connection in Settings → Connected Services.",
                    textAlign = TextAlign.Center,
                )
                // The button content reuses the noLibrarySelectedRetryText lambda, and the click
                // handler is an empty lambda.
                OutlinedButton(onClick = {}, content = noLibrarySelectedRetryText)
            }
        }
    }
}
