/*
 * Builds the Koin dependency graph for the app. appModule registers the error-message installer
 * and pulls in the domain, data, platform, badge, community and UI modules. uiModule carries the
 * screen ViewModels plus the statistics aggregator, snapshot store, bug reporter, link gates and
 * banner controller. Definitions are lambdas, so nothing here is constructed until something
 * resolves it: a single is built once per Koin container and then shared, and a factory is rebuilt
 * on each resolution. Arguments come from get(), which needs a matching binding in some included
 * module, or from getOrNull(), which passes null when there is none.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BookDeepLinkGate
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.backend.LiteServerBannerController
import com.draroren.librarian.domain.community.CommunityHistoryRepository
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.feedback.BugReportManager
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.DailyStatsAggregator
import com.draroren.librarian.domain.stats.DailyStatsAggregatorImpl
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.screens.browse.BrowseViewModel
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailViewModel
import com.draroren.librarian.ui.screens.details.BookDetailsViewModel
import com.draroren.librarian.ui.screens.details.EnrichMetadataViewModel
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.library.matching.BookMatchViewModel
import com.draroren.librarian.ui.screens.messages.HistoryViewModel
import com.draroren.librarian.ui.screens.messages.MessagesViewModel
import com.draroren.librarian.ui.screens.notes.NotesViewModel
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.profile.ProfileEditViewModel
import com.draroren.librarian.ui.screens.profile.ProfileViewModel
import com.draroren.librarian.ui.screens.search.SearchViewModel
import com.draroren.librarian.ui.screens.settings.isLiteServerGraduatedForProduction
import com.draroren.librarian.ui.screens.settings.tagfilters.TagFiltersViewModel
import com.draroren.librarian.ui.screens.skineditor.SkinEditorViewModel
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsSnapshotStore
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.UserErrorMessageInstaller
import com.draroren.librarian.util.getBuildInfo
import com.draroren.librarian.util.getPlatformName
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Separate module for UI ViewModels and the statistics helpers they use.
 *
 * Koin resolves each binding by its exact type when the instance is built, so any required get<>
 * without a binding fails at that point rather than at startup.
 */
val uiModule = module {
    // The extension call registers every UI definition into this module's receiver, so appModule
    // can include uiModule as one value.
    uiModuleDefinitions()
}

// Declared after uiModule: a top-level val is still null until its declaration runs, and Koin
// fails on a null included module.
val appModule: Module = module {
    // As a single, the same installer is handed to every consumer that resolves
    // UserErrorMessageInstaller.
    single { UserErrorMessageInstaller() }
    // Constructor parameters above resolve from these included modules' definitions. Koin loads
    // them last-listed first, so desktopEventSyncModule (the EventSyncManager with the desktop
    // sync providers and the SyncStatusProvider alias) is loaded after sharedModule and replaces
    // its EventSyncManager.
    includes(
        desktopEventSyncModule,
        sharedModule,
        badgeModule,
        badgeV2Module,
        newRepositoryModule,
        platformModule,
        uiModule,
        badgeUiModule,
        communityUiModule,
    )
}

/**
 * UI ViewModel definitions, plus the statistics aggregator and snapshot store.
 */
