package com.draroren.librarian.di

import com.draroren.librarian.data.repository.BookRepository
import org.koin.core.scope.Scope

// Koin definition builders for the goals, timeline, playlists, browse and
// download screens, each resolving its dependencies from the scope.

private fun createGoalWidgetConfigViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.ui.screens.goals.GoalWidgetConfigViewModel(
    api = scope.get(),
    settingsManager = scope.getOrNull(),
    bookRepository = scope.getOrNull(),
)

/**
 * Every dependency here uses scope.get, which throws when no definition matches, so a missing one
 * fails when the ViewModel is created rather than arriving as null like the goal widget's optional
 * dependencies.
 */
private fun createTimelineViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.timeline.TimelineViewModel(
        api = scope.get(),
        eventRepository = scope.get(),
        bookRepository = scope.get(),
    )

/**
 * The single constructor argument is resolved by type alone. DayTimelineViewModel obtains this use
 * case through scope.get, so this builder has to be registered for that lookup to succeed.
 */
private fun createGetDaySegmentsUseCase(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.domain.timeline.GetDaySegmentsUseCase(scope.get())

private fun createDayTimelineViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.timeline.DayTimelineViewModel(
        getDaySegmentsUseCase = scope.get(),
        api = scope.get(),
    )

private fun createPlaylistsViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel(
        api = scope.get(),
        bookRepo = scope.get(),
        noteRepository = scope.get(),
    )

/**
 * The explicit BookRepository type argument pins the lookup key. If the constructor parameter's
 * type changes, the lookup stays on BookRepository, and an incompatible type fails to compile
 * rather than resolving a different definition.
 */
private fun createGenreListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.genre.GenreListViewModel =
    com.draroren.librarian.ui.screens.browse.genre.GenreListViewModel(
        bookRepository = scope.get<BookRepository>(),
        settingsManager = scope.get(),
    )

private fun createAuthorsByGenreViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.genre.AuthorsByGenreViewModel =
    com.draroren.librarian.ui.screens.browse.genre.AuthorsByGenreViewModel(
        bookRepository = scope.get<BookRepository>(),
        settingsManager = scope.get(),
    )

private fun createGenreDetailViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.genre.GenreDetailViewModel =
    com.draroren.librarian.ui.screens.browse.genre.GenreDetailViewModel(
        bookRepository = scope.get<BookRepository>(),
        settingsManager = scope.get(),
    )

/**
 * This builder and the two that follow also resolve the event bus, so an event bus definition must
 * be registered before any of them can be created.
 */
private fun createAuthorListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.author.AuthorListViewModel =
    com.draroren.librarian.ui.screens.browse.author.AuthorListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        eventBus = scope.get(),
    )

private fun createSeriesByAuthorViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel =
    com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        eventBus = scope.get(),
    )

private fun createSeriesListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel =
    com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        eventBus = scope.get(),
    )

private fun createBookListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.series.BookListViewModel =
    com.draroren.librarian.ui.screens.browse.series.BookListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
    )

private fun createFavoritesViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.favorites.FavoritesViewModel =
    com.draroren.librarian.ui.screens.browse.favorites.FavoritesViewModel(
        bookRepository = scope.get(),
        eventBus = scope.get(),
    )

private fun createDownloadViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.download.DownloadViewModel(
    downloadManager = scope.get(),
)
