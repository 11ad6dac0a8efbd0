/*
 * Registers the app's shared singletons in one Koin module: the JSON and HTTP client setup,
 * repositories, remote APIs, view models, and managers for events, downloads and file integrity.
 * Each single is created lazily the first time something resolves it, then reused by every later
 * caller, so the order of declarations does not matter. Dependencies resolve by type and, for HTTP
 * clients, by name ("authenticated", "streaming", "authenticatedTransfer", "gallery"). Within this
 * module, ApiBaseUrl and SkinsBaseUrl are assigned only when the unnamed HttpClient is first
 * built. AuthViewModel links the clients: the authenticated and streaming clients need it, and its
 * AuthRepository is built on the unnamed client.
 */
package com.draroren.librarian.di

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.AuthInterceptor
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.CommunityApi
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.remote.SkinStoreApi
import com.draroren.librarian.data.repository.AdminRepository
import com.draroren.librarian.data.repository.AdminRepositoryImpl
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.AuthRepositoryImpl
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BlockRepositoryImpl
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.BookListRepositoryImpl
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.data.repository.BookRepositoryImpl
import com.draroren.librarian.data.repository.DailyStatsRepositoryImpl
import com.draroren.librarian.data.repository.DatabaseCommunityHistoryStore
import com.draroren.librarian.data.repository.DatabaseCommunityNotificationCursorStore
import com.draroren.librarian.data.repository.EventRepositoryImpl
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.data.repository.NoteRepositoryImpl
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.data.repository.PlayQueueRepositoryImpl
import com.draroren.librarian.data.repository.PlaylistNoteRepository
import com.draroren.librarian.data.repository.PlaylistNoteRepositoryImpl
import com.draroren.librarian.data.repository.SkinRepository
import com.draroren.librarian.data.repository.SkinRepositoryImpl
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.admin.AdminViewModel
import com.draroren.librarian.domain.auth.AppleAuthClient
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.auth.DiscordAuthClient
import com.draroren.librarian.domain.auth.GoogleAuthClient
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.BackendFactory
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfDownloadManifestSource
import com.draroren.librarian.domain.backend.draroren.DraroRenDownloadManifestSource
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxDownloadManifestSource
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveDownloadManifestSource
import com.draroren.librarian.domain.backend.jellyfin.JellyfinDownloadManifestSource
import com.draroren.librarian.domain.backend.plex.PlexDownloadManifestSource
import com.draroren.librarian.domain.community.CommunityHistoryRepository
import com.draroren.librarian.domain.community.CommunityHistoryStore
import com.draroren.librarian.domain.community.CommunityNotificationCursorStore
import com.draroren.librarian.domain.community.CommunityNotificationPresenter
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.debug.NetworkTrackerPlugin
import com.draroren.librarian.domain.debug.NetworkTrackerSkipBody
import com.draroren.librarian.domain.download.DownloadManifestResolver
import com.draroren.librarian.domain.events.EventJsonManager
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.domain.integrity.BookIntegrityReconciler
import com.draroren.librarian.domain.integrity.HttpManifestRepairTransfer
import com.draroren.librarian.domain.integrity.ManifestFingerprintStore
import com.draroren.librarian.domain.integrity.ManifestRepairTransfer
import com.draroren.librarian.domain.integrity.SqlManifestFingerprintStore
import com.draroren.librarian.domain.matching.BookMatchService
import com.draroren.librarian.domain.metadata.GoogleBooksMetadataProvider
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinManagerImpl
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.player2.ThemeManagerImpl
import com.draroren.librarian.domain.player2.ThemeStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.queue.QueueManager
import com.draroren.librarian.domain.repository.DailyStatsRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.MessageRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.logging.CrashReporter
import com.draroren.librarian.logging.NoOpCrashReporter
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.createHttpEngine

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Private factory functions of the shared Koin module that build the repositories,
// the community API, the stores and the auth view model.
private fun createPlaylistNoteRepository(scope: Scope, parameters: ParametersHolder): PlaylistNoteRepository =
    PlaylistNoteRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get())

/**
 * NoteRepositoryImpl reads from both databases, named by explicit type. The untyped get() resolves
 * whatever type the constructor's third parameter declares.
 */
private fun createNoteRepository(scope: Scope, parameters: ParametersHolder): NoteRepository =
    NoteRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get<BookDatabase>(), scope.get())

/**
 * Built once as a singleton, so BookRepository and EventSyncManager both receive this same
 * instance.
 */
private fun createBlockRepository(scope: Scope, parameters: ParametersHolder): BlockRepository =
    BlockRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get())

