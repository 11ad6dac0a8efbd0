package com.draroren.librarian.di

import com.draroren.librarian.domain.backend.BookDeepLinkGate
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.backend.LiteServerBannerController
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.stats.DailyStatsAggregator
import com.draroren.librarian.domain.timeline.GetDaySegmentsUseCase
import com.draroren.librarian.download.DownloadViewModel
import com.draroren.librarian.ui.screens.browse.BrowseViewModel
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailViewModel
import com.draroren.librarian.ui.screens.browse.author.AuthorListViewModel
import com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel
import com.draroren.librarian.ui.screens.browse.favorites.FavoritesViewModel
import com.draroren.librarian.ui.screens.browse.genre.AuthorsByGenreViewModel
import com.draroren.librarian.ui.screens.browse.genre.GenreDetailViewModel
import com.draroren.librarian.ui.screens.browse.genre.GenreListViewModel
import com.draroren.librarian.ui.screens.browse.series.BookListViewModel
import com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel
import com.draroren.librarian.ui.screens.details.BookDetailsViewModel
import com.draroren.librarian.ui.screens.details.EnrichMetadataViewModel
import com.draroren.librarian.ui.screens.goals.GoalWidgetConfigViewModel
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.library.matching.BookMatchViewModel
import com.draroren.librarian.ui.screens.messages.HistoryViewModel
import com.draroren.librarian.ui.screens.messages.MessagesViewModel
import com.draroren.librarian.ui.screens.notes.NotesViewModel
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel
import com.draroren.librarian.ui.screens.profile.ProfileEditViewModel
import com.draroren.librarian.ui.screens.profile.ProfileViewModel
import com.draroren.librarian.ui.screens.search.SearchViewModel
import com.draroren.librarian.ui.screens.settings.tagfilters.TagFiltersViewModel
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsSnapshotStore
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import com.draroren.librarian.ui.screens.timeline.DayTimelineViewModel
import com.draroren.librarian.ui.screens.timeline.TimelineViewModel
import org.koin.dsl.module

// Registers the UI view models, use cases and gate objects into the Koin module.
val uiModule = module {
    // Each get() is resolved by the type of the matching constructor parameter, and only when the
    // instance is first requested. A parameter with no definition in a loaded module therefore
    // fails at runtime on that first request, not at startup. Singles here are built lazily on
    // first use and then live as long as the Koin context.
    single<BrowseViewModel> { BrowseViewModel(get(), get(), get(), get()) }
    // Factory, unlike BrowseViewModel above, so each resolution starts from fresh state.
    factory<DiscoveryShelfDetailViewModel> { DiscoveryShelfDetailViewModel(get(), get()) }

    single<SearchViewModel> { SearchViewModel(get(), get(), get(), get(), get(), get(), get()) }

    single<LibraryViewModel> { LibraryViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }

    // Factory — Koin creates a fresh instance per resolution.
    factory<BookDetailsViewModel> { BookDetailsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }

    factory<EnrichMetadataViewModel> { EnrichMetadataViewModel(get(), get()) }

    // Statistics.
    single<DailyStatsAggregator> { DailyStatsAggregator(get(), get()) }
    // Single, so every consumer resolving StatisticsSnapshotStore shares the same store instance.
    single<StatisticsSnapshotStore> { StatisticsSnapshotStore(get()) }
    single<StatisticsViewModel> { StatisticsViewModel(get(), get(), get(), get(), get(), get()) }
    // Profile + Profile editor.
    factory<ProfileViewModel> { ProfileViewModel(get(), get(), get(), get(), get()) }
    factory<ProfileEditViewModel> { ProfileEditViewModel(get(), get(), get()) }
    factory<BookListeningHistoryViewModel> { BookListeningHistoryViewModel(get()) }

    factory<MessagesViewModel> { MessagesViewModel(get()) }
    factory<HistoryViewModel> { HistoryViewModel(get(), get(), get(), get()) }

    // Goals.
    factory<GoalsViewModel> { GoalsViewModel(get(), get(), get()) }

    // Widget config.
    factory<GoalWidgetConfigViewModel> { GoalWidgetConfigViewModel(get(), get(), get(), get()) }

    // Timeline.
    factory<TimelineViewModel> { TimelineViewModel(get()) }
    // Factory, so each consumer that resolves GetDaySegmentsUseCase receives its own instance.
    factory<GetDaySegmentsUseCase> { GetDaySegmentsUseCase(get(), get(), get()) }
    factory<DayTimelineViewModel> { DayTimelineViewModel(get(), get(), get()) }

    // Playlists.
    factory<PlaylistsViewModel> { PlaylistsViewModel(get(), get(), get(), get()) }

    // Genre browse.
    single<GenreListViewModel> { GenreListViewModel(get(), get(), get(), get(), get()) }
    single<AuthorsByGenreViewModel> { AuthorsByGenreViewModel(get(), get(), get(), get()) }
    // Factory, while the list view models around it are singles. The list view models keep their
    // state between resolutions, and this one does not.
    factory<GenreDetailViewModel> { GenreDetailViewModel(get(), get(), get(), get(), get()) }

    single<AuthorListViewModel> { AuthorListViewModel(get(), get(), get()) }
    single<SeriesByAuthorViewModel> { SeriesByAuthorViewModel(get()) }
    single<SeriesListViewModel> { SeriesListViewModel(get(), get()) }
    single<BookListViewModel> { BookListViewModel(get(), get(), get(), get()) }

    factory<FavoritesViewModel> { FavoritesViewModel(get(), get(), get(), get()) }
    factory<DownloadViewModel> { DownloadViewModel(get()) }

    factory<BookMatchViewModel> { BookMatchViewModel(get(), get(), get()) }

    factory<NotesViewModel> { NotesViewModel(get(), get(), get()) }

    // Tag-filters preferences screen.
    factory<TagFiltersViewModel> { TagFiltersViewModel(get()) }

    // Skin editor.
    factory<SkinEditorViewModel> { SkinEditorViewModel(get()) }

    single<BugReportManager> { BugReportManager(get(), get()) }
    // Single with no dependencies, so everything that resolves ConnectLinkGate shares the same
    // gate instance.
    single<ConnectLinkGate> { ConnectLinkGate() }
    single<BookDeepLinkGate> { BookDeepLinkGate(get(), get()) }
    single<LiteServerBannerController> { LiteServerBannerController(get()) }

    // Single, so every screen that resolves PlayerViewModel gets the same instance and sees the
    // same player state. Making it a factory would give each screen its own copy.
    single<PlayerViewModel> { PlayerViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
}
