package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.draroren.librarian.ui.util.stringResource

/** Top bar title: the author's name above the series subtitle. */
@Composable
private fun SeriesByAuthorHeader(
    uiState: SeriesByAuthorUiState,
) {
    // titleMedium supplies the base style, and each Text below overrides its size and weight.
    ProvideTextStyle(MaterialTheme.typography.titleMedium) {
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiState.authorName,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Text(
                text = stringResource("author_series_subtitle"),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
            )
        }
    }
}

@Composable
private fun NavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("cd_navigate_up"),
        )
    }
}

@Composable
private fun FavoriteIcon(uiState: SeriesByAuthorUiState) {
    val icon = if (uiState.isFavorite) Icons.Default.Star else Icons.Default.StarBorder
    // The description names the action a tap performs, so a favorite reads as "remove".
    val contentDescription = if (uiState.isFavorite) {
        stringResource("book_list_remove_favorite_cd")
    } else {
        stringResource("book_list_add_favorite_cd")
    }

    // A non-favorite is drawn at 70% alpha, the same dimming the subtitle uses.
    val color =
        if (uiState.isFavorite) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
        }

    Icon(imageVector = icon, contentDescription = contentDescription, tint = color)
}

private fun sortOrderLabel(it: SeriesSortOrder) = it.displayName

private fun sortOrderSelected(onSortOrderChanged: (SeriesSortOrder) -> Unit, it: SeriesSortOrder) =
    onSortOrderChanged(it)

@Composable
private fun ShowAllBooksLabel(uiState: SeriesByAuthorUiState) {
    Text(
        if (uiState.showAllBooks) {
            // The label names the state a toggle would switch to, not the current one: while all
            // books are shown it offers narrowing back to the genre.
            stringResource("author_series_only_genre")
        } else {
            stringResource("author_series_all_genres")
        }
    )
}

@Composable
private fun ShowAllBooksIcon(uiState: SeriesByAuthorUiState) {
    // The icon follows the same inverted logic, showing the "filter off" glyph while the filter is
    // already off.
    Icon(
        if (uiState.showAllBooks) Icons.Default.FilterAltOff else Icons.Default.FilterAlt,
        contentDescription = null,
    )
}
