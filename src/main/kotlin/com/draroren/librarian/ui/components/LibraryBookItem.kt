/*
 * Renders one book as a clickable card row in a library list, with a cover on the left, title,
 * author and a status line in the middle, and a status icon on the right. The caller supplies the
 * Book and a click callback, and the component holds no state of its own. The book's status is
 * checked in two separate when blocks: one picks what appears under the author, the other picks
 * the trailing icon. A new status therefore needs a branch in both. Three previews show the card
 * for each status.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.progressPercentage
import com.draroren.librarian.ui.util.stringResource

@Composable
fun LibraryBookItem(
    book: Book,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes before fillMaxWidth and clickable, so any padding the caller
    // adds sits outside the clickable area, and the whole card is the click target.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank coverUrl becomes null, so BookCover gets no remote URL rather than an empty
            // one. The fixed 44 by 60 dp size keeps every row's cover the same.
            BookCover(
                localPath = book.localCoverPath,
                title = book.title,
                modifier = Modifier.size(44.dp, 60.dp),
                size = BookCoverSize.Medium,
                remoteUrl = book.coverUrl.ifBlank { null },
            )

            // weight(1f) gives this column all the width left after the cover and the 24 dp icon.
            // Long titles therefore wrap instead of pushing the icon out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = book.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                // A null author shows this fixed text, while the status labels below come from
                // stringResource keys.
                Text(
                    text = book.author ?: "Unknown Author",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )

                when (book.status) {
                    BookStatus.Reading -> {
                        // progressPercentage is on a 0 to 100 scale but the indicator expects 0 to
                        // 1, hence the division, so 60 becomes 0.6. The lambda form lets the
                        // indicator read the value when it draws.
                        LinearProgressIndicator(
                            progress = { book.progressPercentage / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // toInt truncates, so 59.9 shows as 59 percent while the bar still fills
                        // to 0.599.
                        Text(
                            text = stringResource("library_book_percent_complete", book.progressPercentage.toInt()),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    BookStatus.Finished -> {
                        // This green matches the tint of the Finished icon below, so label and
                        // icon read as one state.
                        Text(
                            text = stringResource("library_filter_finished"),
                            color = Color(0xFF4CAF50),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    BookStatus.NotStarted -> {
                        Text(
                            text = stringResource("library_filter_not_started"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // NotStarted reuses the play icon and orange tint of Reading. Only its content
            // description key differs, so screen readers tell the two apart.
            when (book.status) {
                BookStatus.Reading -> {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = stringResource("playing_cd"),
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFFFF9800)
                    )
                }
                BookStatus.Finished -> {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = stringResource("finished_cd"),
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF4CAF50)
                    )
                }
                BookStatus.NotStarted -> {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = stringResource("not_started_cd"),
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFFFF9800)
                    )
                }
            }
        }
    }
}

@Preview
@Composable
private fun LibraryBookItemReadingPreview() {
    MaterialTheme {
        // The Reading preview is the only one that sets positionMs, which together with durationMs
        // gives a non-empty progress state to render.
        LibraryBookItem(
            book = Book(
                id = 1,
                title = "Project Hail Hail Mary Project Hail Mary",
                author = "Andy Weir",
                status = BookStatus.Reading,
                positionMs = 15_000_000L,
                durationMs = 25_000_000L,
            ),
            onClick = {},
        )
    }
}

@Preview
@Composable
private fun LibraryBookItemFinishedPreview() {
    MaterialTheme {
        // The Finished preview sets isFinished as well as status, but this card reads only status.
        LibraryBookItem(
            book = Book(
                id = 2,
                title = "The Martian",
                author = "Andy Weir",
                status = BookStatus.Finished,
                isFinished = true,
            ),
            onClick = {},
        )
    }
}

@Preview
@Composable
private fun LibraryBookItemNotStartedPreview() {
    MaterialTheme {
        // The NotStarted preview gives a duration but no position, so the book has length but no
        // listening progress.
        LibraryBookItem(
            book = Book(
                id = 3,
                title = "The Martian",
                author = "Andy Weir",
                status = BookStatus.NotStarted,
                durationMs = 25_000_000L,
            ),
            onClick = {},
        )
    }
}
