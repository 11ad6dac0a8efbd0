/*
 * Declares the Koin bindings that put the desktop implementations behind the shared interfaces,
 * plus one HttpClient set up for JSON REST calls. platformModule is the entry point: it defines
 * the PDF and ebook renderers and pulls in desktopModule and desktopRepositoryModule, while
 * desktopEventSyncModule stands apart so it can be loaded in its own position. Most definitions
 * are singles whose collaborators come from get(), so each dependency is resolved by type from
 * whatever modules are loaded together. A missing binding only fails when the dependent single is
 * first requested. The EventSyncManager definition hands over a factory that builds sync providers
 * from live settings and connected backends each time it runs.
 */
package com.draroren.librarian.di

import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.audio.CastManager
import com.draroren.librarian.audio.DesktopAudioPlayer
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.auth.DesktopGoogleAuthClient
import com.draroren.librarian.domain.auth.GoogleAuthClient
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.local.LocalLibraryBrowser
import com.draroren.librarian.domain.local.LocalScanner
import com.draroren.librarian.domain.metadata.LibrarianMetadataRepository
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.service.NotificationService
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.DropboxSyncProvider
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.sync.GoogleDriveSyncProvider
import com.draroren.librarian.domain.sync.LocalFolderSyncProvider
import com.draroren.librarian.domain.sync.PositionSyncManager
import com.draroren.librarian.domain.sync.SyncProvider
import com.draroren.librarian.download.DesktopDownloadManager
import com.draroren.librarian.fileviewer.DesktopEbookRenderer
import com.draroren.librarian.fileviewer.DesktopPdfRenderer
import com.draroren.librarian.fileviewer.EbookRenderer
import com.draroren.librarian.fileviewer.PdfRenderer
import com.draroren.librarian.local.DesktopLocalLibraryBrowser
import com.draroren.librarian.local.DesktopLocalScanner
import com.draroren.librarian.metadata.DesktopAudioExtractor
import com.draroren.librarian.metadata.DesktopLibrarianMetadataRepository
import com.draroren.librarian.metadata.DesktopMetadataExtractor
import com.draroren.librarian.ui.filepicker.DesktopFilePicker
import com.draroren.librarian.ui.filepicker.FilePicker
import com.draroren.librarian.ui.util.DesktopNotificationService
import com.draroren.librarian.util.Config
import com.draroren.librarian.util.DesktopConfig
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.player.DesktopPlayerStateManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val desktopModule: Module = module {

    // Ktor HttpClient for REST API calls
    single {
        // CIO is Ktor's coroutine-based engine. This is the unqualified HttpClient binding: the
        // event sync providers below take it, while the download manager asks for a client under a
        // named qualifier instead.
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(Json {
                    // Lets responses carrying fields the target classes do not declare still
                    // decode instead of throwing; prettyPrint only changes how bodies this client
                    // serializes are laid out.
                    ignoreUnknownKeys = true
                    prettyPrint = true
                })
            }
            install(Logging) {
                logger = Logger.SIMPLE
                level = LogLevel.INFO
            }
            install(HttpTimeout) {
                // A whole request may take 30 s, opening the connection 10 s, and the socket may
                // sit idle 30 s between packets; going past any of them fails the call with a
                // timeout exception.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 30_000
            }
            defaultRequest {
                // Applied to every request built through this client.
                header("User-Agent", "Librarian-Desktop/1.0")
            }
        }
    }

    // Player state management
    single<PlayerStateManager> { DesktopPlayerStateManager() }

    // Audio player
    single<AudioPlayer> {
        // Named arguments are resolved by type when the player is first requested, so the book
        // repository, settings manager and EventSyncManager must be bound in a module loaded
        // alongside this one.
        DesktopAudioPlayer(
            bookRepository = get(),
            playerStateManager = get(),
            settingsManager = get(),
            eventSyncManager = get()
        )
    }

    // Local scanner for file system scanning
    single<LocalScanner> { DesktopLocalScanner() }

    // Local Library Browser for browsing local files
    single<LocalLibraryBrowser> {
        DesktopLocalLibraryBrowser(
            settingsManager = get(),
            fileSystemOperations = get()
        )
    }

    // Shared metadata extractor
    single<com.draroren.librarian.domain.metadata.SharedMetadataExtractor> {
        // Bound under its own concrete type, so callers ask for SharedMetadataExtractor directly.
        com.draroren.librarian.domain.metadata.SharedMetadataExtractor()
    }

    // Platform-specific metadata extractor
    single<PlatformMetadataExtractor> {
        DesktopMetadataExtractor()
    }

    // Audio extractor
    single<com.draroren.librarian.domain.metadata.PlatformAudioExtractor> {
        DesktopAudioExtractor()
    }

    // Librarian metadata repository
    single<LibrarianMetadataRepository> {
        DesktopLibrarianMetadataRepository(get())
    }

    // Download manager for downloading books to local storage
    single<DownloadManager> {
        DesktopDownloadManager(
            settingsManager = get(),
            bookRepository = get(),
            remoteBookRepository = get(),
            httpClient = get(named("authenticatedTransfer")),
            fileSystemOperations = get(),
            eventSyncManager = getOrNull(),
            downloadManifestResolver = get()
        )
    }

    // File picker for selecting files
    singleOf(::DesktopFilePicker) bind FilePicker::class

    // Analytics Service
    single { AnalyticsService() }

    // Cast manager
    single { CastManager() }

    // Google Auth Client for desktop
    single<GoogleAuthClient> {
        DesktopGoogleAuthClient(
            tokenManager = get()
        )
    }

    single<Config> { DesktopConfig() }

    // Desktop notification service
    single<NotificationService> { DesktopNotificationService() }
}