private fun Module.uiModuleDefinitions() {
    // Untyped get() calls take their type from the constructor parameter each one fills. Two
    // parameters of the same type therefore receive the same resolved binding, and changing a
    // parameter's type changes which binding is looked up.
    single { BrowseViewModel(get(), get(), get()) }
    // As a factory, each resolution builds a new instance, so nothing held by one instance carries
    // over to the next.
    factory { DiscoveryShelfDetailViewModel(get(), get()) }
    single { SearchViewModel(get(), get(), get()) }
    single {
        // Named arguments keep this long list correct if the constructor's parameters are
        // reordered. As a single, one LibraryViewModel instance is shared by every screen that
        // resolves it.
        LibraryViewModel(
            bookRepository = get(),
            remoteBookRepository = get(),
            settingsManager = get(),
            playQueueRepository = get(),
            metadataWorker = get(),
            coverLookupService = get(),
            fileOperations = get(),
            eventSyncManager = get(),
            noteRepository = get(),
            eventRepository = get(),
            localLibraryCombiner = get(),
            blockRepository = get(),
            bookListRepository = get(),
            metadataService = get(),
        )
    }
    factory {
        // Built fresh per resolution. File operations, the metadata service and daily stats are
        // optional, so construction still succeeds where those bindings are absent, with null in
        // those slots.
        BookDetailsViewModel(
            remoteBookRepository = get(),
            localBookRepository = get(),
            settingsManager = get(),
            bookApi = get(),
            fileOperations = getOrNull(),
            metadataService = getOrNull(),
            eventRepository = get(),
            dailyStatsRepository = getOrNull(),
        )
    }
    factory { EnrichMetadataViewModel(get(), get()) }
    // The typed single registers the implementation under the DailyStatsAggregator interface,
    // which is the type the statistics and listening-history view models request. A request for
    // DailyStatsAggregatorImpl itself would find no binding.
    single<DailyStatsAggregator> {
        DailyStatsAggregatorImpl(
            eventRepository = get(),
            dailyStatsRepository = get(),
        )
    }
    single {
        // The database argument resolves whichever binding matches the store's constructor
        // parameter type. As a single, the statistics view model and any other resolver share one
        // store.
        StatisticsSnapshotStore(database = get())
    }

    single {
        // This is the only statistics single, so one StatisticsViewModel and its state are shared
        // app-wide, while the factories below build a fresh instance per injection.
        StatisticsViewModel(
            get<BookRepository>(),
            get<com.draroren.librarian.domain.repository.BookRepository>(),
            get<EventRepository>(),
            get<EventSyncManager>(),
            get<DailyStatsAggregator>(),
            get<DailyStatsRepository>(),
            getOrNull<BookApi>(),
            getOrNull<SettingsManager>(),
            getOrNull<StatisticsSnapshotStore>(),
            getOrNull<BackendManager>(),
        )
    }

    factory {
        // Two BookRepository types are passed. The unqualified one is the data-layer repository
        // from the imports, and the fully qualified one is the domain repository, so the explicit
        // type arguments decide which binding fills each slot.
        ProfileViewModel(get<BookRepository>(), get<com.draroren.librarian.domain.repository.BookRepository>(), get<AuthViewModel>(), get<AuthRepository>(), get<BookApi>(), get<SyncStatusProvider>(), get<EventRepository>(), get<DeviceIdProvider>(), get<SettingsManager>())
    }

    factory {
        // Both arguments are required, so resolution throws if either AuthRepository or
        // AuthViewModel is unbound.
        ProfileEditViewModel(get<AuthRepository>(), get<AuthViewModel>())
    }

    factory {
        // The aggregator is obtained through the interface binding registered above, not through
        // its implementation type.
        BookListeningHistoryViewModel(get<DailyStatsRepository>(), get<DailyStatsAggregator>())
    }

    factory {
        // The community repository is resolved once per MessagesViewModel and captured by the
        // lambda below, so later calls reuse that instance instead of going back to Koin.
        val community = get<CommunityRepository>()
        MessagesViewModel(
            get<MessageRepository>(),
            {
                // A successful people() result is narrowed to its users list, and a failure's
                // exception is forwarded unchanged. For example, a success holding three users
                // becomes Result.success of those three users. fold is needed because the success
                // type changes.
                community.people().fold(
                    onSuccess = { Result.success(it.users) },
                    onFailure = { Result.failure(it) },
                )
            },
        )
    }

    factory {
        HistoryViewModel(get<CommunityHistoryRepository>())
    }

    factory {
        // Only BookApi and the data-layer BookRepository are required. The domain repository,
        // settings and network status fall back to null when unbound.
        GoalsViewModel(get<BookApi>(), get<BookRepository>(), getOrNull<com.draroren.librarian.domain.repository.BookRepository>(), getOrNull<SettingsManager>(), getOrNull<NetworkStatusManager>())
    }

    // Each helper receives the resolving Scope and the parameters passed at injection. These
    // factory definitions produce a new object per request.
    factory { createGoalWidgetConfigViewModel(this, it) }
    factory { createTimelineViewModel(this, it) }
    factory { createGetDaySegmentsUseCase(this, it) }
    factory { createDayTimelineViewModel(this, it) }
    factory { createPlaylistsViewModel(this, it) }
    // The list view models keep their state between resolutions; the genre detail does not.
    single { createGenreListViewModel(this, it) }
    single { createAuthorsByGenreViewModel(this, it) }
    factory { createGenreDetailViewModel(this, it) }
    single { createAuthorListViewModel(this, it) }
    single { createSeriesByAuthorViewModel(this, it) }
    single { createSeriesListViewModel(this, it) }
    single { createBookListViewModel(this, it) }
    factory { createFavoritesViewModel(this, it) }
    factory { createDownloadViewModel(this, it) }

    // As a factory, every resolution builds a new matcher from bindings looked up by its
    // constructor's parameter types.
    factory { BookMatchViewModel(get(), get()) }

    // NotesViewModel with file operations
    factory {
        // File operations are required here, unlike in BookDetailsViewModel, which accepts null
        // for them. A setup without that binding throws when NotesViewModel is resolved.
        NotesViewModel(
            noteRepository = get(),
            bookRepository = get(),
            fileOperations = get(),
        )
    }

    // Tag filter settings ViewModel
    factory { TagFiltersViewModel(get()) }

    // Custom skin editor; token and settings are optional
    factory { SkinEditorViewModel(get<SkinManager>(), get(), get(), get(), getOrNull(), getOrNull<SettingsManager>()) }

    single {
        // Built once, so the version name and platform name are read a single time at first
        // resolution and kept for the manager's lifetime.
        BugReportManager(
            get(),
            get(),
            get(),
            getOrNull(),
            // Builds without build info report as "development"
            getBuildInfo()?.versionName ?: "development",
            getPlatformName(),
            get(),
            getOrNull(),
        )
    }

    // Both gates are singles, so every caller that resolves a gate gets the same instance.
    single { ConnectLinkGate(get()) }

    single { BookDeepLinkGate() }

    // The graduation check is wrapped in a lambda, so it is evaluated each time the controller
    // invokes it rather than being fixed as one value at construction.
    single { LiteServerBannerController(get<BackendManager>(), get<SettingsManager>(), { isLiteServerGraduatedForProduction() }) }

    single {
        // As a single, one player instance is shared across screens. The two getOrNull slots
        // receive null when their types are unbound, while any missing required type throws on
        // first resolution.
        PlayerViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            getOrNull(),
            getOrNull(),
            get(),
        )
    }
}

