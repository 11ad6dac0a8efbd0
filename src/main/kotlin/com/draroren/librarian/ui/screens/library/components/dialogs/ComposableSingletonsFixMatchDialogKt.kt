/*
 * Holds fixed composable lambdas that supply labels, clear-field icons, button contents and a
 * batch-complete title for the fix-match dialog. Each lambda resolves its text by string key
 * through stringResource only when it is composed. Members with a RowScope receiver fit button
 * content slots, while the plain ones fit label, icon or title slots. Every member is a val on an
 * object, so each caller gets the same lambda instance, and no state is shared.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.matching.BookMatchUiState
import com.draroren.librarian.ui.util.stringResource

/**
 * Nothing here is mutable; the members are built once, when the object is first used.
 */
object ComposableSingletonsFixMatchDialogKt {
    /**
     * The key is resolved inside the lambda, so the lookup runs at composition rather than when
     * the object is initialized.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource("cancel")) }

    internal val titleLabelText: @Composable () -> Unit = @Composable { Text(text = stringResource("fix_match_title_label")) }

    /**
     * This icon is the only content of the lambda, so it carries a content description, unlike the
     * search and skip icons.
     */
    internal val clearTitleIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource("fix_match_clear_title_cd")) }

    internal val authorLabelText: @Composable () -> Unit = @Composable { Text(text = stringResource("fix_match_author_label")) }

    internal val clearAuthorIcon: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource("fix_match_clear_author_cd")) }

    /**
     * The icon's description is null because the Text beside it already names the action. An 8.dp
     * spacer separates the icon from the text.
     */
    internal val searchButtonContent: @Composable RowScope.() -> Unit = @Composable { Icon(imageVector = Icons.Filled.Search, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = stringResource("fix_match_search_button")) }

    internal val dismissButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource("fix_match_dismiss_button")) }

    /**
     * This member is identical to cancelButtonText, and the following members ending in 2 mirror
     * the first group one by one. A wording or icon change must therefore be made in both places.
     */
    internal val cancelButtonText2: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource("cancel")) }

    internal val titleLabelText2: @Composable () -> Unit = @Composable { Text(text = stringResource("fix_match_title_label")) }

    internal val clearTitleIcon2: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource("fix_match_clear_title_cd")) }

    internal val authorLabelText2: @Composable () -> Unit = @Composable { Text(text = stringResource("fix_match_author_label")) }

    internal val clearAuthorIcon2: @Composable () -> Unit = @Composable { Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource("fix_match_clear_author_cd")) }

    internal val searchButtonContent2: @Composable RowScope.() -> Unit = @Composable { Icon(imageVector = Icons.Filled.Search, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = stringResource("fix_match_search_button")) }

    /**
     * This button uses the same RowScope text pattern as the dismiss and done buttons, but with
     * its own string key.
     */
    internal val noMatchButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource("fix_match_no_match_button")) }

    /**
     * The icon is fixed at 18.dp with a 4.dp gap, which makes it smaller and tighter than the
     * search button's icon and its 8.dp gap.
     */
    internal val skipButtonContent: @Composable RowScope.() -> Unit = @Composable { Icon(imageVector = Icons.Filled.SkipNext, contentDescription = null, modifier = Modifier.size(size = 18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = stringResource("fix_match_skip_button")) }

    internal val doneButtonText: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource("done")) }

    /**
     * There is no RowScope receiver, so this fits a title slot rather than a button row.
     */
    internal val batchCompleteTitleText: @Composable () -> Unit = @Composable { Text(text = stringResource("fix_match_batch_complete_title")) }

    // Preview of the match dialog with a sample book and no-op callbacks.
    internal val previewContent: @Composable () -> Unit = @Composable { val previewState = BookMatchUiState(
                currentBook = Book(
                    id = 1,
                    title = "The Way of Kings",
                    author = "Brandon Sanderson",
                    series = "The Stormlight Archive",
                    seriesNumber = "1",
                ),
            ); EnhancedMatchDialog(bookMatchState = previewState, onCarouselIndexChanged = remember {
            { _: Int -> }
        }, onCancel = remember {
            { }
        }, onClose = remember {
            { }
        }, onQueryChanged = remember {
            { _: String -> }
        }, onDone = remember {
            { }
        }) }
}
