/*
 * Renders one library book as a tappable grid card. A fixed-ratio Card holds a Column in which the
 * cover Box takes whatever height is left, with the title, an optional subtitle, optional progress
 * and a status badge stacked below it. Indicators sit in corners of the cover Box: the remote-data
 * warning at top end, the download badge at bottom end, and either a selection check or a notes
 * icon at top start. The title depends on the sort mode through displayTitle. A private sampleBook
 * builder fills a Book with fixed defaults for the previews and the sample lambdas at the end.
 */
package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.ui.components.BookCover
import com.draroren.librarian.ui.components.BookCoverSize
import com.draroren.librarian.ui.components.BookDownloadStatusBadge
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.utils.displaySubtitle
import com.draroren.librarian.ui.screens.library.utils.displayTitle
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.AppConfig

/**
 * Grid card for a book in the library view.
 * Shows cover, progress indicator, status badge, download status, and missing remote data indicator.
 */
@Composable
fun LibraryBookGridItem(
    book: Book,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    sortMode: BookSort? = BookSort.TITLE,
    modifier: Modifier = Modifier,
    isDeleting: Boolean = false,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    hasNotes: Boolean = false,
) {
    // The 0.7 ratio is width over height, so a card 140dp wide is 200dp tall. Deleting only dims
    // the card to 0.38 alpha, and combinedClickable is still attached, so taps and long presses
    // keep firing while it is dimmed.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(0.7f)
            .then(if (isDeleting) Modifier.alpha(0.38f) else Modifier)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
    ) {
        // The cover Box below uses weight(1f), so it gets the height left after the text rows,
        // spacing and 12dp padding. A longer title or an added progress row therefore shrinks the
        // cover, not the card.
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cover
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Box children draw in order, so the cover is placed first and every indicator
                // that follows paints on top of it. A blank coverUrl becomes null, which means
                // BookCover gets no remote URL rather than an empty one.
                BookCover(
                    coverPath = book.localCoverPath,
                    title = book.title,
                    modifier = Modifier.fillMaxSize(),
                    size = BookCoverSize.Large,
                    remoteUrl = book.coverUrl.takeIf { !it.isBlank() }
                )

                // Missing remote data indicator (only when browsing is enabled)
                if (AppConfig.enableBrowse && book.apiId == null && !book.isMatchDismissed) {
                    // This is reached only when browsing is enabled in AppConfig, the book has no
                    // apiId, and the user has not dismissed matching. A matched book, or one whose
                    // match was dismissed, shows no warning.
                    val indicatorDescription = stringResource("library_item_missing_remote_data_cd")
                    // The icon sits in the top end corner, opposite the top start slot used for
                    // the selection and notes icons, so it can appear alongside either of them.
                    Icon(
                        imageVector = Icons.Default.SyncProblem,
                        contentDescription = indicatorDescription,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .alpha(0.8f),
                        tint = MaterialTheme.colorScheme.error,
                    )
                }

                // Download status indicator
                BookDownloadStatusBadge(
                    book = book,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp),
                )

                // Selection checkbox or notes indicator
                if (isSelectionMode) {
                    // Selection mode takes the top start slot ahead of the notes icon. Because of
                    // this, a book with notes shows only the check while selecting, and the two
                    // icons never overlap.
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null, // Decorative - state is conveyed by tint color
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .alpha(if (isSelected) 1f else 0.7f),
                        tint = if (isSelected) {
                            // A selected item is shown with the primary tint at full alpha.
                            MaterialTheme.colorScheme.primary
                        } else {
                            // An unselected item uses onSurfaceVariant at 0.7 alpha. Tint and
                            // alpha together are the only visible cue for selection, since the
                            // icon has no content description.
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                } else if (hasNotes) {
                    // Show notes indicator when not in selection mode
                    val notesDescription = stringResource("library_item_has_notes_cd")
                    // The notes icon is drawn only outside selection mode and only when hasNotes
                    // is true. It is described to accessibility services by a looked-up string.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Notes,
                        contentDescription = notesDescription,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .alpha(0.8f),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // Title - use displayTitle for contextual display based on sort
            val displayedTitle = book.displayTitle(sortMode ?: BookSort.TITLE)
            // A null sortMode falls back to TITLE before displayTitle is called. The title wraps
            // to at most two lines.
            Text(
                text = displayedTitle,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
            )

            // Subtitle
            book.displaySubtitle()?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }

            // Progress bar
            if (book.progressPercentage > 0) {
                // progressPercentage is on a 0 to 100 scale and the indicator takes 0 to 1, so a
                // value of 36 draws the bar 0.36 full. The whole row is skipped at 0, so
                // not-started books show no bar.
                LinearProgressIndicator(
                    progress = { book.progressPercentage / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                // toInt truncates rather than rounds, so 36.9 is shown as "36%".
                Text(
                    text = "${book.progressPercentage.toInt()}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Status badge
            StatusBadge(status = book.status)
        }
    }
}

// Builds a minimal book for the previews below
private fun sampleBook(
    id: Int,
    title: String,
    author: String? = null,
    series: String? = null,
    seriesNumber: String? = null,
    positionMs: Long = 0L,
    durationMs: Long = 10_000_000L,
    status: BookStatus = BookStatus.NotStarted,
): Book = Book(
    id = id,
    title = title,
    author = author,
    narrator = null,
    series = series,
    seriesId = null,
    seriesNumber = seriesNumber,
    genres = emptyList(),
    description = null,
    publishedYear = null,
    coverUrl = "",
    localCoverPath = null,
    dateAdded = "",
    positionMs = positionMs,
    durationMs = durationMs,
    status = status,
)

/**
 * This preview shows a Reading book with a series, at position 3_600_000 of the default 10_000_000
 * duration.
 */
@Preview
@Composable
private fun LibraryBookGridItemPreview() {
    // The item reads colours and typography from MaterialTheme, so each preview wraps it in a
    // theme.
    MaterialTheme {
        // Only the required book and onClick are passed, so the preview uses the defaults: TITLE
        // sort, not deleting, no selection, no notes.
        LibraryBookGridItem(
            book = sampleBook(
                id = 1,
                title = "Sample Title",
                author = "Sample Author",
                series = "Sample Series",
                seriesNumber = "1",
                positionMs = 3_600_000L,
                status = BookStatus.Reading,
            ),
            onClick = {},
        )
    }
}

/**
 * This preview shows the not-started case. Position is 0 and there is no series.
 */
@Preview
@Composable
private fun LibraryBookGridItemNotStartedPreview() {
    MaterialTheme {
        // This sample relies on the progress row being hidden at zero progress.
        LibraryBookGridItem(
            book = sampleBook(
                id = 2,
                title = "Sample Title",
                author = "Sample Author",
            ),
            onClick = {},
        )
    }
}

/**
 * This preview shows a Finished book whose position equals the default 10_000_000 duration.
 */
@Preview
@Composable
private fun LibraryBookGridItemFinishedPreview() {
    MaterialTheme {
        // A book at full position draws the progress bar full alongside the Finished status badge.
        LibraryBookGridItem(
            book = sampleBook(
                id = 3,
                title = "Sample Title",
                author = "Sample Author",
                series = "Sample Series",
                seriesNumber = "2",
                positionMs = 10_000_000L,
                status = BookStatus.Finished,
            ),
            onClick = {},
        )
    }
}

/**
 * The object holds three ready-made sample lambdas, each building a Book with sampleBook and
 * rendering it with only the required arguments.
 */
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsLibraryBookGridItemKt {
  /**
   * A Reading sample in a series, at position 5_000_000 of the default 10_000_000 duration.
   */
  internal val readingSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 1,
          title = "The Way of Kings",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          seriesNumber = "1",
          positionMs = 5_000_000L,
          status = BookStatus.Reading,
        )
      LibraryBookGridItem(
        book = book,
        onClick = {},
      )
    }

  /**
   * The title is long enough to hit the two-line title limit. With no series and no progress, the
   * cover gets the most height.
   */
  internal val longTitleSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 2,
          title = "Words of Radiance: A Very Long Title That Spans Multiple Lines",
          author = "Brandon Sanderson",
          status = BookStatus.NotStarted,
        )
      LibraryBookGridItem(
        book = book,
        onClick = {},
      )
    }

  /**
   * A Finished sample whose duration is raised to 15_000_000, with the position set to match.
   */
  internal val finishedSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 3,
          title = "Oathbringer",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          seriesNumber = "3",
          durationMs = 15_000_000L,
          positionMs = 15_000_000L,
          status = BookStatus.Finished,
        )
      LibraryBookGridItem(
        book = book,
        onClick = {},
      )
    }
}
