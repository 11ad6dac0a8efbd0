package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.GenreSeriesItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption

// Keeps the scroll positions of all lists when the screen leaves the composition.
private fun DisposableEffectScope.saveScrollPositionsOnDispose(
    authorsByGenreViewModel: AuthorsByGenreViewModel,
    listState: LazyListState,
    genreDetailViewModel: GenreDetailViewModel,
    booksGridState: LazyGridState,
    booksListState: LazyListState,
    seriesGridState: LazyGridState,
    seriesListState: LazyListState,
): DisposableEffectResult = onDispose {
    // onDispose runs when the screen leaves the composition, so each list's position is read once
    // at that moment. Both the index and the pixel offset are kept, so the list reopens at the
    // exact scroll point and not just at the top of the item.
    authorsByGenreViewModel.saveScrollPosition(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
    )
    // Both the grid and the list positions are saved, so switching between the two layouts does
    // not lose either one.
    genreDetailViewModel.saveBooksScrollPosition(
        booksGridState.firstVisibleItemIndex,
        booksGridState.firstVisibleItemScrollOffset,
        booksListState.firstVisibleItemIndex,
        booksListState.firstVisibleItemScrollOffset,
    )
    genreDetailViewModel.saveSeriesScrollPosition(
        seriesGridState.firstVisibleItemIndex,
        seriesGridState.firstVisibleItemScrollOffset,
        seriesListState.firstVisibleItemIndex,
        seriesListState.firstVisibleItemScrollOffset,
    )
}

private fun onTabSelected(
    genreDetailViewModel: GenreDetailViewModel,
    selectedTab: MutableState<GenreDetailTab>,
    tab: GenreDetailTab,
) {
    // Local state updates the UI right away. The view model copy lets the tab survive after the
    // composition is gone.
    selectedTab.value = tab
    // The tab is stored by its enum name. Renaming a GenreDetailTab constant changes the stored
    // value, so a saved name may no longer match any tab.
    genreDetailViewModel.saveSelectedTab(tab.name)
}

private fun onSearchQueryChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, query: String) {
    authorsByGenreViewModel.updateSearchQuery(query)
}

private fun onAuthorSortChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, sortOrder: AuthorSortOrder) {
    authorsByGenreViewModel.updateSortOrder(sortOrder)
}

private fun onBooksSortChanged(genreDetailViewModel: GenreDetailViewModel, sortOrder: BookSortOrder) {
    genreDetailViewModel.updateBooksSort(sortOrder)
}

private fun onSeriesSortChanged(genreDetailViewModel: GenreDetailViewModel, sortOrder: SeriesSortOrder) {
    genreDetailViewModel.updateSeriesSort(sortOrder)
}

/**
 * A non-null value marks which book was long-pressed; null means none is.
 */
private fun onBookLongPress(longPressBook: MutableState<Book?>, book: Book) {
    longPressBook.value = book
}

private fun onAuthorClick(navController: NavController, genreId: Int, genreName: String, author: AuthorDto) {
    // The genre id and name go along with the author, so the next screen stays scoped to this
    // genre.
    navController.navigate(Screen.seriesByAuthor(author.id, author.name, genreId, genreName))
}

private fun onBookClick(navController: NavController, bookId: Int) {
    navController.navigate(Screen.bookDetails(bookId = bookId))
}

private fun onSeriesClick(navController: NavController, genreId: Int, series: GenreSeriesItemDto) {
    // Only the genre id is passed here. The series name is enough for the next screen's title.
    navController.navigate(Screen.bookList(series.id, series.name, genreId))
}

private fun onBooksFilterClick(genreDetailViewModel: GenreDetailViewModel, option: BrowseFilterOption) {
    genreDetailViewModel.cycleBooksFilter(option)
}

private fun onSeriesFilterClick(genreDetailViewModel: GenreDetailViewModel, option: BrowseFilterOption) {
    genreDetailViewModel.cycleSeriesFilter(option)
}

private fun NavOptionsBuilder.applySingleTop() {
    // With launchSingleTop, navigating to the destination already on top reuses it instead of
    // stacking a copy.
    launchSingleTop = true
}

private fun onLetterClick(authorsByGenreViewModel: AuthorsByGenreViewModel, letter: Char) {
    authorsByGenreViewModel.jumpToLetter(letter)
}

private fun onSearchVisibilityChanged(authorsByGenreViewModel: AuthorsByGenreViewModel, visible: Boolean) {
    authorsByGenreViewModel.setSearchVisible(visible)
}

// Default no-op handlers for the content.
private val ignoreBookLongPress: (Book) -> Unit = { }

/**
 * These handlers accept input and do nothing, for callers that have no action to wire in.
 */
private val ignoreLetterClick: (Char) -> Unit = { }

@Composable
private fun AuthorsByGenreHeader(uiState: AuthorsByGenreUiState, landscape: Boolean) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = uiState.genreName,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = if (landscape) 20.sp else 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
@Preview
private fun AuthorsByGenreContentPreview() {
    MaterialTheme {
        // The sections repeat the same authors as the flat list, grouped by letter. activeLetters
        // matches those section letters. hasMorePages is false, so the preview shows no paging
        // loader.
        AuthorsByGenreContent(
            uiState = AuthorsByGenreUiState(
                genreName = "Epic Fantasy",
                totalAuthors = 3,
                isSearchVisible = true,
                authors = listOf(
                    AuthorDto(
                        id = 1,
                        name = "Brandon Sanderson",
                        bookCount = 8,
                        seriesCount = 3,
                        guestBooksCount = 1,
                        hasSeries = true,
                        hasStandalones = true,
                    ),
                    AuthorDto(
                        id = 2,
                        name = "J.R.R. Tolkien",
                        bookCount = 4,
                        seriesCount = 3,
                        hasSeries = true,
                        hasStandalones = false,
                    ),
                ),
                authorSections = listOf(
                    AuthorSection(
                        letter = 'S',
                        authors = listOf(
                            AuthorDto(
                                id = 1,
                                name = "Brandon Sanderson",
                                bookCount = 8,
                                seriesCount = 3,
                                guestBooksCount = 1,
                                hasSeries = true,
                                hasStandalones = true,
                            ),
                        ),
                    ),
                    AuthorSection(
                        letter = 'T',
                        authors = listOf(
                            AuthorDto(
                                id = 2,
                                name = "J.R.R. Tolkien",
                                bookCount = 4,
                                seriesCount = 3,
                                hasSeries = true,
                                hasStandalones = false,
                            ),
                        ),
                    ),
                ),
                activeLetters = setOf('S', 'T'),
                isLoading = false,
                isLoadingMore = false,
                hasMorePages = false,
                pageSize = 50,
            ),
            selectedTab = GenreDetailTab.AUTHORS,
            isGuest = false,
        )
    }
}
