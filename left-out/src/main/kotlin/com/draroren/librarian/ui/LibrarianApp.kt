/*
 * Builds the app's root Compose tree. It collects settings, finished-book keys, installed skins
 * and installed themes from injected managers, and picks the skin to show through
 * resolveStartupSkin. That skin is loaded inside produceState through resolveSkinLoad, and a
 * remembered built-in fallback skin stays in place until a load settles. The manifest-ready flag
 * and the settled-load flag drive both the splash stage strings and the single onReady signal.
 * Theme colors, widget swatches and the title and app fonts are derived from the current skin and
 * settings, then handed to LibrarianTheme. Its content, LibrarianAppContent, creates view models
 * wired to one shared SyncContent and composes AppNavigation only after the skin is ready.
 */
package com.draroren.librarian.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import coil3.ImageLoader
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.ui.screens.player.rememberSkinFontFamily
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Wait before pending listening stats trigger authentication; the stats are checked again after
 * the wait, so stats that clear in the meantime cause no authentication.
 */
private const val STATISTICS_PRELOAD_DELAY_MS = 3_000L

/**
 * Root composable of the app shell. Reads settings, skins and themes, works out which skin to
 * show at startup, loads the active skin and its fonts, reports splash stages, and then hands
 * the theme and content to the theme wrapper.
 */
