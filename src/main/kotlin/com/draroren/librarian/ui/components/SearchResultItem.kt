/*
 * Renders one search result as a clickable card. The left third holds a square cover with a
 * read-status overlay and the duration below it. The right two thirds hold the title, author, an
 * optional series label, the first two genres and a download button. All displayed values come
 * from result.book. A tap calls onClick, and a long press calls onLongClick, or onSuggestEdit when
 * onLongClick is null. Two previews render a normal book and one with an overlong title inside
 * MaterialTheme.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.mapper.formattedDuration
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.SearchResult

/**
 * Each recomposition rebuilds the layout from result and the callbacks. The only value this
 * function remembers is the long-press wrapper.
 */
@Composable
fun SearchResultItem(
    result: SearchResult,
    onDownloadClick: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** Called when the user taps Download but no download directory is configured. */
    onDownloadDirectoryNotSet: ((String) -> Unit)? = null,
    /** Long-press handler used when [onLongClick] is not given. */
    onSuggestEdit: (() -> Unit)? = null,
    /** Optional long-press handler; takes precedence over [onSuggestEdit]. */
    onLongClick: (() -> Unit)? = null
) {
    // Prefer onLongClick, fall back to onSuggestEdit.
    val effectiveLongPress = onLongClick ?: onSuggestEdit

    // The whole card is the click target. When both long-press handlers are null, onLongClick is
    // null and a long press does nothing. Otherwise the callback is wrapped in a lambda remembered
    // per callback instance, so the same wrapper is reused until a different callback object is
    // passed.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = effectiveLongPress?.let { callback -> remember(callback) { { callback() } } },
                onClick = onClick
            ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The columns take weights 1 and 2, so after the 12dp gap the cover column gets one third
        // of the remaining width and the text column two thirds. Alignment.Top lines up the
        // cover's top edge with the title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Left column: Cover above duration text
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // BookCover renders the cover (or title placeholder) and
                // BookReadBanner overlays the read status on top of it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f) // Square cover
                        .clip(RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A blank remote URL is turned into null, so BookCover receives either a
                    // non-blank URL or nothing.
                    BookCover(
                        localCoverPath = result.book.localCoverPath,
                        title = result.book.title,
                        modifier = Modifier.fillMaxSize(),
                        size = BookCoverSize.Large,
                        remoteCoverUrl = result.book.coverUrl.takeIf { it.isNotBlank() }
                    )
                    // BookReadBanner is drawn after BookCover inside the same Box, so it sits on
                    // top at the top-start corner and is clipped by the Box's rounded shape.
                    BookReadBanner(book = result.book)
                }

                // Duration text underneath cover
                Text(
                    text = result.book.formattedDuration,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 16.sp,
                    maxLines = 1
                )
            }

            // Right column: Title, Author, Series, Genres
            Column(
                modifier = Modifier.weight(2f),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Title with ellipsis overflow
                Text(
                    text = result.book.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis
                )

                // Author - up to 3 lines with ellipsis
                Text(
                    text = result.book.author ?: "Unknown Author",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 18.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )

                // Series label - italic, single line, only when metadata exists
                val seriesNumber = result.book.seriesNumber
                // The series fields are read into locals so the null checks below apply to fixed
                // values.
                val seriesName = result.book.series
                // When both series fields are null the whole label is skipped and takes no
                // vertical space.
                if (seriesNumber != null || seriesName != null) {
                    // The else branch is reached only when seriesNumber is null, and the enclosing
                    // if then guarantees seriesName is not null, so the !! cannot throw.
                    val seriesLabel = when {
                        // For example, series "Harry Potter" with number "2" gives "Harry Potter ·
                        // #2".
                        seriesName != null && seriesNumber != null -> "$seriesName · #$seriesNumber"
                        // With only a number, for example "2", the label becomes "Book #2".
                        seriesNumber != null -> "Book #$seriesNumber"
                        else -> seriesName!!
                    }
                    Text(
                        text = seriesLabel,
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.primary,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Genre + download button row — text fills remaining width
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // At most two genres are shown, so ["Fantasy", "Adventure", "Horror"] becomes
                    // "Fantasy • Adventure", and an empty list gives empty text. weight(1f) gives
                    // this text only the width left after the download button, and it wraps to two
                    // lines before ellipsizing.
                    Text(
                        text = result.book.genres.take(2).joinToString(" • "),
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The download button gets the whole book and the directory-not-set callback
                    // exactly as passed in, including null.
                    AudiobookDownloadButton(
                        book = result.book,
                        onDownloadDirectoryNotSet = onDownloadDirectoryNotSet
                    )
                }
            }
        }
    }
}

// --- Previews ------------------------------------------------------------------

private val previewBook = Book(
    id = 1,
    title = "The Lord of the Rings",
    author = "J. R. R. Tolkien",
    fileSize = 123_456_789L,
    duration = 60 * 60 * 30,
    series = "The Lord of the Rings",
    seriesNumber = "2",
    description = "A terrifying menacing evil has returned to the fantasy world of Middle-earth, to threaten the free peoples with its shadow.",
    genres = listOf("Fantasy", "Adventure")
)

/**
 * This title is long enough to wrap several times. The title Text sets no maxLines, so the title
 * takes as many lines as it needs, and this preview shows the text column growing taller than the
 * cover.
 */
private val previewBookLong = Book(
    id = 2,
    title = "This Is An Intentionally Very Long Long Long Long Long Long Long Long Long Long Long Long Long Long Long Book Title",
    author = "J.K. Rowling",
    fileSize = 123_456_789L,
    duration = 60 * 60 * 30,
    series = "Harry Potter",
    seriesNumber = "2",
    description = "A boy wizard discovers his magical heritage.",
    genres = listOf("Fantasy", "Young Adult")
)

/**
 * Renders previewBook, whose duration is 60 * 60 * 30 = 108,000. It passes no long-press handlers
 * and no directory callback, so the defaults leave long press inactive.
 */
@Preview
@Composable
private fun SearchResultItemPreview() {
    // MaterialTheme supplies the colorScheme that the text colors read.
    MaterialTheme {
        SearchResultItem(
            result = SearchResult(
                book = previewBook,
            ),
            onDownloadClick = { },
            onClick = { },
        )
    }
}

/**
 * Uses the same setup as the first preview but swaps in previewBookLong to show how the unbounded
 * title wraps.
 */
@Preview
@Composable
private fun SearchResultItemLongTitlePreview() {
    MaterialTheme {
        SearchResultItem(
            result = SearchResult(
                book = previewBookLong,
            ),
            onDownloadClick = { },
            onClick = { },
        )
    }
}
