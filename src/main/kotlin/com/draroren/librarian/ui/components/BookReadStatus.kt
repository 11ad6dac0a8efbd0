/*
 * Shows a book's completion state in two forms: a one-line banner across the top of a cover, and
 * full-width status cards for the book screen. Both public composables take the marked-read state
 * from book.isRead and the listened state from the LocalFinishedBooks composition local. Both emit
 * nothing when neither state holds. The cards use the private ReadStatusCard for layout, one card
 * per state that holds, and format dates with UserDateTimeFormatter and the passed settings. The
 * local defaults to a FinishedBookKeys() built with no arguments, so the listened state reflects
 * real data only under a provider higher in the tree.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserDateTimeFormatter

/**
 * Карточки «Прочитано» (отметил пользователь) и «Прослушано» для экрана книги
 * и плашка на обложке. Состояние «Прослушано» читается из [LocalFinishedBooks].
 * Книга, удовлетворяющая обоим условиям, получает обе карточки.
 */
val LocalFinishedBooks: ProvidableCompositionLocal<FinishedBookKeys> = compositionLocalOf { FinishedBookKeys() }

/** Узкая плашка вдоль верхнего края обложки. «Прочитано» — приоритетнее. */
@Composable
fun BoxScope.BookReadBanner(book: Book) {
    // Reading the local here makes the banner recompose when a provider above changes its value;
    // the listened state comes only from contains, never from book.isFinished.
    val isFinished = LocalFinishedBooks.current.contains(book)
    // Returning early adds no child at all, so the cover box stays untouched for a book that is
    // neither marked read nor contained in the finished keys.
    if (!book.isRead && !isFinished) return
    // Marked read takes priority over listened. For example, isRead = true with the book also in
    // the finished keys shows book_read_banner on the primary color, and the listened label never
    // appears.
    val marked = book.isRead
    // matchParentSize takes the parent box's size without changing how that box measures, which is
    // why this composable is a BoxScope extension.
    Box(modifier = Modifier.matchParentSize()) {
        Text(
            text = stringResource(if (marked) "book_read_banner" else "book_finished_banner"),
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .background(
                    (if (marked) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.tertiary).copy(alpha = 0.92f),
                )
                .padding(vertical = 2.dp),
            color = if (marked) MaterialTheme.colorScheme.onPrimary
            else MaterialTheme.colorScheme.onTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/** Полные карточки для экрана книги: «Прочитано» и/или «Прослушано». */
@Composable
fun BookReadStatusCards(
    book: Book,
    settings: AppSettings,
    modifier: Modifier = Modifier,
    onFinishedClick: (() -> Unit)? = null,
) {
    val isFinished = LocalFinishedBooks.current.contains(book)
    // This is the same gate as the banner, but unlike the banner, a book in both states gets both
    // cards stacked 8 dp apart.
    if (!book.isRead && !isFinished) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The read card's date comes from markedReadAt; when that is null, the card shows only its
        // title.
        if (book.isRead) {
            ReadStatusCard(
                icon = Icons.Default.AutoStories,
                title = stringResource("book_details_read_title"),
                date = book.markedReadAt?.let { UserDateTimeFormatter.longDate(it, settings) },
                container = MaterialTheme.colorScheme.primaryContainer,
                content = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // The listened card prefers finishedAt and falls back to lastPlayedAt. For example,
        // finishedAt null with lastPlayedAt set shows the last play date. Only this card receives
        // onFinishedClick, so only it can be tappable.
        if (isFinished) {
            ReadStatusCard(
                icon = Icons.Default.Headphones,
                title = stringResource("book_details_finished_title"),
                date = (book.finishedAt ?: book.lastPlayedAt)?.let {
                    UserDateTimeFormatter.longDate(it, settings)
                },
                container = MaterialTheme.colorScheme.tertiaryContainer,
                content = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = onFinishedClick,
            )
        }
    }
}

/**
 * Draws one status card. A non-null onClick makes the whole card clickable and adds a trailing
 * arrow; a null onClick gives a static card with neither.
 */
@Composable
private fun ReadStatusCard(
    icon: ImageVector,
    title: String,
    date: String?,
    container: Color,
    content: Color,
    onClick: (() -> Unit)? = null,
) {
    // Appending a bare Modifier through then adds nothing, so one modifier chain serves both the
    // clickable and the static case.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = container,
            contentColor = content,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services announce only the
            // title and date texts.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // With no date, the text column holds the title alone.
                if (date != null) {
                    Text(
                        text = date,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            if (onClick != null) {
                // The weighted spacer takes the leftover row width, which pushes the arrow to the
                // end edge.
                Spacer(Modifier.weight(1f))
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            }
        }
    }
}

/**
 * Both timestamps are fixed whatever the flags are, so every card shown in a preview has a date to
 * display.
 */
private fun previewReadBook(isRead: Boolean, isFinished: Boolean): Book = previewBook().copy(
    isRead = isRead,
    markedReadAt = 1_788_000_000_000L,
    isFinished = isFinished,
    finishedAt = 1_786_000_000_000L,
)

@Preview
@Composable
private fun BookReadBannerPreview() = LibrarianTheme {
    Column(
        modifier = Modifier
            .width(180.dp)
            .padding(16.dp),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            shape = RoundedCornerShape(16.dp),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The 2:3 card gives the banner cover-like proportions; since isRead is true, the
                // read label is shown.
                BookReadBanner(previewReadBook(isRead = true, isFinished = true))
            }
        }
    }
}

/**
 * Previews the read card; a listened card would also need LocalFinishedBooks to contain the book,
 * and no provider is set here.
 */
@Preview
@Composable
private fun BookReadStatusCardsMarkedReadPreview() = LibrarianTheme {
    BookReadStatusCards(
        book = previewReadBook(isRead = true, isFinished = false),
        settings = AppSettings.Default,
        modifier = Modifier.padding(16.dp),
    )
}

/**
 * Sets both flags to true for the two-card case; the listened card still depends on what
 * LocalFinishedBooks contains.
 */
@Preview
@Composable
private fun BookReadStatusCardsReadAndFinishedPreview() = LibrarianTheme {
    BookReadStatusCards(
        book = previewReadBook(isRead = true, isFinished = true),
        settings = AppSettings.Default,
        modifier = Modifier.padding(16.dp),
    )
}
