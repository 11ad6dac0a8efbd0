/*
 * Draws a book as either a square-cover grid card or a list row, plus preview samples. BookCard
 * stacks the cover, with a read banner and a download badge drawn over it, above a title, an
 * author and an optional metadata line. The metadata line is built from the series, series number
 * and formatted duration, and is left out when none of them has text. BookListItem draws no layout
 * of its own: it wraps the book in a SearchResult and hands rendering to SearchResultItem. The
 * previews build their sample data from previewBook().
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import com.draroren.librarian.domain.mapper.formattedDuration
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.SearchResult
import com.draroren.librarian.ui.theme.LibrarianTheme

/**
 * Book card for library grid display.
 * Displays a book cover with title/author below.
 *
 * @param book The book to display
 * @param onClick Click action
 * @param cardWidth Explicit width for the card (use .dp for explicit, or fillMaxWidth() modifier for grid)
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookCard(
        book: Book,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        cardWidth: Dp = Dp.Unspecified,
        onLongClick: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, then an optional width, then the click handling. A fixed
    // width is applied only when cardWidth is specified; with the default Dp.Unspecified, the
    // width comes from the caller's modifier, such as fillMaxWidth() in a grid. When onLongClick
    // is null, combinedClickable registers no long-press action.
    Card(
            modifier =
                    modifier
                            .then(
                                    if (cardWidth.isSpecified) Modifier.width(cardWidth)
                                    else Modifier
                            )
                            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        // The outer column stacks the square cover area and the text block, both at the card's
        // full width.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Square cover art area with on-cover indicators
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
                // Box children are drawn in order, so the banner and then the badge sit on top of
                // the cover. A blank coverUrl is turned into null, so BookCover gets no URL rather
                // than an empty one.
                BookCover(
                        localCoverPath = book.localCoverPath,
                        contentDescription = book.title,
                        modifier = Modifier.fillMaxSize(),
                        size = BookCoverSize.Large,
                        cornerRadius = 0.dp,
                        coverUrl = book.coverUrl.takeIf { it.isNotBlank() },
                )
                // Read-progress banner
                BookReadBanner(book = book)
                // On-cover download status badge (bottom-end)
                BookDownloadStatusBadge(
                        book = book,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
                )
            }

            // Text below cover
            Column(
                    modifier = Modifier.padding(8.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The title may wrap to two lines and is cut with an ellipsis after that; the
                // fixed 16 sp line height keeps both lines evenly spaced.
                Text(
                        text = book.title,
                        fontWeight = FontWeight.Medium,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                )

                // Only a null author falls back to the placeholder. An empty-string author is
                // shown as an empty line.
                Text(
                        text = book.author ?: "Unknown Author",
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Metadata line: series and duration
                val seriesDisplay =
                        book.series?.let { series ->
                            book.seriesNumber?.let { number -> "$series #$number" } ?: series
                        }
                // A blank formatted duration becomes null, so listOfNotNull below drops it instead
                // of joining an empty segment.
                val durationDisplay = book.formattedDuration.takeIf { it.isNotBlank() }

                // For example, series "The Stormlight Archive" with number 1 and a non-blank
                // duration gives "The Stormlight Archive #1 • <duration>". With no series number,
                // only the series name is used. If both the series and the duration are null, the
                // join yields "" and takeIf turns that into null.
                val metadataParts =
                        listOfNotNull(seriesDisplay, durationDisplay)
                                .joinToString(" \u2022 ")
                                .takeIf { it.isNotBlank() }

                // With no metadata, no Text is emitted at all, so the card is one line shorter
                // than cards that have series or duration.
                if (metadataParts != null) {
                    Text(
                            text = metadataParts,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Single row item for quarter-width portrait cover layout.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookListItem(
        book: Book,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        onLongClick: (() -> Unit)? = null,
        onSuggestEdit: (() -> Unit)? = null,
        onDownloadDirectoryNotSet: ((bookId: String) -> Unit)? = null
) {
    // Renders the book as a search result row
    val result = SearchResult(book = book, relevanceScore = 1.0f, matchedFields = emptyList())
    // The book is wrapped as a search result with a score of 1.0 and no matched fields.
    // onDownloadClick is a no-op here; long presses reach only the onLongClick passed in.
    com.draroren.librarian.ui.components.SearchResultItem(
            result = result,
            onDownloadClick = {},
            onClick = onClick,
            modifier = modifier,
            onDownloadDirectoryNotSet = onDownloadDirectoryNotSet,
            onSuggestEdit = onSuggestEdit,
            onLongClick = onLongClick
    )
}

@Preview
@Composable
private fun ReadBookCardPreview() {
    // LibrarianTheme wraps the card so colors such as onSurfaceVariant resolve from the app theme.
    LibrarianTheme {
        // A book a quarter listened gives the read banner a partial state to render.
        BookCard(
                book = previewBook().copy(positionMs = 9_000_000L, durationMs = 36_000_000L),
                onClick = {},
                cardWidth = 150.dp
        )
    }
}

/**
 * This preview goes through BookListItem, so what it shows is SearchResultItem's row, not a
 * BookCard.
 */
@Preview
@Composable
private fun ReadBookListItemPreview() {
    LibrarianTheme {
        // A read, finished book shows the finished state in the list-row layout.
        BookListItem(
                book = previewBook().copy(isRead = true, isFinished = true),
                onClick = {}
        )
    }
}

@Preview
@Composable
private fun BookListItemQuarterWidthCoverPreview() {
    // This preview uses a plain MaterialTheme rather than LibrarianTheme, so it renders with
    // default Material colors.
    MaterialTheme {
        Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Card(
                    modifier = Modifier.width(90.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The 2/3 aspect ratio gives a portrait cover, so the 90 dp card width yields
                    // a cover 135 dp tall. BookCard itself uses a square cover instead.
                    Box(modifier = Modifier.fillMaxWidth().aspectRatio(2 / 3f)) {
                        BookCover(
                                localCoverPath = null,
                                contentDescription = "The Way of Kings",
                                modifier = Modifier.fillMaxSize(),
                                size = BookCoverSize.Large,
                                cornerRadius = 0.dp
                        )
                    }
                    // With softWrap = false, the title is laid out on a single line and cut with
                    // an ellipsis at the card's edge.
                    Text(
                            text = "The Way of Kings",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                            lineHeight = 16.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier.padding(8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Renders previewBook() unmodified at a fixed 150 dp width, exercising the metadata line built
 * from the series and formattedDuration.
 */
@Preview
@Composable
private fun BookCardWithSeriesAndDurationPreview() {
    MaterialTheme {
        Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            BookCard(book = previewBook(), onClick = {}, cardWidth = 150.dp)
        }
    }
}

/**
 * The arguments are positional, so their order must follow Book's primary constructor; any change
 * to that constructor's parameters must be mirrored here. The function is public, and every
 * preview in this file builds on it, some altering fields with copy().
 */
fun previewBook(): Book =
        Book(
                1,
                "The Way of Kings",
                "Brandon Sanderson",
                null,
                "Michael Kramer",
                "The Stormlight Archive",
                1,
                "1",
                listOf("Fantasy"),
                null,
                36000, // 10 hours
                null,
                null,
                "",
                "",
                null,
                ""
        )
