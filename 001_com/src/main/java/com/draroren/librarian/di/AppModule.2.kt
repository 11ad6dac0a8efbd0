package com.draroren.librarian.di

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.community.CommunityHistoryRepository
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.DailyStatsAggregator
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.screens.goals.GoalsViewModel
import com.draroren.librarian.ui.screens.messages.HistoryViewModel
import com.draroren.librarian.ui.screens.messages.MessagesViewModel
import com.draroren.librarian.ui.screens.profile.ProfileEditViewModel
import com.draroren.librarian.ui.screens.profile.ProfileViewModel
import com.draroren.librarian.ui.screens.statistics.BookListeningHistoryViewModel
import com.draroren.librarian.ui.screens.statistics.StatisticsSnapshotStore
import com.draroren.librarian.ui.screens.statistics.StatisticsViewModel
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager
import org.koin.dsl.module

/**
 * Koin resolves each binding by its exact type when the instance is built, so any required get<>
 * without a binding fails at that point rather than at startup.
 */
val uiModule = module {

// ── ViewModels ────────────────────────────────────────────────────────────

    single {
        // This is the only single here, so one StatisticsViewModel and its state are shared
        // app-wide, while every factory below builds a fresh instance per injection.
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
        )
    }

    factory {
        ProfileViewModel(get<BookRepository>(), get<com.draroren.librarian.domain.repository.BookRepository>(), get<AuthViewModel>(), get<AuthRepository>(), get<BookApi>(), get<SyncStatusProvider>(), get<EventRepository>(), get<DeviceIdProvider>(), get<SettingsManager>())
    }

    factory {
        ProfileEditViewModel(get<AuthRepository>(), get<AuthViewModel>())
    }

    factory {
        BookListeningHistoryViewModel(get<DailyStatsRepository>())
    }

    factory {
        // Resolved once per MessagesViewModel, so each later call of the lambda reuses this
        // repository.
        val community = get<CommunityRepository>()
        MessagesViewModel(
            get<MessageRepository>(),
            {
                // Keeps only the users from a successful result and passes any failure through
                // unchanged.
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
        // BookApi and the data BookRepository are required here, while the other three may be
        // null.
        GoalsViewModel(get<BookApi>(), get<BookRepository>(), getOrNull<com.draroren.librarian.domain.repository.BookRepository>(), getOrNull<SettingsManager>(), getOrNull<NetworkStatusManager>())
    }

}