/**
 * Same three-part shape as the note repository: app database, book database, then one more
 * dependency resolved by parameter type.
 */
private fun createBookListRepository(scope: Scope, parameters: ParametersHolder): BookListRepository =
    BookListRepositoryImpl(scope.get<LibrarianDatabase>(), scope.get<BookDatabase>(), scope.get())

/**
 * Uses the authenticated client. The base URL is passed as a lambda rather than a fixed string, so
 * the API gets ApiBaseUrl's value whenever it calls the lambda, not the value at construction
 * time.
 */
private fun createCommunityApi(scope: Scope, parameters: ParametersHolder): CommunityApi =
    CommunityApi(scope.get<HttpClient>(named("authenticated"))) { ApiBaseUrl.get() }

/**
 * Notification cursors are persisted in LibrarianDatabase.
 */
private fun createCommunityNotificationCursorStore(scope: Scope, parameters: ParametersHolder): CommunityNotificationCursorStore =
    DatabaseCommunityNotificationCursorStore(scope.get<LibrarianDatabase>())

private fun createCommunityRepository(scope: Scope, parameters: ParametersHolder): CommunityRepository {
    // TokenManager is resolved once at creation. Each later hasSession call only asks
    // hasValidToken() and does no new Koin lookup.
    val tokenManager = scope.get<TokenManager>()
    return CommunityRepository(
        api = scope.get<CommunityApi>(),
        cursorStore = scope.get<CommunityNotificationCursorStore>(),
        hasSession = { tokenManager.hasValidToken() },
        // The presenter is optional and resolved from the root scope on each use.
        presenterProvider = {
            scope.getKoin().getOrNull<CommunityNotificationPresenter>()
        },
    )
}

private fun createCommunityHistoryStore(scope: Scope, parameters: ParametersHolder): CommunityHistoryStore =
    DatabaseCommunityHistoryStore(scope.get<LibrarianDatabase>())

/**
 * messagingEnabled looks up MessageRepository with get() on every call. Koin get() throws when no
 * definition exists, and this module registers no MessageRepository.
 */
private fun createCommunityHistoryRepository(scope: Scope, parameters: ParametersHolder): CommunityHistoryRepository {
    // Captured once; the hasSession lambda below checks the token on each call.
    val tokenManager = scope.get<TokenManager>()
    return CommunityHistoryRepository(
        messageApi = scope.get<MessageApi>(),
        communityApi = scope.get<CommunityApi>(),
        store = scope.get<CommunityHistoryStore>(),
        hasSession = { tokenManager.hasValidToken() },
        messagingEnabled = { scope.get<MessageRepository>().currentCapabilities().enabled },
    )
}

/**
 * Events are stored in LibrarianDatabase; EventRepositoryImpl needs nothing else.
 */
private fun createEventRepository(scope: Scope, parameters: ParametersHolder): EventRepository =
    EventRepositoryImpl(scope.get<LibrarianDatabase>())

/**
 * Daily statistics share the same app database as the event repository.
 */
private fun createDailyStatsRepository(scope: Scope, parameters: ParametersHolder): DailyStatsRepository =
    DailyStatsRepositoryImpl(scope.get<LibrarianDatabase>())

/**
 * Google sign-in and the repository are required. Apple and Discord clients use getOrNull, so the
 * view model gets null for any of them with no registration.
 */
private fun createAuthViewModel(scope: Scope, parameters: ParametersHolder): AuthViewModel =
    AuthViewModel(
        googleAuthClient = scope.get<GoogleAuthClient>(),
        authRepository = scope.get<AuthRepository>(),
        tokenManager = scope.get<TokenManager>(),
        appleAuthClient = scope.getOrNull<AppleAuthClient>(),
        discordAuthClient = scope.getOrNull<DiscordAuthClient>(),
    )

// Shared dependency injection module using Koin