@Composable
fun LibrarianApp(
    onReady: () -> Unit = {},
    onSplashStartupStage: (String) -> Unit = {},
) {
    val settingsManager = koinInject<SettingsManager>()
    val bookRepository = koinInject<BookRepository>()
    // Observe once.
    val finishedBooks by remember(bookRepository) {
        // Keying remember on the repository keeps the same flow object across recompositions, so
        // collectAsState keeps one collection running; until the first emission the UI sees an
        // empty FinishedBookKeys.
        bookRepository.observeFinishedBookKeys()
    }.collectAsState(initial = FinishedBookKeys())
    val settings by settingsManager.settings.collectAsState()
    val builtInSkinManifestReady by BuiltInSkins.manifestReady.collectAsState()
    val skinManager = koinInject<SkinManager>()
    val skinStorage = koinInject<SkinStorage>()
    val themeManager = koinInject<ThemeManager>()
    val zipUtils = koinInject<ZipUtils>()
    val installedSkins by skinManager.installedSkins.collectAsState(initial = emptyList())
    val installedThemes by themeManager.installedThemes.collectAsState(initial = emptyList())
    // Preview values are read straight from SkinBrowserPreview; when they are non-null they
    // override the saved selection in skin resolution and in theme colors below.
    val previewedSkinId = SkinBrowserPreview.skinId
    val previewedThemeSelection = SkinBrowserPreview.themeSelection

    val installedSkinsLoaded by skinManager.installedSkinsLoaded.collectAsState()
    val manifestReady = builtInSkinManifestReady
    val settingsSkinId = settings.player2SkinId
    val builtInDefaultId = BuiltInSkins.defaultSkinId()
    // Set of installed skin ids, so resolveStartupSkin can test membership without scanning the
    // list.
    val installedIds = installedSkins.mapTo(HashSet()) { it.id }
    // The result carries both the skin id to show and any saved id found stale; the normalize
    // lambda throws IllegalArgumentException if it is ever handed null, because of requireNotNull.
    val startupSkin = resolveStartupSkin(
        manifestReady = manifestReady,
        previewedSkinId = previewedSkinId,
        selectedSkinId = settingsSkinId,
        builtInDefaultId = builtInDefaultId,
        normalize = { normalizeSkinId(requireNotNull(it)) },
        installedIds = installedIds,
        installedSkinsLoaded = installedSkinsLoaded,
    )
    val activeSkinId = startupSkin.skinId
    val staleMissingSkinId = startupSkin.staleSelectionId
    // Keyed on the stale id, so this runs once for each distinct stale value; a null key makes it
    // return at once, and a non-null one clears the saved skin id in settings.
    LaunchedEffect(staleMissingSkinId) {
        val missingId = startupSkin.staleSelectionId ?: return@LaunchedEffect
        Napier.w(
            "Saved skin $missingId is not installed; using the default",
            tag = "LibrarianApp",
        )
        settingsManager.updatePlayer2SkinId(null)
    }
    // A null key means the selection is not treated as built-in, and the producer below then skips
    // the built-in load entirely.
    val activeBuiltInSkinKey = BuiltInSkins.builtInKeyFromSkinId(activeSkinId)
    // Keep composition non-null while a saved custom selection waits for the installed-skin index.
    val fallbackSkin = remember {
        // Remembered with no keys, so the same placeholder instance survives every recomposition;
        // it has no install path and an installedAt of zero.
        InstalledSkin(
            id = "builtin-fallback",
            manifest = BuiltInSkins.fallbackManifest,
            installPath = "",
            installedAt = 0L,
            isLocalImport = false,
            isBuiltIn = true,
        )
    }
    // Only ever set to true, by the producer, once a load resolves either way; after the first
    // settle, later reloads no longer hold back readiness.
    var selectedSkinLoadSettled by remember { mutableStateOf(false) }
    // The producer restarts whenever any key changes; value is written only on Loaded, so Pending
    // and Unavailable keep the previous skin, which is the fallback at startup.
    val currentActiveSkin by produceState(
        initialValue = fallbackSkin,
        activeSkinId,
        installedSkins,
        manifestReady,
        installedSkinsLoaded,
    ) {
        val selectedId = activeSkinId
        val builtInSkin = if (activeBuiltInSkinKey != null) {
            // Failures are logged and turned into null, so a broken built-in skin reaches
            // resolveSkinLoad as a missing skin instead of ending the producer.
            runCatching { BuiltInSkins.getSingleBuiltInSkin(activeBuiltInSkinKey, skinStorage, zipUtils) }
                .onFailure {
                    Napier.w(
                        "Built-in skin $activeBuiltInSkinKey failed to load",
                        it,
                        tag = "LibrarianApp",
                    )
                }
                .getOrNull()
        } else {
            null
        }
        when (val resolution = resolveSkinLoad(
            selectedId = selectedId,
            isBuiltInSelection = activeBuiltInSkinKey != null,
            builtInSkin = builtInSkin,
            installedSkins = installedSkins,
            installedSkinsLoaded = installedSkinsLoaded,
        )) {
            // Leaves both the skin and the flag unchanged; a later change to a key, such as
            // installedSkinsLoaded, restarts the producer and tries again.
            SkinLoadOutcome.Pending -> Unit
            is SkinLoadOutcome.Loaded -> {
                value = resolution.skin
                selectedSkinLoadSettled = true
            }
            // Unavailable still settles the load, so startup is not blocked; the UI continues with
            // whatever skin value already holds.
            SkinLoadOutcome.Unavailable -> {
                Napier.w(
                    "Skin $selectedId is unavailable; using the built-in fallback",
                    tag = "LibrarianApp",
                )
                selectedSkinLoadSettled = true
            }
        }
    }
    val currentSkin = currentActiveSkin
    // The UI is ready only when the built-in manifest index is ready and the selected skin's load
    // has settled.
    val skinReadyForUi = manifestReady && selectedSkinLoadSettled
    // Stages are checked in order: manifest, then a selected id, then the load. For example, with
    // the manifest ready, activeSkinId "x" and the load unsettled, the stage is
    // "selected_skin_load:x".
    val localSplashStartupStage = when {
        !manifestReady -> "built_in_skin_manifest_index"
        activeSkinId == null -> "selected_skin_id"
        !selectedSkinLoadSettled -> {
            "selected_skin_load:$activeSkinId"
        }
        else -> "ready_to_render:$activeSkinId"
    }
    // Keyed on the stage string, so the callback fires once for each distinct stage and not on
    // every recomposition.
    LaunchedEffect(localSplashStartupStage) {
        onSplashStartupStage(localSplashStartupStage)
    }
    // Keyed on the flag, so onReady runs when readiness turns true and not on later
    // recompositions.
    LaunchedEffect(skinReadyForUi) {
        if (skinReadyForUi) {
            onReady()
        }
    }

    val currentSettings = settings
    // SYSTEM follows the platform's dark-mode setting as read during composition.
    val darkTheme = when (currentSettings.themePreference) {
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
    }

    val installedThemeList = installedThemes
    // Colors are recomputed only when one of these keys changes; a null result means no skin theme
    // colors are applied.
    val activeThemeColors = remember(
        currentSettings.colorPalette,
        currentSkin,
        installedThemes,
        darkTheme,
        previewedSkinId,
        previewedThemeSelection,
    ) {
        // No skin theme colors while a custom palette is in use outside a skin preview.
        if (previewedSkinId == null && currentSettings.colorPalette == ColorPalette.CUSTOM) {
            null
        } else {
            // Palette choice: an explicit preview palette wins; otherwise the saved palette is
            // used when no skin is previewed, and SKIN_DEFAULTS while one is. For example,
            // previewing a skin with no palette selection gives SKIN_DEFAULTS.
            BuiltInThemes.resolveEffectiveTheme(
                paletteId = previewedThemeSelection?.palette
                    ?: if (previewedSkinId == null) currentSettings.colorPalette else ColorPalette.SKIN_DEFAULTS,
                skinManifest = currentSkin.manifest,
                isDarkTheme = darkTheme,
                installedThemes = if (previewedSkinId == null) {
                    installedThemeList
                } else {
                    // While previewing, the copies mark only the previewed activeThemeId as
                    // selected; the data-class copies leave the collected list unchanged.
                    installedThemeList.map { theme ->
                        theme.copy(
                            isSelected = theme.id == previewedThemeSelection?.activeThemeId,
                        )
                    }
                },
            ).colors
        }
    }
    // Rebuild widget swatches whenever any input that changes the Material scheme changes.
    val widgetColorVariants = remember(
        currentSettings.colorPalette,
        currentSettings.customColorPalettes,
        currentSettings.activeCustomPaletteId,
        currentSkin,
        installedThemes,
    ) {
        // darkTheme is not a key because both variants are built: index 0 holds the light
        // primary/onPrimary hex pair, and index 1 holds the dark pair.
        listOf(false, true).map { variantDark ->
            val skinColors = if (currentSettings.colorPalette == ColorPalette.CUSTOM) {
                null
            } else {
                BuiltInThemes.resolveEffectiveTheme(
                    paletteId = currentSettings.colorPalette,
                    skinManifest = currentSkin.manifest,
                    isDarkTheme = variantDark,
                    installedThemes = installedThemeList,
                ).colors
            }
            val variantCustomPalette = currentSettings.customColorPalettes
                .firstOrNull { it.id == currentSettings.activeCustomPaletteId }
            val variantScheme = com.draroren.librarian.ui.theme.getColorScheme(
                paletteId = com.draroren.librarian.ui.theme.ColorPalette.valueOf(currentSettings.colorPalette.name),
                isDarkTheme = variantDark,
                customColorPalette = variantCustomPalette,
                skinColors = skinColors,
            )
            variantScheme.primary.toWidgetHex() to
                variantScheme.onPrimary.toWidgetHex()
        }
    }

    // Resolve skin-specific title font family if the skin defines a title element
    val portraitTitleElement = currentSkin.manifest.layout.portrait.firstOrNull { element ->
        element.id == "title" ||
            element.id == "book-title" ||
            element.id == "drive-book-title" ||
            element.dataBinding == "book.title"
    }
    // Uses the same matching rules as the portrait layout; the portrait element's font takes
    // precedence when both define one.
    val landscapeTitleElement = currentSkin.manifest.layout.landscape.firstOrNull { element ->
        element.id == "title" ||
            element.id == "book-title" ||
            element.id == "drive-book-title" ||
            element.dataBinding == "book.title"
    }
    val skinTitleFontFamilyName = portraitTitleElement?.fontFamily
        ?: landscapeTitleElement?.fontFamily

    // Priority: title override, skin title element font, app override, then skin typography. For
    // example, with no title override and a title element font of "Serif", "Serif" wins even when
    // an app override is set.
    val titleElementFontFamily = currentSettings.titleFontOverride
        ?: skinTitleFontFamilyName
        ?: currentSettings.appFontOverride
        ?: currentSkin.manifest.appTypography?.fontFamily

    val skinTitleFont = rememberSkinFontFamily(
        titleElementFontFamily,
        currentSkin.manifest.fonts,
        currentSkin.installPath,
        koinInject<HttpClient>(),
        skinManager,
        skinStorage,
        zipUtils,
    )

    // Load the app-wide font family from the settings override or the skin typography
    val appFontFamilyName = currentSettings.appFontOverride
        ?: currentSkin.manifest.appTypography?.fontFamily
    val skinAppFont = rememberSkinFontFamily(
        appFontFamilyName,
        currentSkin.manifest.fonts,
        currentSkin.installPath,
        koinInject<HttpClient>(),
        skinManager,
        skinStorage,
        zipUtils,
    )

    // The app font is passed only when a family name exists, so otherwise the theme keeps its
    // default font; the skin's font size scale is still passed through.
    LibrarianTheme(
        darkTheme = darkTheme,
        settings = currentSettings,
        activeThemeColors = activeThemeColors,
        skinAppFont = skinAppFont.takeIf { appFontFamilyName != null },
        skinAppFontSizeScale = currentSkin.manifest.appTypography?.fontSizeScale,
    ) {
        LibrarianAppContent(
            skinReady = skinReadyForUi,
            widgetColorVariants = widgetColorVariants,
            previewedSkinId = previewedSkinId,
            previewedThemeSelection = previewedThemeSelection,
            settingsManager = settingsManager,
            skinTitleFont = skinTitleFont,
            currentActiveSkin = currentActiveSkin,
            finishedBooks = finishedBooks,
            settings = currentSettings,
        )
    }
}

