/*
 * Draws one library list row for a book: a 96dp cover with hint icons and a download badge layered
 * on it, beside a text column with the title, an optional subtitle, an optional progress bar, a
 * duration line and an optional download date. The sort mode chooses which formatters build the
 * title and subtitle, and whether the download date appears. The book's status and saved position
 * decide the row's dimming, whether the bar shows and whether remaining time is given. The
 * previews and the object at the end build books through sampleBook and render them with this same
 * composable.
 */
package com.draroren.librarian.ui.screens.library.components.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.durationSeconds
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.ui.components.BookCover
import com.draroren.librarian.ui.components.BookCoverSize
import com.draroren.librarian.ui.components.BookDownloadStatusBadge
import com.draroren.librarian.ui.screens.library.BookSort
import com.draroren.librarian.ui.screens.library.utils.displaySeriesItemSubtitle
import com.draroren.librarian.ui.screens.library.utils.displaySeriesItemTitle
import com.draroren.librarian.ui.screens.library.utils.displaySubtitle
import com.draroren.librarian.ui.screens.library.utils.displayTitle
import com.draroren.librarian.ui.util.formatDurationHuman
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.AppConfig
import com.draroren.librarian.util.DateFormatter

/**
 * A null sortMode is treated as TITLE when building the title. Only SERIES and DOWNLOAD_DATE
 * change anything else in the row.
 */
