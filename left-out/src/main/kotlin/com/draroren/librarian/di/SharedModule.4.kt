/*
 * Declares the Koin dependency graph shared across platforms: it pulls in the platform module,
 * then registers singletons for networking, settings, the database and its repositories, backend
 * and download handling, manifest integrity, metadata lookup and event sync. Koin creates each
 * single on first request and reuses it afterwards, resolving every get() by the expected
 * parameter type. The order of definitions therefore does not matter, but every type requested
 * with get() must be registered in some loaded module. Two HttpClient singletons coexist, told
 * apart only by the "authenticatedTransfer" qualifier.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.backend.BackendFactory
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.draroren.DraroRenDownloadManifestSource
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfDownloadManifestSource
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxDownloadManifestSource
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveDownloadManifestSource
import com.draroren.librarian.domain.backend.jellyfin.JellyfinDownloadManifestSource
import com.draroren.librarian.domain.backend.plex.PlexDownloadManifestSource
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.integrity.BookIntegrityReconciler
import com.draroren.librarian.domain.integrity.HttpManifestRepairTransfer
import com.draroren.librarian.domain.integrity.ManifestFingerprintStore
import com.draroren.librarian.domain.integrity.ManifestRepairTransfer
import com.draroren.librarian.domain.integrity.SqlManifestFingerprintStore
import com.draroren.librarian.domain.matching.BookMatchService
import com.draroren.librarian.domain.metadata.GoogleBooksMetadataProvider
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Each platform target supplies its own actual Module here, and sharedModule cannot be built
 * without it.
 */
expect val platformModule: Module

val sharedModule = module {
    // Including the platform module means loading sharedModule alone also brings in the platform
    // definitions that the get() calls below may depend on.
    includes(platformModule)

    // This is the only HttpClientEngine definition in this module, so every get() for an engine
    // receives this one instance.
    single<HttpClientEngine> { provideHttpClient() }

    single { NetworkStatusManager() }
    single<NetworkMonitor> { NetworkMonitor() }

    // This builds a second client from the same provider and the same kind of dependencies, but as
    // a separate instance; it is reachable only through get(named("authenticatedTransfer")), as
    // the repair transfer below does.
    single(named("authenticatedTransfer")) { provideSharedClient(get(), get()) }

    // The unqualified HttpClient is what a plain get() of HttpClient returns; the qualified client
    // above does not collide with it.
    single<HttpClient> { provideSharedClient(get(), get()) }

    single<UserPreferences> { provideUserPreferences() }

    single { SettingsManager.getInstance(get()) }

    single { ColorManager() }

    single<BookApi> { provideBookApi(get(), get()) }

    single { GatewayKeyManager(get()) }

    single { DeviceIdProvider(get(), get(), get()) }

    single { PinProvider(get()) }

    single { EventJsonManager() }

    single<AppDatabaseProvider> { provideAppDatabaseProvider() }

    single { provideLibrarianDatabase(get()) }

    single<BookRepository> { SqlBookRepository(get()) }

    // Exposing settingsQueries from the LibrarianDatabase singleton means consumers share the same
    // database instance rather than opening another.
    single { get<LibrarianDatabase>().settingsQueries }

    single { FileMapRepository(get()) }

    single { BackupOperations(get(), get()) }

    single { RestoreOperations(get(), get()) }

    single { DropboxAuthOperations(get()) }
    single { GoogleDriveAuthOperations(get()) }

    single { BadgeEventBus() }
    single { IgnoredMatchingHashEvents() }

    // blockRepository and messageApi are not defined in this block, so they must come from the
    // platform module or another loaded module, or Koin throws when this repository is first
    // requested.
    single<MessageRepository> {
        SqlMessageRepository(
            messageQueries = get<LibrarianDatabase>().messageQueries,
            blockRepository = get(),
            messageApi = get()
        )
    }

    single { MigrationManager() }

    // Protocol Fingerprint Extractors
    // Bound as EventPayloadProvider
    single { com.draroren.librarian.domain.matching.OpenLibraryFingerprintExtractor() } bind com.draroren.librarian.domain.matching.EventPayloadProvider::class
    // Both extractors bind the secondary type EventPayloadProvider, so each is retrievable under
    // its own class and both appear among EventPayloadProvider definitions.
    single { com.draroren.librarian.domain.matching.IsbnDbFingerprintExtractor() } bind com.draroren.librarian.domain.matching.EventPayloadProvider::class

    single<BookMatchService> { BookMatchService(get(), get()) }

    // Backend & Download System
    single<BackendFactory> { BackendFactory(get(), tokenManager = get()) }
    // The five positional get() calls are resolved by the constructor's parameter types, so adding
    // a parameter needs a matching definition somewhere.
    single<BackendManager> { BackendManager(get(), get(), get(), get(), get()) }
    // Registered under its concrete type so the resolver below can request exactly this source.
    single<DraroRenDownloadManifestSource> { DraroRenDownloadManifestSource(get()) }
    // The DraroRen source is requested by its concrete type; the other backends get one source
    // each, created once with this singleton, and a BackendType absent from the map has no source
    // here.
    single<DownloadManifestResolver> {
        DownloadManifestResolver(
            get<DraroRenDownloadManifestSource>(),
            get(),
            mapOf(
                BackendType.GOOGLE_DRIVE to GoogleDriveDownloadManifestSource(),
                BackendType.DROPBOX to DropboxDownloadManifestSource(),
                BackendType.AUDIOBOOKSHELF to AudiobookshelfDownloadManifestSource(),
                BackendType.PLEX to PlexDownloadManifestSource(),
                BackendType.JELLYFIN to JellyfinDownloadManifestSource()
            )
        )
    }
    single<ManifestFingerprintStore> { SqlManifestFingerprintStore(get()) }
    // This uses the qualified client, not the default HttpClient, for repair downloads.
    single<ManifestRepairTransfer> { HttpManifestRepairTransfer(get(named("authenticatedTransfer")), get()) }
    // The repair transfer is optional; reconciliation still runs without it
    single<BookIntegrityReconciler> { BookIntegrityReconciler(get(), get(), get(), getOrNull()) }
    // Falls back to an empty API key when no Config is registered
    single<GoogleBooksMetadataProvider> {
        GoogleBooksMetadataProvider(get(), getOrNull<Config>()?.googleBooksApiKey ?: "")
    }

    // With this module loaded, messageRepository resolves to the definition above, while
    // communityRepository stays null unless another loaded module defines CommunityRepository.
    single<EventSyncManager> {
        EventSyncManager(
            get(), get(), get(), get(), get(), get(), get(), get(),
            backendManager = get(),
            blockRepository = get(),
            bookListRepository = get(),
            pendingContributionsManager = get(),
            communityRepository = getOrNull<CommunityRepository>(),
            messageRepository = getOrNull<MessageRepository>()
        )
    }
}
