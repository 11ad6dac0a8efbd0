/*
 * Builds the app's Koin dependency graph by including the feature submodules and registering
 * singletons for view models, skin and theme managers, network APIs, a shared HTTP client, the
 * queue, event buses and trackers. Koin creates each single on its first lookup and then reuses
 * it, and each bare get() is resolved by the parameter's type. The unqualified HttpClient below
 * serves SkinStoreApi, while the gallery and authenticated APIs look up clients by name, so Koin
 * throws on first use unless some included module registers those qualifiers.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.remote.SkinStoreApi
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.data.repository.SkinRepositoryImpl
import com.draroren.librarian.domain.admin.AdminViewModel
import com.draroren.librarian.domain.debug.networkTrackerPlugin
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinManagerImpl
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.player2.ThemeManagerImpl
import com.draroren.librarian.domain.player2.ThemeStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.queue.QueueManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.logging.CrashReporter
import com.draroren.librarian.logging.NoOpCrashReporter
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.createHttpEngine

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module

val sharedModule = module {
    // Include all submodules
    includes(
        logModule,      // Logging must be first
        platformModule, databaseModule, troubledBooksModule, networkModule,
        migrationModule, skinModule, domainModule, viewModelModule, metadataModule
    )

    // Both view models are singletons, so every screen that injects them shares one instance and
    // its state.
    single { AdminViewModel(get()) }

    single { SettingsViewModel(get()) }

    single<SkinManager> { SkinManagerImpl(get<SkinStorage>(), get<ZipUtils>()) }

    single<ThemeManager> { ThemeManagerImpl(get<ThemeStorage>()) }

    // Network
    single { SkinStoreApi(get<HttpClient>(), getOrNull<SettingsManager>()) }

    // Repositories
    single<SkinRepository> { SkinRepositoryImpl(get(), get(), get(), get(), get<ZipUtils>()) }

    // This client is registered without a qualifier, so plain get<HttpClient>() returns it, and it
    // is separate from the named "gallery" and "authenticated" clients.
    single {
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                // Response bodies are decoded with the app-wide Json instance, so its settings,
                // such as leniency, apply to every API that uses this client.
                json(get<Json>())
            }
            install(networkTrackerPlugin)
            install(HttpTimeout) {
                // The request limit covers the whole call, so any transfer that runs past 120000
                // ms (2 minutes) is aborted even while data is still arriving. An unreachable host
                // fails after 10 s.
                requestTimeoutMillis = 120000L
                connectTimeoutMillis = 10000L
                socketTimeoutMillis = 120000L
            }
        }
    }

    // Gallery API
    single { GalleryApi(get<HttpClient>(named("gallery")), get<SettingsManager>(), getOrNull<CrashReporter>() ?: NoOpCrashReporter) }

    // API
    // Uses the authenticated client.
    single { BookApi(get<HttpClient>(named("authenticated")), get<DeviceIdProvider>()) }
    single { MessageApi(get<HttpClient>(named("authenticated"))) }

    // Queue
    single { QueueManager(get(), get(), get(), get()) }

    // shared domain managers
    single { FavoritesEventBus() }

    // BadgeEventBus receives the current settings and a method reference bound to this
    // SettingsManager, so it can persist notification timestamps through that same instance.
    single {
        val settingsManager = get<SettingsManager>()
        val repository = get<com.draroren.librarian.domain.badges.BadgeRepository>()
        BadgeEventBus(
            repository,
            get(),
            settingsManager.settings,
            settingsManager::updateBadgeNotificationTimestamps
        )
    }

    single { ActionTracker(get(), get(), get()) }

    // Events JSON manager
    single { EventJsonManager(get(), get(), get(), get()) }
}
