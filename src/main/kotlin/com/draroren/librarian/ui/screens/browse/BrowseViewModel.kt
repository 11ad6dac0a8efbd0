/*
 * Holds the browse screen's state in one StateFlow and fills it from the book repository whenever
 * the signed-in user id changes, cancelling running loads and clearing the lists when the user
 * signs out. loadInitialData fetches recent books, discovery shelves and genres in parallel, then
 * starts author and series cache warm-ups in the background; the other methods page, refresh or
 * patch parts of the same state. Every write goes through _uiState.update, so each coroutine
 * applies its change to the latest snapshot rather than to a stale copy. Read toggles and blocked
 * books change the local lists before any server call or reload.
 */
package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DiscoveryShelf
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ViewModePreference
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class BrowseViewModel(
  internal val bookRepository: BookRepository,
  private val authViewModel: AuthViewModel,
  private val settingsManager: SettingsManager
) : ViewModel() {

  internal val _uiState = MutableStateFlow(BrowseUiState())
  val uiState: StateFlow<BrowseUiState> = _uiState.asStateFlow()
  /**
   * Key under which the recent-books list's scroll index and offset are stored in
   * settings.scrollPositions.
   */
  private val scrollStateKey = "browse_recent_books"
  /**
   * Handles kept so a new load or a sign-out can cancel the previous run; without them an older
   * load could finish last and overwrite newer state.
   */
  private var loadJob: Job? = null
  private var authorCachePreloadJob: Job? = null
  private var seriesCachePreloadJob: Job? = null
  internal val recentBooksViewModePreference =
    ViewModePreference(settingsManager, "recently_added_view_mode")

  init {
    viewModelScope.launch {
      // distinctUntilChanged reloads only when the user id itself changes, not on every auth state
      // emission; a null id cancels all three jobs and empties the lists, so one user's books are
      // not left on screen for the next.
      authViewModel.state.map { it.user?.id }.distinctUntilChanged().collect { userId ->
        if (userId != null) {
          loadInitialData()
        } else {
          loadJob?.cancel()
          authorCachePreloadJob?.cancel()
          seriesCachePreloadJob?.cancel()
          _uiState.update {
            it.copy(
              isLoading = false,
              isLibrivoxCatalog = false,
              recentBooks = emptyList(),
              discoveryShelves = emptyList(),
            )
          }
        }
      }
    }

    // Observe settings changes and update UI state
    viewModelScope.launch {
      // Reapplies the grid flag on every settings emission, so toggleRecentBooksViewMode only has
      // to write the preference and the UI follows from here.
      settingsManager.settings.collect { settings ->
        _uiState.update { it.copy(isRecentBooksGridView = recentBooksViewModePreference.isGridView(settings)) }
      }
    }

  }

  fun saveScrollState(index: Int, offset: Int) {
    viewModelScope.launch {
      settingsManager.updateScrollPosition(scrollStateKey, index, offset)
    }
  }

  /**
   * Reads the current settings once; returns (0, 0), the top of the list, when nothing is saved
   * under scrollStateKey.
   */
  suspend fun getSavedScrollState(): Pair<Int, Int> {
    val settings = settingsManager.settings.first()
    val scrollPos = settings.scrollPositions[scrollStateKey]
    return if (scrollPos != null) {
      Pair(scrollPos.index, scrollPos.offset)
    } else {
      Pair(0, 0)
    }
  }

  fun toggleRecentBooksViewMode() {
    viewModelScope.launch {
      // Passes the current flag to the preference; the new value reaches uiState through the
      // settings collector in init, not from this call.
      recentBooksViewModePreference.toggle(_uiState.value.isRecentBooksGridView)
    }
  }

  /**
   * With recomputeDiscovery, the user first sees the existing shelves, then the server is asked to
   * rebuild them and they are fetched a second time.
   */
  internal fun loadInitialData(recomputeDiscovery: Boolean = false) {
    loadJob?.cancel()
    loadJob = viewModelScope.launch {
      _uiState.update { it.copy(isLoading = true, error = null, errorType = null) }

      try {
        val state = authViewModel.state.value
        val userId = state.user?.id.orEmpty()
        bookRepository.setBrowseCacheOwner(userId)
        // The role sets the catalog flag up front; loadRecentBooks can still turn it on when every
        // fetched book is a Librivox book, but never turns it off.
        val isLibrivoxCatalog = state.user?.role == "librivox-user"
        _uiState.update { it.copy(isLibrivoxCatalog = isLibrivoxCatalog) }

        // supervisorScope keeps one failing child from cancelling its siblings, but await
        // rethrows; since genres and discovery catch their own errors, only a recent-books failure
        // reaches the outer catch and becomes errorType.
        supervisorScope {
          val recentBooksDeferred = async { loadRecentBooks() }
          val discoveryShelvesDeferred = async { loadDiscoveryShelves() }
          val genresDeferred = async { loadGenres() }

          recentBooksDeferred.await()
          discoveryShelvesDeferred.await()
          genresDeferred.await()

          // The recompute runs after the first shelf load and is followed by a second load;
          // requestDiscoveryRecompute only logs a failure, so the reload shows whatever shelves
          // the server returns.
          if (recomputeDiscovery) {
            requestDiscoveryRecompute()
            loadDiscoveryShelves()
          }
        }
        // Warm-ups are launched in viewModelScope rather than inside loadJob, so they outlive the
        // load and are stopped only by the next load or a sign-out.
        authorCachePreloadJob?.cancel()
        authorCachePreloadJob = viewModelScope.launch {
          // Warm the author cache in the background
          try {
            // The result is discarded; the request is made only to fill the repository cache, and
            // a page size of 1 keeps it small.
            bookRepository.getAllAuthors(page = 1, perPage = CACHE_PRELOAD_PAGE_SIZE)
          } catch (e: Exception) {
            Napier.w("Failed to preload author cache: ${e.message}", tag = "BrowseViewModel")
          }
        }
        // The series warm-up is skipped for the Librivox catalog, but any earlier one is still
        // cancelled so it does not keep running.
        if (isLibrivoxCatalog) {
          seriesCachePreloadJob?.cancel()
        } else {
          seriesCachePreloadJob?.cancel()
          seriesCachePreloadJob = viewModelScope.launch {
            // Warm the series cache in the background
            try {
              bookRepository.getAllSeries(page = 1, perPage = CACHE_PRELOAD_PAGE_SIZE)
            } catch (e: Exception) {
              Napier.w("Failed to preload series cache: ${e.message}", tag = "BrowseViewModel")
            }
          }
        }

        _uiState.update { it.copy(isLoading = false) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Napier.e("Failed to load browse data: ${e.message}", e, tag = "BrowseViewModel")
        val appError = ErrorHandler.handleError(e)
        val categorizedError = ErrorHandler.categorizeError(e)
        // Authentication errors become AuthenticationRequired; network and server errors become a
        // retryable NetworkError; anything else is a NetworkError marked not retryable, each
        // carrying ErrorHandler's message.
        val errorType = when (categorizedError) {
          is com.draroren.librarian.util.AppError.AuthenticationError ->
            BrowseErrorType.AuthenticationRequired
          is com.draroren.librarian.util.AppError.NetworkError ->
            BrowseErrorType.NetworkError(
              message = appError.message,
              isRetryable = true
            )
          is com.draroren.librarian.util.AppError.ServerError ->
            BrowseErrorType.NetworkError(
              message = appError.message,
              isRetryable = true
            )
          else ->
            BrowseErrorType.NetworkError(
              message = appError.message,
              isRetryable = false
            )
        }
        // The failure is reported only through errorType; error, which the smaller actions below
        // use for their messages, is cleared.
        _uiState.update { it.copy(isLoading = false, error = null, errorType = errorType) }
      }
    }
  }

  /**
   * append=true requests page recentBooksPage + 1 and adds it to the list; otherwise page 1
   * replaces the list. With page 2 loaded and lastPage 3, appending fetches page 3 and sets
   * hasMoreRecentBooks to 3 < 3, which is false.
   */
  internal suspend fun loadRecentBooks(append: Boolean = false) {
    try {
      val page = if (append) _uiState.value.recentBooksPage + 1 else 1
      val response = bookRepository.getRecentBooks(
        page = page,
        perPage = 10
      )

      // Convert to domain models
      val books = response.allBooks.map { it.toDomainModel() }

      _uiState.update {
        val recentBooks = if (append) {
          it.recentBooks + books
        } else {
          books
        }
        // Once true, the flag stays true; an empty page leaves it unchanged because all() on an
        // empty list would otherwise be true.
        val isLibrivoxCatalog = it.isLibrivoxCatalog || (books.isNotEmpty() && books.all { book -> book.isLibrivox })

        it.copy(
          recentBooks = recentBooks,
          hasMoreRecentBooks = page < response.lastPage,
          isLibrivoxCatalog = isLibrivoxCatalog,
          recentBooksPage = page,
          errorType = null
        )
      }
    } catch (e: Exception) {
      Napier.w("Failed to load recent books: ${e.message}", tag = "BrowseViewModel")
      // Rethrown so each caller chooses: the initial load sets errorType, refreshRecentBooks sets
      // error, and paging and the background refresh only reset their flags.
      throw e
    }
  }

  /**
   * Toggle read status for a book.
   */
  fun toggleRead(book: Book) {
    val wasRead = book.isRead
    val newIsRead = !wasRead

    // Update UI immediately
    viewModelScope.launch {
      // Optimistic update that is not rolled back if the server call fails. Marking a book unread
      // does not put it back on the shelves; it returns only when the shelves are next loaded.
      _uiState.update { currentState ->
        currentState.copy(
          // Update Recent Books section
          recentBooks = currentState.recentBooks.map {
            if (it.id == book.id) it.copy(isRead = newIsRead) else it
          },
          // Remove from discovery shelves when marked read.
          discoveryShelves = if (newIsRead) {
            currentState.discoveryShelves.withoutBook(book.id)
          } else {
            currentState.discoveryShelves
          }
        )
      }

      // Sync with server using apiId if available, falling back to id
      val bookId = book.apiId ?: book.id
      val result = bookRepository.markBookRead(bookId, newIsRead)
      if (result.isFailure) {
        Napier.w("Failed to sync read status: ${result.exceptionOrNull()?.message}", tag = "BrowseViewModel")
        // Local state already updated, just log the error
      }
    }
  }

  internal suspend fun loadGenres() {
    try {
      val genresResponse = bookRepository.getGenres()
      val genreNames = genresResponse.map { it.name }
      _uiState.update { it.copy(genres = genreNames) }
    } catch (e: Exception) {
      // Log error but don't fail the entire load
      Napier.w("Failed to load genres: ${e.message}", tag = "BrowseViewModel")
    }
  }

  internal suspend fun requestDiscoveryRecompute() {
    val result = bookRepository.refreshDiscoveryShelves()
    result.onFailure { error ->
      Napier.w(
        "Failed to recompute discovery shelves: ${error.message}",
        tag = "BrowseViewModel",
      )
    }
  }

  suspend fun loadDiscoveryShelves() {
    try {
      // Read books are also filtered here in the client, so reloaded shelves agree with the
      // removals toggleRead makes locally.
      val shelves = bookRepository.getDiscoveryShelves().map { it.toDomainModel() }.withoutReadBooks()
      Napier.d(
        "Discovery shelves: ${shelves.joinToString { "${it.shelfKey}=${it.books.size}" }}",
        tag = "BrowseViewModel",
      )
      _uiState.update {
        it.copy(
          discoveryShelves = shelves,
        )
      }
    } catch (e: Exception) {
      Napier.w("Failed to load discovery shelves: ${e.message}", tag = "BrowseViewModel")
      // A failed load empties the shelves instead of keeping stale ones, and sets no error.
      _uiState.update {
        it.copy(
          discoveryShelves = emptyList(),
        )
      }
    }
  }

  /**
   * On success the shelves are fetched again so the dismissed one disappears; on failure a
   * Throwable that is not an Exception is wrapped so ErrorHandler can turn it into a message.
   */
  fun dismissDiscoveryShelf(shelfKey: String) {
    viewModelScope.launch {
      bookRepository.dismissDiscoveryShelf(shelfKey)
        .onSuccess { loadDiscoveryShelves() }
        .onFailure { error ->
          val exception = (error as? Exception) ?: Exception(error.message)
          _uiState.update {
            it.copy(error = ErrorHandler.handleError(exception).message)
          }
        }
    }
  }

  fun refreshDiscoveryShelf(shelf: DiscoveryShelf) {
    viewModelScope.launch {
      try {
        _uiState.update {
          // The key stays in refreshingDiscoveryShelfKeys while this shelf loads, which allows
          // progress per shelf; finally removes it on every path, cancellation included.
          it.copy(refreshingDiscoveryShelfKeys = it.refreshingDiscoveryShelfKeys + shelf.shelfKey)
        }
        val response = bookRepository.getShelfBooks(
          shelfKey = shelf.shelfKey,
          page = 1,
          perPage = shelf.books.size.coerceAtLeast(1),
        )
        val books = response.data.map { it.toDomainModel() }.filterNot { it.isRead }
        // hasMore is true only when the server reports more than one page; a missing meta counts
        // as a single page.
        val refreshed = shelf.copy(books = books, hasMore = (response.meta?.lastPage ?: 1) > 1)
        _uiState.update {
          it.copy(
            discoveryShelves = it.discoveryShelves.map { current ->
              if (current.shelfKey == shelf.shelfKey) refreshed else current
            },
          )
        }
      } catch (e: Exception) {
        Napier.w("Failed to refresh discovery shelf ${shelf.shelfKey}: ${e.message}", tag = "BrowseViewModel")
        _uiState.update { it.copy(error = UserErrors.message(e)) }
      } finally {
        _uiState.update {
          it.copy(refreshingDiscoveryShelfKeys = it.refreshingDiscoveryShelfKeys - shelf.shelfKey)
        }
      }
    }
  }

  suspend fun fetchSurpriseBook(): Book? {
    // Runs in the caller's coroutine, unlike most methods here; returns null both when the
    // repository has no book and on failure, so a caller cannot tell the two apart, and the
    // loading flag is reset either way.
    _uiState.update { it.copy(isSurpriseMeLoading = true) }
    return try {
      bookRepository.getSurpriseBook()?.toDomainModel()
    } catch (e: Exception) {
      Napier.w("Failed to fetch surprise book: ${e.message}", tag = "BrowseViewModel")
      null
    } finally {
      _uiState.update { it.copy(isSurpriseMeLoading = false) }
    }
  }

  companion object {
    private const val CACHE_PRELOAD_PAGE_SIZE = 1
  }

  fun loadMoreRecentBooks() {
    val currentState = _uiState.value
    // No paging during the initial load, while another page is loading, or once the last page has
    // been reached.
    if (currentState.isLoading ||
      currentState.isLoadingMoreRecentBooks ||
      !currentState.hasMoreRecentBooks
    ) {
      return
    }

    viewModelScope.launch {
      _uiState.update { it.copy(isLoadingMoreRecentBooks = true) }

      try {
        loadRecentBooks(append = true)
      } catch (e: Exception) {
        // Error already logged by loadRecentBooks
      } finally {
        _uiState.update { it.copy(isLoadingMoreRecentBooks = false) }
      }
    }
  }

  fun refreshRecentBooks() {
    // Ignores the call while a refresh is running; unlike loadMoreRecentBooks, it does not check
    // isLoading.
    if (_uiState.value.isRefreshingRecentBooks) return
    viewModelScope.launch {
      _uiState.update { it.copy(isRefreshingRecentBooks = true) }
      try {
        loadRecentBooks(append = false)
      } catch (e: Exception) {
        _uiState.update { it.copy(error = UserErrors.message(e)) }
      } finally {
        _uiState.update { it.copy(isRefreshingRecentBooks = false) }
      }
    }
  }

  /**
   * Refresh Recent Books section in background.
   */
  fun refreshRecentBooksInBackground() {
    viewModelScope.launch {
      // Sets the general isRefreshing flag, not isRefreshingRecentBooks, and reports failure only
      // through the log.
      _uiState.update { it.copy(isRefreshing = true) }

      try {
        loadRecentBooks(append = false)
      } catch (e: Exception) {
        // Silent failure, only logged
        Napier.w("Failed to refresh recent books: ${e.message}", tag = "BrowseViewModel")
      } finally {
        _uiState.update { it.copy(isRefreshing = false) }
      }
    }
  }

  fun refreshData() {
    // Full reload that also asks the server to recompute the discovery shelves.
    loadInitialData(recomputeDiscovery = true)
  }

  fun removeBlockedBook(book: Book) {
    // The local filter hides the card at once, before the reload below returns.
    _uiState.update { currentState ->
      currentState.copy(
        recentBooks = currentState.recentBooks.filterNot { it.id == book.id },
        discoveryShelves = currentState.discoveryShelves.map { shelf ->
          shelf.copy(books = shelf.books.filterNot { it.id == book.id })
        },
      )
    }
    // A blocked author or series covers more than this card; the reload leaves out all it blocks.
    loadInitialData()
  }

  fun setSearchVisible(visible: Boolean) {
    _uiState.update { it.copy(isSearchVisible = visible) }
  }

  fun clearErrorMessage() {
    _uiState.update { it.copy(error = null) }
  }
}

/**
 * Removes read books from every shelf but keeps a shelf even when it ends up empty.
 */
fun List<DiscoveryShelf>.withoutReadBooks(): List<DiscoveryShelf> =
    map { shelf -> shelf.copy(books = shelf.books.filterNot(Book::isRead)) }

/**
 * Removes one book id from every shelf; a shelf left empty is kept.
 */
fun List<DiscoveryShelf>.withoutBook(bookId: Int): List<DiscoveryShelf> =
    map { shelf -> shelf.copy(books = shelf.books.filterNot { it.id == bookId }) }
