/*
 * A catalog search screen over SearchViewModel state. Arguments from the navigation route are
 * applied once per change, then the screen shows a query field, genre filter chips, error and
 * loading indicators, an empty-result message, and one scrolling list of book hits followed by
 * note hits. Book hits open book details by apiId, falling back to id, and note hits open details
 * by the note's bookId. SearchScreenFilterAction and SearchFilterLabel are the small callback and
 * label pieces that filter chips use.
 */
package com.draroren.librarian.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.model.NoteSearchResult
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.SearchResultItem
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Catalog search with genre/tag filter chips. [filter] and [query] come from the route (the book
 * details' genre and author links); a non-default value replaces the current search.
 */
@Composable
fun SearchScreen(
    navController: NavController,
    filter: String = "All",
    query: String = "",
    searchViewModel: SearchViewModel = koinInject(),
) {
    // The State object is kept as well as its delegated value because it is passed whole to
    // SearchScreenFilterItem below.
    val uiStateHolder = searchViewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Reruns only when the route arguments change. "All" and a blank query count as no request, so
    // they never clear a filter or query already set, and values equal to the current ones are
    // skipped.
    LaunchedEffect(filter, query) {
        if (filter != "All" && filter != uiState.selectedFilter) searchViewModel.updateSelectedFilter(filter)
        if (query.isNotBlank() && query != uiState.searchQuery) searchViewModel.updateSearchQuery(query)
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("search_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Every keystroke goes straight to updateSearchQuery; the field shows the model's
            // query, not local text.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = searchViewModel::updateSearchQuery,
                placeholder = { Text(stringResource("search_hint")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Filter chips appear only once the model has a non-empty genre list.
            val filters = uiState.availableGenres
            if (filters.isNotEmpty()) {
                // Rebuilt only when the genre list or the view model changes; each chip is drawn
                // by calling it with the item scope and the chip's index.
                val filterItem = remember(filters, searchViewModel) { SearchScreenFilterItem(filters, searchViewModel, uiStateHolder) }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(horizontal = 16.dp),
                ) {
                    items(filters.size) { index -> filterItem(this, index) }
                }
            }
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            // The spinner shows together with any results or error already present, not in their
            // place.
            if (uiState.isLoading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            val noHits = uiState.searchResults.isEmpty() && uiState.noteResults.isEmpty()
            // For example, query "x" with zero book and note hits, loading finished and no error
            // shows the message; a blank query never does.
            if (noHits && !uiState.isLoading && uiState.error == null && uiState.searchQuery.isNotBlank()) {
                Text(stringResource("search_no_books"), modifier = Modifier.padding(16.dp))
            }
            // Books and notes share one list, with key prefixes "book_" and "note_" so a book and
            // a note with the same id do not collide.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(uiState.searchResults, key = { "book_${it.book.id}" }) { result ->
                    val book = result.book
                    // Both the download action and a tap only open book details; with apiId null,
                    // the book's id is used instead.
                    SearchResultItem(
                        result = result,
                        onDownloadClick = { navController.navigate(Screen.bookDetails(apiId = book.apiId ?: book.id)) },
                        onClick = { navController.navigate(Screen.bookDetails(apiId = book.apiId ?: book.id)) },
                    )
                }
                items(uiState.noteResults, key = { "note_${it.note.id}" }) { result ->
                    NoteSearchResultItem(result) { navController.navigate(Screen.bookDetails(bookId = result.note.bookId)) }
                }
            }
        }
    }
}

/** A note that matched the search, with its book. */
@Composable
fun NoteSearchResultItem(result: NoteSearchResult, onClick: () -> Unit) {
    // Note text is capped at two lines; the supporting line joins whichever of title and author
    // are non-null with " · ", and is empty when both are null.
    ListItem(
        headlineContent = { Text(result.note.content, maxLines = 2) },
        supportingContent = { Text(listOfNotNull(result.bookTitle, result.bookAuthor).joinToString(" · ")) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** Selects one filter chip. */
internal class SearchScreenFilterAction(
    private val searchViewModel: SearchViewModel,
    private val filter: String,
) : () -> Unit {
    /**
     * Each chip gets its own instance bound to its filter string, so invoking it always selects
     * that filter.
     */
    override fun invoke() = searchViewModel.updateSelectedFilter(filter)
}

/** Label slot of a filter chip. */
internal fun SearchFilterLabel(filter: String): @Composable () -> Unit = { Text(filter) }