/**
 * Builds the view models that navigation shares, ties their cleanup to this composition, and
 * composes AppNavigation only while skinReady is true.
 */
@Composable
private fun LibrarianAppContent(
    skinReady: Boolean,
    widgetColorVariants: List<Pair<String?, String?>>,
    previewedSkinId: String?,
    previewedThemeSelection: SkinBrowserPreview.ThemeSelection?,
    settingsManager: SettingsManager,
    skinTitleFont: FontFamily?,
    currentActiveSkin: InstalledSkin,
    finishedBooks: FinishedBookKeys,
    settings: AppSettings?,
) {
    // Settings writes launched from the navigation callbacks run in this scope and are cancelled
    // if this composable leaves composition.
    val scope = rememberCoroutineScope()
    // Extract sync-related callbacks so they can be threaded through AppNavigation
    val syncContent = remember { SyncContent() }
    // These two come from Koin's view-model scope, while the three below are built with remember,
    // so their lifetime follows this composition and ends in the DisposableEffects.
    val addBookViewModel = koinViewModel<com.draroren.librarian.ui.screens.addbook.AddBookViewModel>()
    val storageManagementViewModel =
        koinViewModel<com.draroren.librarian.ui.screens.settings.StorageManagementViewModel>()
    // The handler maps pending stats to "non-empty", reacts only to changes, and collectLatest
    // cancels a running delay if the state flips again. For example, stats become non-empty, 3000
    // ms pass, they are still non-empty, and authentication is ensured.
    val statisticsViewModel = remember(syncContent) {
        StatisticsViewModel(
            player = null,
            pendingStatsHandler = { component ->
                component.pendingStats
                    .map { it.isNotEmpty() }
                    .distinctUntilChanged()
                    .collectLatest { hasPendingStats ->
                        if (hasPendingStats) {
                            // Wait a moment after startup before authenticating for pending stats.
                            delay(STATISTICS_PRELOAD_DELAY_MS)
                            if (component.pendingStats.value.isNotEmpty()) {
                                syncContent.ensureAuthenticated()
                            }
                        }
                    }
            },
        )
    }
    // Each of these view models gets method references on the same SyncContent, and that object is
    // remembered without keys, so all of them act on one shared sync state.
    val libraryViewModel = remember(syncContent) {
        LibraryViewModel(checkRemoteChapters = syncContent::checkRemoteChapters)
    }
    val authenticationViewModel = remember(syncContent) {
        AuthenticationViewModel(
            applyVerification = syncContent::applyVerification,
            mergeRemoteProgress = syncContent::mergeRemoteProgress,
            setProgressAutoSync = syncContent::setProgressAutoSync,
            clearProgressActivity = syncContent::clearProgressActivity,
            isProgressAutoSyncActive = syncContent::isProgressAutoSyncActive,
            syncProgressToRemote = syncContent::syncProgressToRemote,
        )
    }

    // Keyed on the instance: if a new view model replaced this one, the old instance would be
    // cleared first, and leaving composition clears the current one.
    DisposableEffect(statisticsViewModel) {
        onDispose {
            statisticsViewModel.onClear()
        }
    }
    DisposableEffect(libraryViewModel) {
        onDispose {
            libraryViewModel.onClear()
        }
    }
    DisposableEffect(authenticationViewModel) {
        onDispose {
            authenticationViewModel.onClear()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Dependencies are injected even before the skin is ready, and only navigation waits on
        // skinReady.
        val imageLoader = koinInject<ImageLoader>()
        val storage = koinInject<Storage>()
        val progressRepository = koinInject<ProgressRepository>()
        val database = koinInject<AppDatabase>()
        val httpClient = koinInject<HttpClient>()
        val client = koinInject<ListeningStatsClient>()
        val playbackCoordinator = koinInject<PlaybackCoordinator>()
        val bookContentRepository = koinInject<BookContentRepository>()

        // Navigation is composed only once the skin is ready.
        if (skinReady) {
            AppNavigation(
                imageLoader = imageLoader,
                activeSkin = currentActiveSkin,
                widgetColorVariants = widgetColorVariants,
                settings = settings,
                storage = storage,
                progressRepository = progressRepository,
                database = database,
                httpClient = httpClient,
                listeningStatsClient = client,
                playbackCoordinator = playbackCoordinator,
                authenticationViewModel = authenticationViewModel,
                libraryViewModel = libraryViewModel,
                addBookViewModel = addBookViewModel,
                statisticsViewModel = statisticsViewModel,
                storageManagementViewModel = storageManagementViewModel,
                finishedBooks = finishedBooks,
                bookContentRepository = bookContentRepository,
                syncContent = syncContent,
                previewedSkinId = previewedSkinId,
                previewedThemeSelection = previewedThemeSelection,
                pendingBrowserDatabaseCleanup = syncContent.pendingBrowserDatabaseCleanup,
                onBrowserDatabaseCleanupConsumed = {
                    syncContent.pendingBrowserDatabaseCleanup = false
                },
                onBrowserDatabaseReadyChanged = {
                    settingsManager.updateBrowserDatabaseReady(it)
                },
                onBrowserDatabaseMigrationFailed = { error ->
                    if (error is CancellationException) return@AppNavigation
                    scope.launch {
                        settingsManager.setBrowserDatabaseMigrationAttempted()
                    }
                },
                onAudiobookshelfConnected = { baseUrl, username, passwordKey ->
                    scope.launch {
                        settingsManager.setAudiobookshelfConfigured(baseUrl, username, passwordKey)
                    }
                },
                onAudiobookshelfDisconnected = {
                    scope.launch {
                        settingsManager.clearAudiobookshelfConfiguration()
                    }
                },
                skinTitleFont = skinTitleFont,
            )
        }
    }
}
