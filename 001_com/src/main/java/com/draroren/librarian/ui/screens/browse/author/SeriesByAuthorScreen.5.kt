package com.draroren.librarian.ui.screens.browse.author

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.SeriesCard
import com.draroren.librarian.ui.util.stringResource

// This file holds part of the screen's composables: the snackbar host and the
// body that lists an author's series and standalone books.
@Composable
private fun SeriesByAuthorSnackbar(snackbarHostState: SnackbarHostState) {
    // Only snackbars shown through this same state object appear here.
    SnackbarHost(snackbarHostState)
}

@Composable
private fun SeriesByAuthorListContent(
    uiState: SeriesByAuthorUiState,
    paddingValues: PaddingValues,
    onBookClick: (BookDto) -> Unit,
    onBookLongClick: (BookDto) -> Unit,
    onOpenSettings: (String) -> Unit,
    onSeriesClick: (SeriesDto) -> Unit
) {
    // The author's series and both section headings go in as the header of the standalone-book
    // collection, so they sit above those books. The view mode is always grid here. The settings
    // callback from the collection always forwards the "downloads" key.
    BookCollection(
        books = uiState.standaloneBooks,
        isListView = false,
        onBookClick = onBookClick,
        modifier = Modifier.padding(paddingValues),
        onBookLongClick = onBookLongClick,
        onOpenSettings = { onOpenSettings("downloads") },
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With no series, neither the series heading nor any cards appear. The heading
                // lookup receives the series count.
                if (uiState.series.isNotEmpty()) {
                    Text(
                        text = stringResource("author_series_header_series", uiState.series.size),
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // Inside a genre context (unless all books are shown) the series cards carry
                    // no genre label; otherwise each card shows the label mapped to its series id.
                    uiState.series.forEach { series ->
                        val genreLabel = if (uiState.genreContext != null && !uiState.showAllBooks) {
                            null
                        } else {
                            uiState.seriesGenreLabels[series.id]
                        }
                        SeriesCard(series = series, onClick = { onSeriesClick(series) }, genreLabel = genreLabel)
                    }
                }
                // The standalone heading appears only when there are standalone books, so with
                // both lists empty the header column is empty.
                if (uiState.standaloneBooks.isNotEmpty()) {
                    Text(
                        text = stringResource("author_series_header_standalone", uiState.standaloneBooks.size),
                        modifier = Modifier.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}
