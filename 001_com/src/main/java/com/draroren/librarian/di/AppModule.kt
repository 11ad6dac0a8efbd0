package com.draroren.librarian.di

import com.draroren.librarian.domain.stats.DailyStatsAggregator
import com.draroren.librarian.domain.stats.DailyStatsAggregatorImpl
import com.draroren.librarian.ui.screens.browse.BrowseViewModel
import com.draroren.librarian.ui.screens.browse.DiscoveryShelfDetailViewModel
import com.draroren.librarian.ui.screens.details.BookDetailsViewModel
import com.draroren.librarian.ui.screens.details.EnrichMetadataViewModel
import com.draroren.librarian.ui.screens.library.LibraryViewModel
import com.draroren.librarian.ui.screens.search.SearchViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsSnapshotStore
import org.koin.core.module.Module
import org.koin.dsl.module

val appModule = module {
    appModuleDefinitions()
}

/**
 * Separate module for UI ViewModels and the statistics helpers they use.
 */
val uiModule = module {
    uiModuleDefinitions()
}

/**
 * UI ViewModel definitions, plus the statistics aggregator and snapshot store.
 */
private fun Module.uiModuleDefinitions() {
    // single keeps one instance per Koin container, so its state is shared across every screen
    // that injects it.
    single { BrowseViewModel(get(), get(), get()) }
    factory { DiscoveryShelfDetailViewModel(get(), get()) }
    single { SearchViewModel(get(), get(), get()) }
    single {
        LibraryViewModel(
            localBookRepository = get(),
            remoteBookRepository = get(),
            settingsManager = get(),
            playQueueRepository = get(),
            backgroundMetadataExtractor = get(),
            coverLookupService = get(),
            platformFileOperations = get(),
            eventSyncManager = get(),
            noteRepository = get(),
            eventRepository = get(),
            localLibraryCombiner = get(),
            blockRepository = get(),
            bookListRepository = get(),
        )
    }
    // A new BookDetailsViewModel is built on each injection. File operations, platform metadata
    // and daily stats use getOrNull, so they are passed as null when no definition is registered,
    // and the ViewModel must cope without them.
    factory {
            BookDetailsViewModel(
                bookRepository = get(),
                localBookRepository = get(),
                settingsManager = get(),
                bookApi = get(),
                platformFileOperations = getOrNull(),
                platformMetadata = getOrNull(),
                eventRepository = get(),
                dailyStatsRepository = getOrNull(),
            )
        }
    factory { EnrichMetadataViewModel(get(), get()) }
    // Bound under the DailyStatsAggregator interface, so get() must ask for that type. Asking for
    // DailyStatsAggregatorImpl would not resolve.
    single<DailyStatsAggregator> {
        DailyStatsAggregatorImpl(
            eventRepository = get(),
            dailyStatsRepository = get(),
        )
    }
    single {
        StatisticsSnapshotStore(database = get())
    }
}

/**
 * Declares nothing; appModule loads no definitions.
 */
private fun Module.appModuleDefinitions() {

    // UI ViewModels (BrowseViewModel, SearchViewModel, LibraryViewModel,
    // BookDetailsViewModel, EnrichMetadataViewModel) are declared in uiModule above.

}