val sharedModule = module {

    // Used by PlayQueueRepository only. The HTTP clients serialize with compactJson instead.
    // Unknown keys are ignored, so extra stored fields do not fail decoding. encodeDefaults writes
    // fields even when they hold default values.
    single<Json> {
        Json {
            // Indented multi-line output, so stored queue JSON is larger than compactJson output.
            prettyPrint = true
            // Lenient decoding accepts relaxed JSON, such as unquoted strings, that strict mode
            // rejects.
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    // Unnamed default client, with no AuthInterceptor. AuthRepository, AdminRepository and
    // SkinStoreApi use it.
    single<HttpClient> {
        val settingsManager = get<SettingsManager>()
        val config = get<Config>()
        // Reads a snapshot of settings once. Changing apiUrl later does not update ApiBaseUrl from
        // here, because this single is not rebuilt.
        val currentSettings = settingsManager.settings.value

        val customUrl = currentSettings.apiUrl
        // isBlank treats empty and whitespace-only input alike. An apiUrl of "" or "   " selects
        // config.apiBaseUrl; any other text is used exactly as entered.
        ApiBaseUrl.value = if (customUrl.isBlank()) config.apiBaseUrl else customUrl

        // Skins always come from config here; no user setting overrides it.
        SkinsBaseUrl.value = config.skinsBaseUrl

        // Each client definition calls createHttpEngine, so the clients do not share one engine
        // instance.
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                // Bodies use compactJson, not the pretty Json singleton above.
                json(compactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                // Ktor's INFO level logs the method, URL and response status, without headers or
                // bodies.
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                // Every request defaults to a JSON Content-Type. The gallery client sets no such
                // default.
                header("Content-Type", "application/json")
            }
            install(HttpTimeout) {
                // 30 s for the whole request, 10 s to connect, and 30 s of silence allowed between
                // data packets.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
        }
    }

    // Same setup as the default client, plus AuthInterceptor.
    single<HttpClient>(named("authenticated")) {
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(compactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                header("Content-Type", "application/json")
            }
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
            install(AuthInterceptor) {
                // The interceptor gets the AuthViewModel singleton. Its AuthRepository talks over
                // the unnamed client, so sign-in calls do not pass through this interceptor.
                authViewModel = get<AuthViewModel>()
            }
        }
    }

    // Long-transfer client: authenticated like the one above, but with much looser timeouts.
    single<HttpClient>(named("streaming")) {
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(compactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            defaultRequest {
                header("Content-Type", "application/json")
                // Every request from this client carries the NetworkTrackerSkipBody attribute,
                // which the other clients do not set.
                attributes.put(NetworkTrackerSkipBody, true)
            }
            install(HttpTimeout) {
                // null removes the overall request limit. A large download can run for any length
                // of time, provided it connects within 30 s and no gap between packets exceeds 120
                // s.
                requestTimeoutMillis = null
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 120_000
            }
            install(AuthInterceptor) {
                authViewModel = get<AuthViewModel>()
            }
        }
    }

    // File transfers (downloads, integrity repair) ask for this name: the streaming client,
    // authenticated and with no overall request limit.
    single<HttpClient>(named("authenticatedTransfer")) { get<HttpClient>(named("streaming")) }

    // Takes the authenticated client directly and also through BookApi, which is built on the same
    // client.
    single<BookRepository> {
        BookRepositoryImpl(
            httpClient = get<HttpClient>(named("authenticated")),
            database = get<BookDatabase>(),
            bookApi = get<BookApi>(),
            deviceIdProvider = get<DeviceIdProvider>(),
            blockRepository = get<BlockRepository>()
        )
    }

    // Uses the unnamed client, so its requests carry no interceptor-added auth. A missing
    // SettingsManager is passed as null.
    single<AuthRepository> { AuthRepositoryImpl(get<HttpClient>(), get<TokenManager>(), getOrNull<SettingsManager>()) }

    // Like AuthRepository, built on the unnamed client, with TokenManager passed in directly.
    single<AdminRepository> { AdminRepositoryImpl(get<HttpClient>(), get<TokenManager>()) }

    single<PlayQueueRepository> { PlayQueueRepositoryImpl(get<LibrarianDatabase>(), get<Json>()) }

    // Delegates to the private factories above: this is the Koin Scope and it is the
    // ParametersHolder of the request.
    single<PlaylistNoteRepository> { createPlaylistNoteRepository(this, it) }
    single<NoteRepository> { createNoteRepository(this, it) }
    single<BlockRepository> { createBlockRepository(this, it) }
    single<BookListRepository> { createBookListRepository(this, it) }
    single<CommunityApi> { createCommunityApi(this, it) }
    single<CommunityNotificationCursorStore> { createCommunityNotificationCursorStore(this, it) }
    // Needs the CommunityApi and cursor store declared just above. Because singles are lazy, they
    // are created on demand when this repository is first resolved.
    single<CommunityRepository> { createCommunityRepository(this, it) }
    single<CommunityHistoryStore> { createCommunityHistoryStore(this, it) }
    single<CommunityHistoryRepository> { createCommunityHistoryRepository(this, it) }
    single<EventRepository> { createEventRepository(this, it) }
    single<DailyStatsRepository> { createDailyStatsRepository(this, it) }
    single<AuthViewModel> { createAuthViewModel(this, it) }

    // A singleton view model, so every caller shares the same AdminViewModel state for the app's
    // lifetime.
    single { AdminViewModel(get()) }

    // Also a singleton, holding one shared state like the admin view model.
    single { SettingsViewModel(get()) }

    // Skin handling combines storage with ZipUtils for archive handling.
    single<SkinManager> { SkinManagerImpl(get<SkinStorage>(), get<ZipUtils>()) }

    // ThemeManagerImpl depends only on ThemeStorage.
    single<ThemeManager> { ThemeManagerImpl(get<ThemeStorage>()) }

    // Network
    single { SkinStoreApi(get<HttpClient>(), getOrNull<SettingsManager>()) }

    // Repositories
    single<SkinRepository> { SkinRepositoryImpl(get(), get(), get(), get(), get<ZipUtils>()) }

    // Skins gallery client: its own server (SkinsBaseUrl) and its own token, so no AuthInterceptor.
    // GalleryApi asks for it by this name.
    single<HttpClient>(named("gallery")) {
        // Sets no defaultRequest, so no Content-Type header is added by default, unlike the other
        // clients.
        HttpClient(createHttpEngine()) {
            install(ContentNegotiation) {
                json(compactJson)
            }
            install(Logging) {
                logger = CompactHttpLogger
                level = LogLevel.INFO
            }
            install(NetworkTrackerPlugin)
            install(HttpTimeout) {
                // Allows up to 120 s for a whole gallery request and 120 s between packets;
                // connecting still has 10 s.
                requestTimeoutMillis = 120_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 120_000
            }
        }
    }

    // Gallery API
    single { GalleryApi(get<HttpClient>(named("gallery")), get<SettingsManager>(), getOrNull<CrashReporter>() ?: NoOpCrashReporter) }

    // API
    // Uses the authenticated client.
    single { BookApi(get<HttpClient>(named("authenticated")), get<DeviceIdProvider>(), getOrNull<SettingsManager>()) }
    // Messaging calls go through the authenticated client.
    single { MessageApi(get<HttpClient>(named("authenticated"))) }

    // Queue
    single { QueueManager(get(), get(), get(), get()) }

    // shared domain managers
    single { FavoritesEventBus() }

    // Passes the live settings holder and a reference to updateBadgeNotificationTimestamps, not a
    // snapshot. The bus can read current settings and write timestamps through SettingsManager
    // without holding the manager itself.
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

    // Its three constructor dependencies resolve by their declared parameter types.
    single { ActionTracker(get(), get(), get()) }

    // Events JSON manager
    single { EventJsonManager(get(), get(), get(), get()) }

    // Both dependencies resolve by the constructor's parameter types.
    single<BookMatchService> { BookMatchService(get(), get()) }

    // Backend & Download System
    single<BackendFactory> { BackendFactory(get(), tokenManager = get()) }
    // BackendManager's five positional dependencies resolve by type; BackendFactory is the
    // singleton declared just above.
    single<BackendManager> { BackendManager(get(), get(), get(), get(), get()) }
    // Registered under its concrete type so the resolver below can request it by that type.
    single<DraroRenDownloadManifestSource> { DraroRenDownloadManifestSource(get()) }
    // The DraroRen source is requested by its concrete type; the other backends get one source
    // each, created once with this singleton, and a BackendType absent from the map has no source
    // here.
    single<DownloadManifestResolver> {
        // Holds the DraroRen source separately from the per-backend map; the second argument
        // resolves by its declared parameter type.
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
    // Fingerprints are kept in SQL storage supplied by a single by-type dependency.
    single<ManifestFingerprintStore> { SqlManifestFingerprintStore(get()) }
    // Through the "authenticatedTransfer" alias, repairs use the streaming client: authenticated,
    // with no overall request timeout.
    single<ManifestRepairTransfer> { HttpManifestRepairTransfer(get(named("authenticatedTransfer")), get()) }
    // The repair transfer is optional; reconciliation still runs without it
    single<BookIntegrityReconciler> { BookIntegrityReconciler(get(), get(), get(), getOrNull()) }
    // Falls back to an empty API key when no Config is registered
    single<GoogleBooksMetadataProvider> {
        // Unlike the unnamed HttpClient, which requires Config through get(), this provider
        // tolerates a missing Config.
        GoogleBooksMetadataProvider(get(), getOrNull<Config>()?.googleBooksApiKey ?: "")
    }

    // Eight positional dependencies resolve by type before the named ones. This module registers
    // CommunityRepository, so getOrNull returns that singleton. It registers no MessageRepository,
    // which stays null unless another module supplies one.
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
