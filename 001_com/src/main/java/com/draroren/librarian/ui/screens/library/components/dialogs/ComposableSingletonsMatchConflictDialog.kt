package com.draroren.librarian.ui.screens.library.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.data.remote.dto.BookMatchSeriesInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

/**
 * These lambdas capture nothing, so each property keeps a single instance that is created with
 * this object and then reused.
 */
object `ComposableSingletons$MatchConflictDialogKt` {

    // Apply-button label.
    internal val `lambda$622535933`: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver lets this fill a Row-based slot such as the button content, and
        // the text is looked up by key during composition.
        Text(text = stringResource("match_conflict_apply"))
    }

    // Cancel-button label.
    internal val `lambda$1525456511`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource("match_conflict_cancel"))
    }

    // Dialog title text.
    internal val `lambda$_1743840572`: @Composable () -> Unit = @Composable {
        Text(text = stringResource("match_conflict_review_match"))
    }

    // Sample dialog built from an example Book and BookMatchCandidate, with no-op callbacks.
    internal val `lambda$1157102111`: @Composable () -> Unit = @Composable {
        val existingBook = Book(
            id = 1,
            title = "The Way of Kings",
            author = "B. Sanderson",
            narrator = null,
            series = null,
            seriesIndex = null,
            description = null,
            genres = emptyList(),
            publisher = null,
            publishedYear = null,
            isbn = null,
            asin = null,
            coverPath = "",
            filePath = "",
            language = null,
            folderPath = "",
            lastPlayedAt = null,
        )
        // Authors and narrators differ from existingBook ("B. Sanderson" vs "Brandon Sanderson",
        // no narrator vs "Michael Kramer"), so the dialog has conflicting fields to compare.
        val matchCandidate = BookMatchCandidate(
            providerId = 42,
            title = "The Way of Kings",
            authors = listOf("Brandon Sanderson"),
            narrators = listOf("Michael Kramer"),
            series = listOf(
                BookMatchSeriesInfo(title = "The Stormlight Archive", position = "1"),
            ),
            genres = listOf("Fantasy", "Epic Fantasy"),
            publishedYear = 2010,
            matchScore = 92f,
        )
        MatchConflictDialog(
            existingBook = existingBook,
            matchCandidate = matchCandidate,
            onConfirm = { },
            onCancel = { },
        )
    }
}
