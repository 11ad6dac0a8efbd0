/*
 * Small composables shared across screens: a badge card, a banner, a plain top bar, navigation
 * cards, a horizontal book row and an empty-state layout. None of them holds state. Each draws
 * from its parameters and reports taps through callbacks, and optional parts appear only when the
 * parameters enabling them are set.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

/** Toast-like card announcing a newly earned badge; tapping it runs [onClick], closing dismisses it. */
@Composable
fun BadgeNotificationToast(badge: Badge, onDismiss: () -> Unit, modifier: Modifier = Modifier, onClick: () -> Unit = onDismiss) {
    // onClick defaults to onDismiss, so without a separate action, tapping the card just dismisses
    // it. The close button always calls onDismiss.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The trophy icon has no content description; the badge name and description beside it
            // are the readable text.
            Icon(Icons.Default.EmojiEvents, contentDescription = null, modifier = Modifier.size(32.dp))
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(badge.name, style = MaterialTheme.typography.titleMedium)
                Text(badge.description, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
        }
    }
}

/** Banner suggesting a DraroRen Lite server. */
@Composable
fun LiteServerBanner(
    onConfigureBackend: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the badge card, this card is not clickable. Only its two buttons act, one calling
    // onConfigureBackend and the other onDismiss.
    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource("lite_server_banner_text"),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onConfigureBackend, content = ComposableSingletonsLiteServerBannerKt.bannerTextButtonContent)
            IconButton(onClick = onDismiss, content = ComposableSingletonsLiteServerBannerKt.bannerDismissIconContent)
        }
    }
}

/** Plain top bar drawn from a [TopBarConfig]: title and, when given, a back button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenderTopBar(config: TopBarConfig) {
    // A null onBackClick leaves the navigation slot empty, so no back button is drawn. The arrow
    // is auto-mirrored for right-to-left layouts.
    TopAppBar(
        title = { Text(config.title) },
        navigationIcon = {
            config.onBackClick?.let { onBack ->
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back")) }
            }
        },
    )
}

/** A titled card that opens something, with an optional favorite toggle. */
@Composable
fun NavigationCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    showFavoriteButton: Boolean = true,
    onFavoriteClick: () -> Unit = {},
) {
    // Tapping the card runs onClick, while the favorite button is its own tap target and runs only
    // onFavoriteClick.
    Card(onClick = onClick, modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // showFavoriteButton removes the button entirely. isFavorite only picks the filled or
            // outlined heart and does not change what a tap does.
            if (showFavoriteButton) {
                IconButton(onClick = onFavoriteClick) {
                    Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = null)
                }
            }
        }
    }
}

/** A titled horizontal row of book cards; a long press on the title refreshes it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HorizontalBookPagerSection(
    title: String,
    books: List<Book>,
    onBookClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onBookLongClick: (Book) -> Unit = {},
    onHeaderLongClick: () -> Unit = {},
    onSeeMoreClick: () -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
    isLoadingMore: Boolean = false,
    isRefreshing: Boolean = false,
    emptyMessage: String? = null,
    showSeeMore: Boolean = true,
) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // combinedClickable requires an onClick, so it gets an empty lambda; only a long press
        // does anything, running onHeaderLongClick.
        Row(
            modifier = Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = onHeaderLongClick).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The small spinner sits beside the title for as long as isRefreshing is true.
            if (isRefreshing) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            if (showSeeMore) TextButton(onClick = onSeeMoreClick) { Text(stringResource("see_more")) }
        }
        // The empty message needs no books, a non-null message and no refresh in progress. The
        // LazyRow below is still composed and stays empty unless more books are loading.
        if (books.isEmpty() && emptyMessage != null && !isRefreshing) {
            Text(emptyMessage, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
        }
        // listState defaults to one remembered here. Passing a hoisted state lets the caller read
        // or drive the row's scroll position.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Books are keyed by id, so ids must be unique within the list or LazyRow throws. Each
            // card is 120 dp wide and reports its book's id on tap and the whole book on long
            // press.
            items(books, key = { it.id }) { book ->
                BookCard(book = book, onClick = { onBookClick(book.id) }, cardWidth = 120.dp, onLongClick = { onBookLongClick(book) })
            }
            // The loading-more spinner is appended after the last book, so it sits at the scroll
            // end.
            if (isLoadingMore) item { CircularProgressIndicator(modifier = Modifier.padding(24.dp).size(24.dp)) }
        }
    }
}

/** Centered empty state: icon, title, body and an optional action button. */
@Composable
fun EmptyStateDisplay(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        // The icon is optional and decorative; title and body are always shown, centred.
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // No maxLines is set, so the ellipsis appears only when the parent's height limits the
        // body.
        Text(body, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis)
        // The button needs both a label and onAction; either one alone shows nothing.
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}