@Composable
fun LibraryBookListItemContent(
    book: Book,
    sortMode: BookSort? = BookSort.TITLE,
    modifier: Modifier = Modifier,
    isDeleting: Boolean = false,
    hasNotes: Boolean = false,
) {
    // isFinished controls three things: the dimming, hiding the progress bar and dropping the
    // "left" text. isDeleting is checked first, so a finished book that is being deleted gets
    // 0.38, not 0.45.
    val isFinished = book.status == BookStatus.Finished
    // Dim rows that are being deleted, and finished books
    val alpha = if (isDeleting) 0.38f else if (isFinished) 0.45f else 1f

    // The alpha is chained after the caller's modifier and applies to the whole row, so the cover,
    // icons and text fade together.
    Row(
        modifier = modifier
            .alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cover with hint icons and download badge on top
        Box(
            contentAlignment = Alignment.TopStart,
        ) {
            // A blank coverUrl is passed as null, so BookCover gets either a usable URL or none.
            BookCover(
                localPath = book.localCoverPath,
                contentDescription = book.title,
                modifier = Modifier.size(96.dp),
                size = BookCoverSize.Large,
                coverUrl = book.coverUrl.takeIf { it.isNotBlank() },
            )
            // The warning icon needs three conditions: browsing is enabled in AppConfig, the book
            // has no apiId, and its match has not been dismissed. It sits at TopEnd, opposite the
            // notes icon at TopStart, so the two never overlap.
            if (AppConfig.enableBrowse && book.apiId == null && !book.isMatchDismissed) {
                Icon(
                    imageVector = Icons.Default.SyncProblem,
                    contentDescription = stringResource("library_item_missing_remote_data_cd"),
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.TopEnd)
                        .alpha(0.8f),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
            if (hasNotes) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Notes,
                    contentDescription = stringResource("library_item_has_notes_cd"),
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.TopStart)
                        .alpha(0.8f),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // The badge is declared last in the Box, so it draws over the cover and icons at the
            // bottom end.
            BookDownloadStatusBadge(
                book = book,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }

        // weight(1f) gives the text column whatever width is left after the 96dp cover and the
        // 12dp spacing.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In series mode, use consistent formatter for titles/subtitles
            val title =
                if (sortMode == BookSort.SERIES && book.series?.isNotBlank() == true) {
                    // The series formatter is used only when sorting by SERIES and the series is
                    // non-null and not blank. A blank series falls through to displayTitle.
                    book.displaySeriesItemTitle()
                } else {
                    book.displayTitle(sortMode ?: BookSort.TITLE)
                }
            // The title is capped at two lines.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
            )
            // This uses the same condition as the title, so the title and subtitle always come
            // from the same pair of formatters.
            val rawSubtitle =
                if (sortMode == BookSort.SERIES && book.series?.isNotBlank() == true) {
                    book.displaySeriesItemSubtitle()
                } else {
                    book.displaySubtitle()
                }

            // A null subtitle leaves out the Text entirely, with no blank line.
            rawSubtitle?.let { subtitleText ->
                Text(
                    text = subtitleText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Progress bar appears for unfinished books that are being read or have any saved progress.
            val showProgress = !isFinished && (book.status == BookStatus.Reading || book.progressPercentage > 0f)
            // The bar shows for a Reading book with zero progress as an empty bar, and for a
            // NotStarted book with some progress. It never shows for a Finished book.
            if (showProgress) {
                Spacer(Modifier.height(4.dp))
                // The value is divided by 100 to turn the percentage into the 0–1 fraction the
                // indicator draws. Keying remember on book rebuilds the lambda when a different
                // book is passed in.
                val progress =
                    remember(book) {
                        { book.progressPercentage / 100f }
                    }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Show total duration (rounded down to the minute) or "time left" when in progress.
            val durationMs =
                when {
                    // The millisecond duration wins whenever it is positive. The seconds value is
                    // used only when durationMs is zero or less, so 56_160 seconds becomes
                    // 56_160_000 ms.
                    book.durationMs > 0L -> book.durationMs
                    book.durationSeconds != null -> book.durationSeconds!!.toLong() * 1000L
                    else -> 0L
                }

            // With no duration from either source, the duration line and its spacer are both
            // omitted.
            if (durationMs > 0L) {
                Spacer(Modifier.height(2.dp))
                val text =
                    if (!isFinished && book.progressPercentage > 0f && book.positionMs > 0L) {
                        // If the saved position is past the duration, the remaining time is
                        // clamped to zero rather than going negative.
                        val remainingMs = (durationMs - book.positionMs).coerceAtLeast(0L)
                        // Both values are cut down to whole minutes before formatting. For
                        // example, with a total of 144_540_000 ms and a position of 50_000_000 ms,
                        // the remaining 94_540_000 ms becomes 94_500_000 ms (1575 minutes), and
                        // the total stays 144_540_000 ms (2409 minutes).
                        val remainingMin = remainingMs / 60000L * 60000L
                        val totalMin = durationMs / 60000L * 60000L
                        val remainingStr = formatDurationHuman(remainingMin)
                        val totalStr = formatDurationHuman(totalMin)
                        "$remainingStr left · $totalStr"
                    } else {
                        // Finished books, and books with no progress or position, show only the
                        // total, rounded down to the minute.
                        formatDurationHuman(durationMs / 60000L * 60000L)
                    }
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Show download date when sorting by download date
            if (sortMode == BookSort.DOWNLOAD_DATE) {
                // The date line appears only in DOWNLOAD_DATE sort and only for a positive
                // timestamp. A null or zero downloadedAt shows nothing.
                book.downloadedAt?.takeIf { it > 0L }?.let { timestamp ->
                    Spacer(Modifier.height(2.dp))
                    val downloadDate = DateFormatter.formatDownloadDate(timestamp)
                    Text(
                        text = stringResource("library_item_downloaded_fmt", downloadDate),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Position 1 h of an 8 h book: the bar is at the book's progressPercentage, and the text reads 7 h
 * left out of 8 h total.
 */
@Preview
@Composable
private fun ReadingWithProgressPreview() {
    MaterialTheme {
        LibraryBookListItemContent(
            book =
                sampleBook(
                    id = 1,
                    title = "Monster",
                    author = "Naoki Urasawa",
                    series = "Monster",
                    positionMs = 3_600_000L,
                    durationMs = 28_800_000L,
                    status = BookStatus.Reading,
                ),
        )
    }
}

/**
 * A Reading book at position 0 still shows the bar. The "left" text needs a positive position, so
 * only the 12 h total appears.
 */
@Preview
@Composable
private fun ReadingNoProgressPreview() {
    MaterialTheme {
        LibraryBookListItemContent(
            book =
                sampleBook(
                    id = 2,
                    title = "The Glass Hotel",
                    author = "Emily St. John Mandel",
                    series = "Standalone",
                    durationMs = 43_200_000L,
                    status = BookStatus.Reading,
                ),
        )
    }
}

/**
 * durationMs stays 0, so the duration line comes from the seconds fallback.
 */
@Preview
@Composable
private fun NotStartedWithDurationFallbackPreview() {
    MaterialTheme {
        LibraryBookListItemContent(
            book =
                sampleBook(
                    id = 3,
                    title = "Project Hail Mary",
                    author = "Andy Weir",
                    series = "Standalone",
                    durationSeconds = 56_160,
                    status = BookStatus.NotStarted,
                ),
        )
    }
}

/**
 * Shown at 0.45 alpha, with no bar and only the total duration, even though the position equals
 * the duration.
 */
@Preview
@Composable
private fun FinishedGreyedOutPreview() {
    MaterialTheme {
        LibraryBookListItemContent(
            book =
                sampleBook(
                    id = 4,
                    title = "Berserk",
                    author = "Kentaro Miura",
                    series = "Berserk",
                    positionMs = 24_000_000L,
                    durationMs = 24_000_000L,
                    status = BookStatus.Finished,
                ),
        )
    }
}

/**
 * Maps durationSeconds onto Book's duration parameter. Every field not listed here keeps Book's
 * own default.
 */
private fun sampleBook(
    id: Int,
    title: String,
    author: String? = null,
    series: String? = null,
    positionMs: Long = 0L,
    durationMs: Long = 0L,
    durationSeconds: Int? = null,
    status: BookStatus = BookStatus.NotStarted,
) = Book(
    id = id, title = title, author = author, series = series,
    positionMs = positionMs, durationMs = durationMs, duration = durationSeconds,
    status = status,
)

/**
 * Holds ready-made composable lambdas. Each one builds a sample book and renders it with the
 * default parameters: TITLE sort, not deleting and no notes.
 */
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsLibraryBookListItemKt {
  // This is the worked example above: the row reads the remaining minutes "left · " the total
  // minutes, under a partly filled bar.
  internal val readingSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 1,
          title = "The Way of Kings",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          positionMs = 50_000_000L,
          durationMs = 144_540_000L,
          status = BookStatus.Reading,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  // Reading status with position 0 gives a bar but only the total duration text.
  internal val readingAtStartSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 4,
          title = "Rhythm of War",
          author = "Brandon Sanderson",
          positionMs = 0L,
          durationMs = 167_400_000L,
          status = BookStatus.Reading,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  // With durationMs at 0, the 144540 seconds are converted to 144_540_000 ms for display.
  internal val durationInSecondsSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 2,
          title = "Words of Radiance",
          author = "Brandon Sanderson",
          durationMs = 0L,
          durationSeconds = 144540,
          status = BookStatus.NotStarted,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }

  // A finished book with its position at the end is dimmed, with no bar and no remaining time.
  internal val finishedSample: @Composable () -> Unit =
    @Composable {
      val book =
        sampleBook(
          id = 3,
          title = "Oathbringer",
          author = "Brandon Sanderson",
          series = "The Stormlight Archive",
          positionMs = 167_400_000L,
          durationMs = 167_400_000L,
          status = BookStatus.Finished,
        )
      LibraryBookListItemContent(
        book = book,
      )
    }
}