/**
 * EventSyncManager is created in a separate module, loaded after sharedModule (see appModule), so
 * that its provider lambda replaces any other binding.
 */
internal val desktopEventSyncModule: Module = module {
    // Declared without a type argument, so it is bound as EventSyncManager itself; the
    // SyncStatusProvider view is added separately below.
    single {
        // Resolved once when the single is created and captured by the factory lambda, so every
        // factory call reuses these instances.
        val settingsManager = get<SettingsManager>()
        val deviceIdProvider = get<DeviceIdProvider>()
        val fileOperations = get<PlatformFileOperations>()
        val httpClient = get<HttpClient>()
        EventSyncManager(
            eventRepository = get(),
            eventJsonManager = get(),
            bookApi = get(),
            deviceIdProvider = deviceIdProvider,
            settingsManager = settingsManager,
            networkStatusManager = get(),
            bookRepository = get(),
            badgeEventBus = get(),
            badgeV2Service = get(),
            lightweightProviderFactory = {
                val settings = settingsManager.settings.value

                val googleDriveBackend = get<BackendManager>().connectedBackends.value
                    .filterIsInstance<GoogleDriveBackend>().firstOrNull {
                        // Only the first Google Drive backend with a non-blank accountEmail is
                        // used, or, with Drive sync switched on, the account linked in the Drive
                        // sync section. Any further connected Drive backends are ignored.
                        it.accountEmail.isNotBlank() || (settings.driveSyncEnabled && settings.driveAccountEmail.isNotBlank())
                    }
                val dropboxBackend = get<BackendManager>().connectedBackends.value
                    .filterIsInstance<DropboxBackend>()
                    .firstOrNull()?.takeIf {
                        // Only the first connected Dropbox backend is examined; if its token is
                        // blank, no Dropbox provider is added, even when a later Dropbox backend
                        // has a token.
                        it.accessToken.isNotBlank()
                    }

                buildList<SyncProvider> {
                    // Settings and backends are read each time the factory runs, so the list
                    // follows the current state. Providers go in the order local folder, Drive,
                    // Dropbox. With a blank sync path, no qualifying Drive backend and no usable
                    // Dropbox backend, the list is empty.
                    if (settings.localFolderSyncPath.isNotBlank()) {
                        add(LocalFolderSyncProvider(
                            fileOperations = fileOperations,
                            folderPath = settings.localFolderSyncPath,
                            deviceId = deviceIdProvider.getDeviceId()
                        ))
                    }

                    if (googleDriveBackend != null) {
                        // A backend picked through the Drive sync settings may have a blank
                        // accountEmail of its own; in that case ifBlank falls back to
                        // settings.driveAccountEmail. The token lambda calls
                        // fetchGoogleDriveAccessToken whenever the provider asks for a token,
                        // rather than fixing one value at construction.
                        add(GoogleDriveSyncProvider(
                            httpClient = httpClient,
                            accountEmail = googleDriveBackend.accountEmail.ifBlank { settings.driveAccountEmail },
                            deviceId = deviceIdProvider.getDeviceId(),
                            getAccessToken = { fetchGoogleDriveAccessToken(googleDriveBackend).orEmpty() }
                        ))
                    }
                    if (dropboxBackend != null) {
                        // As with Drive, the token comes from ensureFreshDropboxAccessToken on
                        // every request for one, not once when the provider is built.
                        add(DropboxSyncProvider(
                            httpClient = httpClient,
                            getAccessToken = { ensureFreshDropboxAccessToken(dropboxBackend).orEmpty() },
                            deviceId = deviceIdProvider.getDeviceId()
                        ))
                    }
                }
            },
            backendManager = get(),
            blockRepository = get(),
            bookListRepository = get(),
            pendingContributionsManager = get(),
            communityRepository = getOrNull(),
            messageRepository = getOrNull()
        )
    }
    // Hands back the EventSyncManager singleton under the SyncStatusProvider type, so both lookups
    // share one instance.
    single { get<EventSyncManager>() as SyncStatusProvider }
    // Position and bookmark sync loop; started with the other post-login startup tasks.
    single { PositionSyncManager(get(), get(), get(), get(), getOrNull()) }
}

val platformModule = module {
    // The cast makes PdfRenderer the declared type of this binding, so callers resolve it with
    // get<PdfRenderer>() rather than by the desktop class; the ebook renderer below follows the
    // same pattern.
    single { DesktopPdfRenderer() as PdfRenderer }
    single { DesktopEbookRenderer() as EbookRenderer }

    // desktopEventSyncModule is included by appModule, ahead of sharedModule: Koin loads included
    // modules last-listed first, and its EventSyncManager must be loaded after sharedModule's.
    includes(desktopModule, desktopRepositoryModule)
}
