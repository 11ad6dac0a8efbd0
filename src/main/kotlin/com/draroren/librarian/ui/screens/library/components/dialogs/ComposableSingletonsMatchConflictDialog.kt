/*
 * Holds composable lambdas for a match-conflict dialog: three text labels looked up by string key
 * through stringResource, and a sample that renders MatchConflictDialog from a fixed local Book
 * and a remote BookMatchCandidate. The button labels are RowScope extensions, so they can only run
 * inside a row-scoped slot such as a Material3 button's content. As object properties, each lambda
 * is built once and reused.
 */
package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.data.remote.dto.BookMatchSeriesInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsMatchConflictDialogKt {

    // Apply-button label.
    internal val applyButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource("match_conflict_apply"))
    }

    // Cancel-button label.
    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource("match_conflict_cancel"))
    }

    // Dialog title text.
    internal val titleText: @Composable () -> Unit = @Composable {
        Text(text = stringResource("match_conflict_review_match"))
    }

    // Sample dialog built from an example Book and BookMatchCandidate, with no-op callbacks.
    internal val conflictSample: @Composable () -> Unit = @Composable {
        // Optional fields are null and genres empty, so this side offers only title and author to
        // compare.
        val existingBook = Book(
            id = 1,
            title = "The Way of Kings",
            author = "B. Sanderson",
            narrator = null,
            series = null,
            seriesNumber = null,
            description = null,
            genres = emptyList(),
            publishedYear = null,
            lastPlayedAt = null,
        )
        // Author, narrator and series come as lists, and the series number is a string.
        val matchCandidate = BookMatchCandidate(
            id = 42,
            title = "The Way of Kings",
            author = listOf("Brandon Sanderson"),
            narrator = listOf("Michael Kramer"),
            series = listOf(
                BookMatchSeriesInfo(seriesName = "The Stormlight Archive", number = "1"),
            ),
            genres = listOf("Fantasy", "Epic Fantasy"),
            year = 2010,
            matchConfidence = 92f,
        )
        // Both callbacks do nothing, so confirming or cancelling changes no state.
        MatchConflictDialog(
            existingBook = existingBook,
            matchCandidate = matchCandidate,
            onConfirm = { },
            onCancel = { },
        )
    }
}