// Koin definition builders for the goals, timeline, playlists, browse and
// download screens, each resolving its dependencies from the scope.

private fun createGoalWidgetConfigViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.ui.screens.goals.GoalWidgetConfigViewModel(
    bookApi = scope.get(),
    settingsManager = scope.getOrNull(),
    localBookRepository = scope.getOrNull(),
)

/**
 * All three timeline dependencies are required, so a missing BookApi, EventRepository or
 * BookRepository binding throws when the timeline is resolved.
 */
private fun createTimelineViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.timeline.TimelineViewModel(
        bookApi = scope.get(),
        eventRepository = scope.get(),
        bookRepository = scope.get(),
    )

/**
 * Used by a factory definition, so each request for the use case builds a new one from its single
 * required dependency.
 */
private fun createGetDaySegmentsUseCase(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.domain.timeline.GetDaySegmentsUseCase(scope.get())

/**
 * getDaySegments and bookApi are both resolved by their parameter types from the same scope at
 * construction.
 */
private fun createDayTimelineViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.timeline.DayTimelineViewModel(
        getDaySegments = scope.get(),
        bookApi = scope.get(),
    )

/**
 * The playlist note repository must be bound alongside BookApi and BookRepository, or resolution
 * throws.
 */
private fun createPlaylistsViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) =
    com.draroren.librarian.ui.screens.playlists.PlaylistsViewModel(
        bookApi = scope.get(),
        bookRepository = scope.get(),
        playlistNoteRepository = scope.get(),
    )

/**
 * The explicit type argument pins BookRepository to the data-layer type, as in the other genre
 * helpers. The author and series helpers instead let the parameter type choose. Because the
 * definition is a single, only the parameters from the first resolution are ever seen.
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
 * The favorites event bus is resolved once, when the single is first built, and stays with this
 * view model for its lifetime.
 */
private fun createAuthorListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.author.AuthorListViewModel =
    com.draroren.librarian.ui.screens.browse.author.AuthorListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        favoritesEventBus = scope.get(),
    )

private fun createSeriesByAuthorViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel =
    com.draroren.librarian.ui.screens.browse.author.SeriesByAuthorViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        favoritesEventBus = scope.get(),
    )

private fun createSeriesListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel =
    com.draroren.librarian.ui.screens.browse.series.SeriesListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
        favoritesEventBus = scope.get(),
    )

private fun createBookListViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.series.BookListViewModel =
    com.draroren.librarian.ui.screens.browse.series.BookListViewModel(
        bookRepository = scope.get(),
        settingsManager = scope.get(),
    )

/**
 * As a factory, each resolution builds a new view model and hands it whatever the event bus
 * binding yields at that moment.
 */
private fun createFavoritesViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
): com.draroren.librarian.ui.screens.browse.favorites.FavoritesViewModel =
    com.draroren.librarian.ui.screens.browse.favorites.FavoritesViewModel(
        bookRepository = scope.get(),
        favoritesEventBus = scope.get(),
    )

/**
 * Only the download manager is resolved, and a new view model is built for each request.
 */
private fun createDownloadViewModel(
    scope: Scope,
    params: org.koin.core.parameter.ParametersHolder,
) = com.draroren.librarian.download.DownloadViewModel(
    downloadManager = scope.get(),
)
