package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.draroren.librarian.ui.util.stringResource

// Header row with the series name, the book count and a progress indicator while refreshing.
@Composable
private fun SeriesNameAndCount(landscape: Boolean, uiState: State<BookListUiState>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val seriesName = uiState.value.seriesName
            Text(
                text = seriesName,
                fontWeight = FontWeight.Bold,
                fontSize = if (landscape) 20.sp else 24.sp,
                color = MaterialTheme.colorScheme.onPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Falls back to the number of loaded books when the total is unknown.
            val totalBooks =
                uiState.value.totalBooks
                    ?: uiState.value.books.size
            Text(
                text = stringResource("book_list_book_count", totalBooks),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
            )
        }
        val isRefreshing = uiState.value.isRefreshing
        // The spinner only occupies space while refreshing, so the row grows by its 20dp plus the
        // 8dp spacing during a refresh.
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun BackButton(navController: NavController) {
    // Remembered per navController so the same lambda is reused across recompositions; a new
    // controller yields a new lambda. The Boolean from popBackStack is discarded.
    val onClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
    IconButton(onClick = onClick) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("book_list_back_cd"),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

/**
 * Only draws the star and has no click handler, so toggling belongs to whatever wraps it.
 */
@Composable
private fun FavoriteIcon(uiState: State<BookListUiState>) {
    // Reading the State value here makes this icon recompose when the favorite flag changes.
    val isFavorite = uiState.value.isFavorite
    Icon(
        imageVector = if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription =
            if (isFavorite) {
                // The description names the action a tap would take, so a favorite reads as
                // "remove" and a non-favorite as "add".
                stringResource("book_list_remove_favorite_cd")
            } else {
                stringResource("book_list_add_favorite_cd")
            },
        tint = if (isFavorite) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
    )
}

private fun sortOrderLabel(order: BookSortOrder): String = order.displayName
