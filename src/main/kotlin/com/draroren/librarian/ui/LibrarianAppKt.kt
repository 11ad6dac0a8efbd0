/*
 * Builds the app's root Compose shell. It resolves which player skin and color theme apply at
 * startup, loads that skin's fonts, wraps everything in the app theme, and then picks between the
 * first-run screen, a blank loading surface and the signed-in app. LibrarianApp passes state down
 * through LibrarianAppContent, ThemedAppContent and the settings-only LibrarianAppContent to
 * AuthenticatedApp. AuthenticatedApp owns the NavController, the global dialogs, the voice-command
 * wiring, deep-link and badge routing, and the sync lifecycle hooks. Composition locals carry the
 * active skin, the title font, finished books, status-bar icon state, the navigator and the voice
 * controller to the screens below.
 */
package com.draroren.librarian.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import com.draroren.librarian.ui.navigation.Motion
import androidx.compose.foundation.focusable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.BookOnline
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConnectLink
import com.draroren.librarian.domain.backend.BookDeepLinkGate
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.backend.LiteServerBannerController
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.player.PlayerStateManager
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.domain.ui.PortraitNavVisibility
import com.draroren.librarian.ui.components.BadgeNotificationToast
import com.draroren.librarian.ui.components.LiteServerBanner
import com.draroren.librarian.ui.components.LocalFinishedBooks
import com.draroren.librarian.ui.components.LocalSkinTopAppBarFontFamily
import com.draroren.librarian.ui.components.NetworkErrorProvider
import com.draroren.librarian.ui.components.VoiceHelpDialog
import com.draroren.librarian.ui.navigation.BadgeNavigationGate
import com.draroren.librarian.ui.navigation.BottomNavigationBar
import com.draroren.librarian.ui.navigation.CommunityNavigationGate
import com.draroren.librarian.ui.navigation.LocalNavController
import com.draroren.librarian.ui.navigation.LocalNavigator
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.navigation.librarianNavGraph
import com.draroren.librarian.ui.notifications.BadgeNotificationService
import com.draroren.librarian.ui.screens.ftue.FtueScreen
import com.draroren.librarian.ui.screens.player.PlayerUiState
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.screens.player.applyChaosSelections
import com.draroren.librarian.ui.screens.player.rememberSkinFontFamily
import com.draroren.librarian.ui.theme.LibrarianTheme
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import com.draroren.librarian.ui.util.BackHandler
import com.draroren.librarian.ui.util.LocalStatusBarDarkIcons
import com.draroren.librarian.ui.util.SystemUiController
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.rememberExitApp
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.voice.LocalVoiceCommandController
import com.draroren.librarian.ui.voice.TextToSpeaker
import com.draroren.librarian.ui.voice.VoiceCommandController
import com.draroren.librarian.ui.voice.VoiceCommandMapper
import com.draroren.librarian.ui.voice.createListeningTonePlayer
import com.draroren.librarian.ui.voice.createTextToSpeaker
import com.draroren.librarian.ui.voice.createVoiceRecognizer
import com.draroren.librarian.ui.voice.handleGlobalVoiceAction
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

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
    val finishedBooks = remember(bookRepository) {
        // Keyed on the repository, so the same flow object survives recomposition and
        // collectAsState keeps a single collection. It starts from an empty FinishedBookKeys until
        // the first emission.
        bookRepository.observeFinishedBookKeys()
    }.collectAsState(initial = FinishedBookKeys())
    // Collected with no initial value, which only a StateFlow allows. The manager's current
    // settings are therefore in place from the first frame.
    val settings by settingsManager.settings.collectAsState()
    val builtInSkinManifestReady by BuiltInSkins.manifestReady.collectAsState()
    val skinManager = koinInject<SkinManager>()
    val skinStorage = koinInject<SkinStorage>()
    val themeManager = koinInject<ThemeManager>()
    val zipUtils = koinInject<ZipUtils>()
    val installedSkins by skinManager.installedSkins.collectAsState(initial = emptyList())
    val installedThemes by themeManager.installedThemes.collectAsState(initial = emptyList())
    // A non-null preview id goes to resolveStartupSkin. It also switches the palette and
    // installed-theme logic below into preview mode.
    val previewedSkinId = SkinBrowserPreview.skinId
    val previewedThemeSelection = SkinBrowserPreview.themeSelection

    // Passed to both resolvers along with the list. While it is false, an empty installed list
    // does not yet show that a saved custom skin is absent, which is why the fallback skin below
    // exists.
    val installedSkinsLoaded by skinManager.installedSkinsLoaded.collectAsState()
    val manifestReady = builtInSkinManifestReady
    val settingsSkinId = settings.player2SkinId
    val builtInDefaultId = BuiltInSkins.defaultSkinId()
    // The ids are copied into a set so resolveStartupSkin can check membership.
    val installedIds = installedSkins.mapTo(HashSet()) { it.id }
    // Recomputed on every recomposition from plain values. Its skinId picks the skin to load, and
    // a non-null staleSelectionId names a saved skin that is no longer present.
    val startupSkin = resolveStartupSkin(
        builtInManifestReady = manifestReady,
        previewedSkinId = previewedSkinId,
        savedSkinId = settingsSkinId,
        defaultSkinId = builtInDefaultId,
        isBuiltIn = ::isBuiltInSkin,
        installedSkinIds = installedIds,
        installedSkinsLoaded = installedSkinsLoaded,
    )
    val activeSkinId = startupSkin.skinId
    val staleMissingSkinId = startupSkin.staleSelectionId
    // Keyed on the stale id, so the warning and the reset run once per distinct missing id.
    // Writing null leaves settings with no saved skin, which ends the stale state on the next
    // resolution.
    LaunchedEffect(staleMissingSkinId) {
        // Reads the startupSkin captured by the composition that launched this run, which carries
        // the same id as the key.
        val missingId = startupSkin.staleSelectionId ?: return@LaunchedEffect
        Napier.w(
            "Saved skin $missingId is not installed; using the default",
            tag = "LibrarianApp",
        )
        settingsManager.updatePlayer2SkinId(null)
    }
    // Non-null only for built-in skin ids. This key decides below whether to load from the
    // built-in bundle or to look in the installed list.
    val activeBuiltInSkinKey = BuiltInSkins.builtInKeyFromSkinId(activeSkinId)
    // Keep composition non-null while a saved custom selection waits for the installed-skin index.
    val fallbackSkin = remember {
        // The empty install path and zero install time mark a skin that is not on disk.
        // ThemedAppContent recognizes it by its id and publishes null instead of it as the active
        // skin.
        InstalledSkin(
            id = "builtin-fallback",
            manifest = BuiltInSkins.fallbackManifest,
            installPath = "",
            installedAt = 0L,
            isLocalImport = false,
            isBuiltIn = true,
        )
    }
    // Turns true once the selected skin either loads or is reported unavailable. Nothing here sets
    // it back to false, so it marks the first settled load.
    var selectedSkinLoadSettled by remember { mutableStateOf(false) }
    // produceState reruns its block, cancelling the previous run, whenever the active id,
    // installed list, manifest readiness or load flag changes. Its value starts as the fallback
    // and changes only on a Loaded outcome.
    val currentActiveSkinState = produceState(
        initialValue = fallbackSkin,
        activeSkinId,
        installedSkins,
        manifestReady,
        installedSkinsLoaded,
    ) {
        val selectedId = activeSkinId
        // Built-in skins load through BuiltInSkins with the storage and zip helpers. A thrown
        // error is logged and turned into null, and resolveSkinLoad then receives that null as the
        // built-in result.
        val builtInSkin = if (activeBuiltInSkinKey != null) {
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
        // resolveSkinLoad weighs the built-in result against the installed list and load flag, and
        // returns one of the three outcomes handled below.
        when (val resolution = resolveSkinLoad(
            activeSkinId = selectedId,
            isBuiltIn = activeBuiltInSkinKey != null,
            builtInSkin = builtInSkin,
            installedSkins = installedSkins,
            installedSkinsLoaded = installedSkinsLoaded,
        )) {
            // Pending leaves both the shown skin and the settled flag untouched. The splash keeps
            // waiting until a later key change reruns this block.
            SkinLoadOutcome.Pending -> Unit
            is SkinLoadOutcome.Loaded -> {
                value = resolution.skin
                selectedSkinLoadSettled = true
            }
            // Unavailable still settles the load so startup can finish. The shown skin stays
            // whatever was last produced, which on a first run is the fallback.
            SkinLoadOutcome.Unavailable -> {
                Napier.w(
                    "Skin $selectedId is unavailable; using the built-in fallback",
                    tag = "LibrarianApp",
                )
                selectedSkinLoadSettled = true
            }
        }
    }
    // A delegated read, so each use of currentSkin below subscribes this composable to the
    // produced state.
    val currentSkin by currentActiveSkinState
    // The UI counts as ready only when the built-in manifest index is known and the selected skin
    // has settled.
    val skinReadyForUi = manifestReady && selectedSkinLoadSettled
    // The cases are checked in order. Example: with the manifest ready, id "abc" and the load not
    // settled, this gives "selected_skin_load:abc"; once settled it gives "ready_to_render:abc".
    val localSplashStartupStage = when {
        !manifestReady -> "built_in_skin_manifest_index"
        activeSkinId == null -> "selected_skin_id"
        !selectedSkinLoadSettled -> {
            "selected_skin_load:$activeSkinId"
        }
        else -> "ready_to_render:$activeSkinId"
    }
    // Keyed on the stage string, so the callback fires once per stage change rather than on every
    // recomposition.
    LaunchedEffect(localSplashStartupStage) {
        onSplashStartupStage(localSplashStartupStage)
    }
    // Calls onReady each time readiness turns true; a false value does nothing.
    LaunchedEffect(skinReadyForUi) {
        if (skinReadyForUi) {
            onReady()
        }
    }

    val currentSettings = settings
    // SYSTEM defers to the platform's dark setting. It is read during composition, so a system
    // switch recomposes the theme.
    val darkTheme = when (currentSettings.themePreference) {
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
    }

    val installedThemeList = installedThemes
    // Recomputed when the palette, skin, themes, darkness or either preview value changes. A null
    // result gives LibrarianTheme no skin theme colors.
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
            // During a preview, the previewed palette wins, and SKIN_DEFAULTS is used when the
            // preview has no theme selection. Outside a preview, the saved palette is used.
            // Example: previewing a skin with no theme selection resolves SKIN_DEFAULTS against
            // that skin's manifest.
            BuiltInThemes.resolveEffectiveTheme(
                palette = previewedThemeSelection?.palette
                    ?: if (previewedSkinId == null) currentSettings.colorPalette else ColorPalette.SKIN_DEFAULTS,
                skin = currentSkin.manifest,
                isSystemDarkTheme = darkTheme,
                installedThemes = if (previewedSkinId == null) {
                    installedThemeList
                } else {
                    // In a preview, each installed theme is copied with isActive true only for the
                    // previewed theme id, so the saved active theme does not carry into the
                    // preview. With no theme selection, every copy is inactive.
                    installedThemeList.map { theme ->
                        theme.copy(
                            isActive = theme.id == previewedThemeSelection?.activeThemeId,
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
        // Builds two entries: index 0 for light and index 1 for dark, each a pair of primary and
        // onPrimary hex strings. darkTheme is not a key because both variants are always computed.
        listOf(false, true).map { variantDark ->
            val skinColors = if (currentSettings.colorPalette == ColorPalette.CUSTOM) {
                null
            } else {
                BuiltInThemes.resolveEffectiveTheme(
                    palette = currentSettings.colorPalette,
                    skin = currentSkin.manifest,
                    isSystemDarkTheme = variantDark,
                    installedThemes = installedThemeList,
                ).colors
            }
            // The active custom palette is looked up by id. No match yields null, which is passed
            // on as no custom palette.
            val variantCustomPalette = currentSettings.customColorPalettes
                .firstOrNull { it.id == currentSettings.activeCustomPaletteId }
            // The domain palette is mapped to the UI enum by its name. valueOf throws
            // IllegalArgumentException if the UI enum has no constant of that name, so the two
            // enums must keep matching constants.
            val variantScheme = com.draroren.librarian.ui.theme.getColorScheme(
                palette = com.draroren.librarian.ui.theme.ColorPalette.valueOf(currentSettings.colorPalette.name),
                isDark = variantDark,
                customPalette = variantCustomPalette,
                activeThemeColors = skinColors,
            )
            // Example: opaque pure red becomes "#FFFF0000"; a channel of 0.5 gives 127.5, which
            // rounds to 128 and is written "80".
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
    // Searched with the same id and binding rules as the portrait layout. It is only consulted
    // when the portrait title element is missing or has no font family.
    val landscapeTitleElement = currentSkin.manifest.layout.landscape.firstOrNull { element ->
        element.id == "title" ||
            element.id == "book-title" ||
            element.id == "drive-book-title" ||
            element.dataBinding == "book.title"
    }
    val skinTitleFontFamilyName = portraitTitleElement?.fontFamily
        ?: landscapeTitleElement?.fontFamily

    // Precedence runs: title override, then the skin's title element font, then the app override,
    // then the skin's app typography. Example: with no title override, a portrait title using
    // "Serif X" and an app override "Mono", the result is "Serif X".
    val titleElementFontFamily = currentSettings.titleFontOverride
        ?: skinTitleFontFamilyName
        ?: currentSettings.appFontOverride
        ?: currentSkin.manifest.appTypography?.fontFamily

    // Resolves the chosen title family name against this skin's declared fonts and install path,
    // using the injected HTTP client and skin helpers. Its result is handed on even when the name
    // is null.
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
    // The app font only considers the app override and then the skin typography; the title
    // overrides above do not affect it.
    val skinAppFont = rememberSkinFontFamily(
        appFontFamilyName,
        currentSkin.manifest.fonts,
        currentSkin.installPath,
        koinInject<HttpClient>(),
        skinManager,
        skinStorage,
        zipUtils,
    )

    // takeIf drops the loaded app font when no family name was chosen, so LibrarianTheme then
    // receives null. The size scale comes straight from the skin and may be null.
    LibrarianTheme(
        darkTheme = darkTheme,
        settings = currentSettings,
        activeThemeColors = activeThemeColors,
        appFontFamily = skinAppFont.takeIf { appFontFamilyName != null },
        appFontSizeScale = currentSkin.manifest.appTypography?.fontSizeScale,
    ) {
        // Everything below runs inside the theme, so MaterialTheme.colorScheme there already
        // reflects the resolved skin and palette.
        LibrarianAppContent(
            skinReady = skinReadyForUi,
            widgetColorVariants = widgetColorVariants,
            previewedSkinId = previewedSkinId,
            previewedThemeSelection = previewedThemeSelection,
            settingsManager = settingsManager,
            skinTitleFont = skinTitleFont,
            currentActiveSkin = currentActiveSkinState,
            finishedBooks = finishedBooks,
            settings = currentSettings,
        )
    }
}

/**
 * Sets the system bar colors from the live color scheme and publishes the skin, title font,
 * finished books and a writable status-bar icon state to everything below. It then composes the
 * settings-only content.
 */
@Composable
private fun ThemedAppContent(skinTitleFont: FontFamily, currentActiveSkin: State<InstalledSkin>, finishedBooks: State<FinishedBookKeys>, settings: AppSettings) {
    // Dark icons are used when the background is brighter than half luminance. Example: a white
    // background at 1.0 gives dark icons, and a near-black one gives light icons.
    val defaultUseDarkIcons = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // Held in a MutableState and exposed through LocalStatusBarDarkIcons so screens can set the
    // icon shade. The remember has no key, so only the effect below resets it.
    val statusBarDarkIconsState = remember { mutableStateOf(defaultUseDarkIcons) }
    // Keyed on the boolean, so a screen's override stays until the theme's brightness side
    // actually flips.
    LaunchedEffect(defaultUseDarkIcons) {
        // Follow the theme's default whenever the background brightness changes
        statusBarDarkIconsState.value = defaultUseDarkIcons
    }
    // Applied on every recomposition from the current state, so a screen writing the local state
    // takes effect on the next pass.
    SystemUiController.setStatusBarColor(Color.Transparent, statusBarDarkIconsState.value)
    SystemUiController.setWindowBackgroundColor(MaterialTheme.colorScheme.primary)
    // Reading the State value here makes a skin change recompose the provider below.
    val skin = currentActiveSkin.value
    CompositionLocalProvider(
        LocalStatusBarDarkIcons provides statusBarDarkIconsState,
        LocalSkinTopAppBarFontFamily provides skinTitleFont,
        // The built-in fallback skin is not exposed as an active skin
        LocalActiveSkin provides (if (skin.id == "builtin-fallback") null else skin),
        LocalFinishedBooks provides finishedBooks.value,
    ) {
        // The overload that takes only settings chooses between the first-run, loading and
        // signed-in content.
        LibrarianAppContent(settings)
    }
}

/**
 * Pushes theme colors toward the home-screen widget, then wraps the themed content in the
 * network-error provider.
 */
@Composable
private fun LibrarianAppContent(skinReady: Boolean, widgetColorVariants: List<Pair<String, String>>, previewedSkinId: String?, previewedThemeSelection: SkinBrowserPreview.ThemeSelection?, settingsManager: SettingsManager, skinTitleFont: FontFamily, currentActiveSkin: State<InstalledSkin>, finishedBooks: State<FinishedBookKeys>, settings: AppSettings) {
    // Read inside the theme, so these are the live scheme colors, preview included.
    // widgetColorVariants instead holds the saved-settings light and dark pairs.
    val primaryHex = MaterialTheme.colorScheme.primary.toWidgetHex()
    val onPrimaryHex = MaterialTheme.colorScheme.onPrimary.toWidgetHex()
    // Relaunches when readiness, either live color, the variants or the preview state changes.
    // syncWidgetColors receives the readiness flag and preview state itself and decides from them
    // whether to write.
    LaunchedEffect(skinReady, primaryHex, onPrimaryHex, widgetColorVariants, previewedSkinId, previewedThemeSelection) {
        // Hand the current theme colours to the home-screen widget once the skin is ready
        syncWidgetColors(skinReady, previewedSkinId, previewedThemeSelection, settingsManager, primaryHex, onPrimaryHex, widgetColorVariants)
    }
    NetworkErrorProvider {
        ThemedAppContent(skinTitleFont, currentActiveSkin, finishedBooks, settings)
    }
}

/**
 * The recognizer calls this with the heard text. The listening flag drops first, which closes the
 * listening dialog, and a null result stops there without calling onRecognized.
 */
private fun handleRecognizedText(voiceCommandController: VoiceCommandController, text: String?) {
    voiceCommandController.isListening = false
    // No recognized text maps to no action, so a null result ends here.
    voiceCommandController.onRecognized.invoke(text ?: return)
}

/**
 * Maps heard text to a command. Null text, or text with no mapping, does nothing. The trailing
 * lambda lets a help command open the help dialog through the controller.
 */
private fun handleVoiceText(playerViewModel: PlayerViewModel, navController: NavHostController, scope: CoroutineScope, globalTextToSpeaker: TextToSpeaker, settingsManager: SettingsManager, voiceCommandController: VoiceCommandController, text: String?) {
    val action = if (text != null) {
        VoiceCommandMapper.mapToAction(text)
    } else {
        null
    }
    if (action != null) {
        handleGlobalVoiceAction(action, playerViewModel, navController, scope, globalTextToSpeaker, settingsManager) {
            voiceCommandController.requestHelp()
        }
    }
}

/**
 * Registers one observer and removes it when the effect is disposed. The work is launched in the
 * composition's scope, so it is cancelled if AuthenticatedApp leaves composition. An observer
 * added to a lifecycle that is already started receives a catch-up ON_START, so a foreground pull
 * also starts at registration.
 */
private fun DisposableEffectScope.observeLifecycleSync(lifecycle: Lifecycle, scope: CoroutineScope, eventSyncManager: EventSyncManager): DisposableEffectResult {
    // Sync pending events when the app goes to the background and when it comes back
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                scope.launch { flushOnLifecycle(eventSyncManager) }
            }
            Lifecycle.Event.ON_START -> {
                scope.launch { startForegroundPull(eventSyncManager) }
            }
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

@Composable
private fun ConnectLinkRetryButton(scope: CoroutineScope, connectLinkGate: ConnectLinkGate) {
    // The confirm suspends, so it runs in the scope; dismissing is called directly.
    TextButton(onClick = {
        scope.launch { confirmConnectLink(connectLinkGate) }
    }) {
        Text("Retry")
    }
}

/**
 * Makes the same call as the dialog's outside-tap dismissal.
 */
@Composable
private fun ConnectLinkDismissButton(connectLinkGate: ConnectLinkGate) {
    TextButton(onClick = {
        connectLinkGate.clearPendingConnectLink()
    }) {
        Text("Dismiss")
    }
}

// Formats the colour as #AARRGGBB for widget use.
private fun Color.toWidgetHex(): String =
    "#" + listOf(alpha, red, green, blue).joinToString("") { channel ->
        (channel * 255).roundToInt().toString(16).padStart(2, '0').uppercase()
    }

/**
 * These helpers only read or write a State value. A read made during composition subscribes the
 * caller to that state.
 */
private fun pendingConnectLinkOf(state: State<BackendConnectLink?>): BackendConnectLink? = state.value

private fun pendingBookApiIdOf(state: State<Int?>): Int? = state.value

private fun wrongServerEventCountOf(state: State<Int>): Int = state.value

private fun lastShownWrongServerEventOf(state: MutableState<Int>): Int = state.value

private fun setLastShownWrongServerEvent(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun openBadgesRequestedOf(state: State<Boolean>): Boolean = state.value

private fun openRecommendationsRequestedOf(state: State<Boolean>): Boolean = state.value

private fun openMessagesRequestedOf(state: State<Boolean>): Boolean = state.value

private fun showExitConfirmationOf(state: MutableState<Boolean>): Boolean = state.value

private fun setShowExitConfirmation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerUiStateOf(state: State<PlayerUiState>): PlayerUiState = state.value

private fun onIgnoredString(value: String) {
}

/**
 * The predicate handed to resolveStartupSkin: an id counts as built-in when BuiltInSkins can map
 * it to a built-in key.
 */
private fun isBuiltInSkin(value: String): Boolean {
    return BuiltInSkins.builtInKeyFromSkinId(value) != null
}

// Chooses between the first-run screen, a loading placeholder and the authenticated app.
@Composable
private fun LibrarianAppContent(settings: AppSettings) {
    // Both services are keys for the remembered startup block, so the block is rebuilt only if
    // Koin hands back different instances.
    val playerStateManager: PlayerStateManager = koinInject()
    val audioPlayer: com.draroren.librarian.domain.audio.AudioPlayer = koinInject()
    val authViewModel: AuthViewModel = koinInject()
    val authState by authViewModel.state.collectAsState()
    // Starts true, so the placeholder shows until the startup check clears it. The start route
    // defaults to the library, and that check may replace it before the app is shown.
    val isAppInitializingState = remember { mutableStateOf(true) }
    val isAppInitializing by isAppInitializingState
    val startDestinationRouteState = remember { mutableStateOf(Screen.Library.route) }
    val startDestinationRoute by startDestinationRouteState
    val startupEffect = remember(playerStateManager, audioPlayer) {
        startupEffectBlock(playerStateManager, audioPlayer, startDestinationRouteState, isAppInitializingState)
    }
    // With Unit as the key, the startup block runs once for this composition. startupEffect is
    // passed as the block itself, not as a second key.
    LaunchedEffect(Unit, startupEffect)

    // Logged on every recomposition with the inputs of the branch below.
    val hasSeenFtue = settings.hasSeenFtue
    Napier.d(tag = "LibrarianApp", message = "App entry: hasSeenFtue=$hasSeenFtue, wantsToLogin=${authState.wantsToLogin}, wantsToRegister=${authState.wantsToRegister}, initializing=$isAppInitializing")

    // Order matters: the first-run screen wins even while startup is still initializing.
    // AuthenticatedApp composes only after the startup check has settled the start route.
    if (!hasSeenFtue) {
        Napier.d(tag = "LibrarianApp", message = "Showing FTUE screen")
        val onFtueDone = remember { {} }
        FtueScreen(onFtueDone)
    } else if (isAppInitializing) {
        // A bare box filled with the theme background, with no content, shown while startup runs.
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    } else {
        AuthenticatedApp(startDestination = startDestinationRoute)
    }
}

/**
 * The startup block checks the last played book, which writes the start route and the initializing
 * flag.
 */
internal fun startupEffectBlock(playerStateManager: PlayerStateManager, audioPlayer: com.draroren.librarian.domain.audio.AudioPlayer, startDestinationRoute: MutableState<String>, isAppInitializing: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    checkLastPlayedBook(playerStateManager, audioPlayer, startDestinationRoute, isAppInitializing)
}

@Composable
private fun AuthenticatedApp(startDestination: String) {
    // The NavController is remembered here, so the back stack lives as long as AuthenticatedApp
    // stays composed.
    val navController = rememberNavController()
    val landscape = isLandscape()

    val analyticsService: AnalyticsService = koinInject()

    // Log screen views on navigation
    LaunchedEffect(navController) {
        // Each back-stack change logs the route's leading name. Example: "player?bookId=3" gives
        // "player", and "details/42" gives "details". Entries without a route are skipped.
        navController.currentBackStackEntryFlow.collect { entry ->
            entry.destination.route?.let { route ->
                val screenName = route.substringBefore("/").substringBefore("?")
                analyticsService.logScreenView(screenName)
            }
        }
    }

    // Badge notification service
    val badgeNotificationService: BadgeNotificationService = koinInject()
    val badgeEventBus: BadgeEventBus = koinInject()
    // Holds the badge toast currently shown, where null hides it. The collector below writes it
    // and the toast clears it.
    val currentBadgeAwardState = remember { mutableStateOf<Badge?>(null) }

    // Observe app settings for navigation and general UI
    val settingsManager: SettingsManager = koinInject()
    // Unlike the no-argument collection in LibrarianApp, this one starts from AppSettings() on the
    // first frame.
    val settingsState = settingsManager.settings.collectAsState(AppSettings())
    val settings by settingsState

    // Get PlayerViewModel early to compute drive mode
    val playerViewModel: PlayerViewModel = koinInject()
    val playerUiState by playerViewModel.uiState.collectAsState()

    // Compute current route for hide-nav-when-drive-mode logic
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The query and path parts are cut off, so comparisons use the bare route name.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore("?")?.substringBefore("/")
    val isOnPlayerScreen = currentRoute == Screen.Player.route
    // Drive mode and the VoiceFirst skin hide the bottom bar only while the player route is
    // current.
    val isDriveModeShowing = playerUiState.isDriveModeActive && isOnPlayerScreen
    val isVoiceFirstSkinHiding = playerUiState.activeSkinDisplayName == "VoiceFirst" && isOnPlayerScreen

    // Mark FTUE as seen on first authenticated render
    LaunchedEffect(Unit) {
        settingsManager.updateHasSeenFtue(true)
    }

    // Chaos mode: a random skin and theme once the installed skins are known at start; a book change
    // draws again only what is per book.
    val chaosSkinManager: SkinManager = koinInject()
    val chaosInstalledSkins = chaosSkinManager.installedSkins.collectAsState(initial = emptyList())
    val chaosInstalledThemes = koinInject<ThemeManager>().installedThemes.collectAsState(initial = emptyList())
    val chaosSkinsLoaded by chaosSkinManager.installedSkinsLoaded.collectAsState()
    // Both lists hold the built-ins once collected; until then they read empty.
    val chaosSkinsReady = chaosSkinsLoaded && chaosInstalledSkins.value.isNotEmpty() && chaosInstalledThemes.value.isNotEmpty()
    val chaosPlayerUiState = playerViewModel.uiState.collectAsState()
    val chaosSettings = settingsManager.settings.collectAsState()
    // When either skins or themes are set to per-book chaos, the current book id becomes part of
    // the effect key. Otherwise the key is null, and book changes do not trigger a redraw.
    val chaosPerBook = chaosSettings.value.skinChaosMode == ChaosMode.PER_BOOK || chaosSettings.value.themeChaosMode == ChaosMode.PER_BOOK
    // Records whether the start draw has happened, so only the first run passes atStart = true.
    // Example: with PER_BOOK skins and a book change from 5 to 7, the second run passes atStart =
    // false.
    var chaosStartDrawn by remember { mutableStateOf(false) }
    // The draw waits until skins are loaded and both lists are non-empty. It runs again whenever
    // the keyed book id changes.
    LaunchedEffect(chaosSkinsReady, chaosPlayerUiState.value.playbackInfo.book?.id.takeIf { chaosPerBook }) {
        if (chaosSkinsReady) {
            applyChaosSelections(settingsManager, chaosPlayerUiState, chaosSettings, chaosInstalledSkins, chaosInstalledThemes, atStart = !chaosStartDrawn)
            chaosStartDrawn = true
        }
    }

    // Check queue and auto-download after authentication
    val queueManager: com.draroren.librarian.domain.queue.QueueManager = koinInject()

    // Event sync manager
    val eventSyncManager: com.draroren.librarian.domain.sync.EventSyncManager = koinInject()
    val positionSyncManager: com.draroren.librarian.domain.sync.PositionSyncManager = koinInject()

    val scope = rememberCoroutineScope()
    // One coroutine runs these steps in order. The sync managers start only after the queue check
    // returns, and the app-open sync runs only after both managers have started.
    LaunchedEffect(Unit) {
        queueManager.checkQueueAndAutoDownload()
        // Start sync and do immediate sync on app open
        eventSyncManager.start()
        positionSyncManager.start()
        eventSyncManager.syncOnAppOpened(com.draroren.librarian.util.getPlatformName())
    }

    // Start StatisticsViewModel after a delay.
    val statisticsKoin = org.koin.compose.getKoin()
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(3000) // Wait 3 seconds
        // Resolving the view model from Koin is what creates it; the instance is not kept here.
        statisticsKoin.get<com.draroren.librarian.ui.screens.statistics.StatisticsViewModel>()
    }

    // Global voice command platform handles (controller wires to the listening/TTS platforms on first composition)
    val voiceCommandController = remember { VoiceCommandController() }
    // These three are created on every recomposition, but the lambdas below capture only the
    // instances from the first composition.
    val globalVoiceRecognizer = createVoiceRecognizer()
    val globalTextToSpeaker = createTextToSpeaker()
    val globalListeningTonePlayer = createListeningTonePlayer()
    // A remember with no key runs this wiring once per composition lifetime; the true result only
    // gives remember something to hold. startListening sets the flag, plays the tone and hands the
    // heard text to handleRecognizedText, which then calls onRecognized.
    remember {
        voiceCommandController.startListening = {
            voiceCommandController.isListening = true
            globalListeningTonePlayer.playListeningTone()
            globalVoiceRecognizer.startListening { text ->
                handleRecognizedText(voiceCommandController, text)
            }
        }
        voiceCommandController.onRecognized = { text ->
            handleVoiceText(
                playerViewModel,
                navController,
                scope,
                globalTextToSpeaker,
                settingsManager,
                voiceCommandController,
                text,
            )
        }
        true
    }

    // Set up lifecycle listener
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner unregisters the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycle) {
        observeLifecycleSync(lifecycle, scope, eventSyncManager)
    }

    // Migrate old navigation settings (one-time)
    LaunchedEffect(Unit) {
        // Reads settings as captured at first composition. It writes back only when migration
        // changed the configuration, so an already-migrated config causes no update.
        val currentConfig = settings.playerUIConfiguration
        val migratedConfig = currentConfig.migrateNavigationSettings()
        if (migratedConfig != currentConfig) {
            settingsManager.updatePlayerUIConfiguration(migratedConfig)
        }
    }

    // Listen for badge awards and update current notification
    LaunchedEffect(badgeEventBus) {
        // The collector is given the award state to write into. Collection lasts while the event
        // bus instance stays the same.
        badgeEventBus.badgeAwards.collect(BadgeAwardCollector(currentBadgeAwardState))
    }

    // Observe auth state
    val authViewModel = koinInject<AuthViewModel>()
    val authState by authViewModel.state.collectAsState()
    // A sign-in that must replace its initial password (AuthEvent.MustChangePassword sets this
    // flag) opens the password screen, whichever screen signed in, and brings it back from any
    // other route until the password is changed.
    LaunchedEffect(authState.mustChangePassword, currentRoute) {
        // The route check stops repeated navigation once the password screen is current, and
        // single-top avoids stacking a second copy.
        if (authState.mustChangePassword && currentRoute != Screen.ForcePasswordChange.route) {
            navController.navigate(Screen.ForcePasswordChange.route) { launchSingleTop = true }
        }
    }

    // Observe pending connect link from deep link
    val connectLinkGate = koinInject<ConnectLinkGate>()
    val pendingConnectLink by connectLinkGate.pendingConnectLink.collectAsState()
    // The dialog exists only while a link is pending. Dismissing it by outside tap or by the
    // dismiss button clears the gate.
    pendingConnectLink?.let { link ->
        val targetServer = link.serverUrl ?: link.backendType?.name ?: ""
        // Any one of the three tokens counts as carrying credentials, which switches the dialog to
        // the credential message.
        val hasCredentials = link.authToken != null || link.apiToken != null || link.plexToken != null

        // Connect link confirmation dialog
        AlertDialog(
            onDismissRequest = { connectLinkGate.clearPendingConnectLink() },
            confirmButton = {
                ConnectLinkRetryButton(scope, connectLinkGate)
            },
            dismissButton = { ConnectLinkDismissButton(connectLinkGate) },
            title = { Text("Quick Connect") },
            text = { ConnectLinkConfirmMessage(hasCredentials, targetServer) },
        )
    }

    // Observe book deep link for navigation
    val bookDeepLinkGate = koinInject<BookDeepLinkGate>()
    val pendingBookApiId by bookDeepLinkGate.pendingApiId.collectAsState()
    // Navigates once per pending id and then clears it. When the key next changes to null, the
    // effect's null branch does nothing.
    LaunchedEffect(pendingBookApiId) {
        pendingBookApiId?.let { apiId ->
            navController.navigate(Screen.bookDetails(apiId = apiId))
            bookDeepLinkGate.clearPendingApiId()
        }
    }

    // Observe wrong server events and show a dialog
    val wrongServerEventCount by bookDeepLinkGate.wrongServerEventCount.collectAsState()
    // Works on counts rather than flags: the dialog shows while the gate's event count is above
    // the last count acknowledged here. Example: count 3 with last shown 2 shows it, and OK or
    // dismiss sets last shown to 3.
    var lastShownWrongServerEvent by remember { mutableStateOf(0) }
    val showWrongServerDialog = wrongServerEventCount > lastShownWrongServerEvent
    if (showWrongServerDialog) {
        AlertDialog(
            onDismissRequest = {
                lastShownWrongServerEvent = wrongServerEventCount
            },
            confirmButton = {
                TextButton(onClick = { lastShownWrongServerEvent = wrongServerEventCount }) {
                    Text("OK")
                }
            },
            title = { Text("Wrong Server") },
            text = {
                Text("The book you selected is not available from the current server. Please reconnect to the server containing this book.")
            },
        )
    }

    // Observe badge navigation requests
    val badgeNavigationGate = koinInject<BadgeNavigationGate>()
    val openBadgesRequested by badgeNavigationGate.openBadgesRequested.collectAsState()
    // After navigating, the request is consumed so the flag can drop back and a later request can
    // fire this effect again.
    LaunchedEffect(openBadgesRequested) {
        if (openBadgesRequested) {
            navController.navigate(Screen.Badges.route) {
                launchSingleTop = true
            }
            badgeNavigationGate.consumeOpenBadgesRequest()
        }
    }

    // Observe community navigation requests
    val communityNavigationGate = koinInject<CommunityNavigationGate>()
    val openRecommendationsRequested by communityNavigationGate.openRecommendationsRequested
        .collectAsState()
    // Uses the same request-then-consume pattern as the badge gate, here for recommendations.
    LaunchedEffect(openRecommendationsRequested) {
        if (openRecommendationsRequested) {
            navController.navigate(Screen.Recommendations.route) {
                launchSingleTop = true
            }
            communityNavigationGate.consumeOpenRecommendationsRequest()
        }
    }
    val openMessagesRequested by communityNavigationGate.openMessagesRequested
        .collectAsState()
    // The same pattern again, for messages.
    LaunchedEffect(openMessagesRequested) {
        if (openMessagesRequested) {
            navController.navigate(Screen.Messages.route) {
                launchSingleTop = true
            }
            communityNavigationGate.consumeOpenMessagesRequest()
        }
    }

    // Handle back navigation at root - show exit confirmation
    var showExitConfirmation by remember { mutableStateOf(false) }
    val exitApp = rememberExitApp()

    // Determine if we're at the root (start destination)
    val isAtRoot = navController.previousBackStackEntry == null

    // previousBackStackEntry is read during composition. Back-stack changes recompose this
    // function through the state collected above, so the enabled flag stays current. At the root,
    // back opens the exit dialog instead of leaving.
    BackHandler(enabled = isAtRoot) {
        showExitConfirmation = true
    }

    // Exit confirmation dialog
    if (showExitConfirmation) {
        // Confirm calls the function from rememberExitApp. Cancel or an outside tap only hides the
        // dialog.
        AlertDialog(
            onDismissRequest = { showExitConfirmation = false },
            confirmButton = { ExitAppButton(exitApp) },
            dismissButton = {
                TextButton(onClick = { showExitConfirmation = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Exit Librarian?") },
            text = { Text("Are you sure you want to exit the app?") },
        )
    }

    // Get landscape position setting
    val landscapeNavPosition = LandscapeNavPosition.valueOf(settings.playerUIConfiguration.landscapeNavPosition)

    // Get portrait nav visibility setting
    val portraitNavVisibility = PortraitNavVisibility.valueOf(settings.playerUIConfiguration.portraitNavVisibility)

    // The nav settings above come from stored strings through valueOf, which throws for any name
    // without a matching constant. The navigator is built for this NavController.
    val navigator = com.draroren.librarian.ui.navigation.rememberPlatformNavigator(navController)

    // Everything composed below can reach the NavController, the navigator and the voice
    // controller through these locals.
    CompositionLocalProvider(
        LocalNavController provides navController,
        LocalNavigator provides navigator,
        LocalVoiceCommandController provides voiceCommandController,
    ) {
        authenticatedAppContent(
            playerViewModel,
            navController,
            voiceCommandController,
            isDriveModeShowing,
            isVoiceFirstSkinHiding,
            landscape,
            landscapeNavPosition,
            portraitNavVisibility,
            startDestination,
            settingsState,
            currentBadgeAwardState,
        )
    }
}

/**
 * focusable lets the Scaffold hold focus so key events reach it. A new KeyShortcutHandler is built
 * for each key event, and its Boolean result decides whether the event is consumed. With zero
 * content insets, innerPadding carries only the bottom bar's space.
 */
@Composable
private fun authenticatedAppContent(
    playerViewModel: PlayerViewModel,
    navController: NavHostController,
    voiceCommandController: VoiceCommandController,
    isDriveModeShowingChrome: Boolean,
    isVoiceFirstSkinHidingChrome: Boolean,
    landscape: Boolean,
    landscapeNavPosition: LandscapeNavPosition,
    portraitNavVisibility: PortraitNavVisibility,
    startDestination: String,
    settings: State<AppSettings>,
    currentBadgeAward: MutableState<Badge?>,
) {
    // `onPreviewKeyEvent` sees hardware keys in the preview pass,
    // before any focused child gets them.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .focusable()
            .onPreviewKeyEvent { event ->
                KeyShortcutHandler(playerViewModel, navController).invoke(event)
            },
        bottomBar = {
            BottomBarIfVisible(
                isDriveModeShowingChrome = isDriveModeShowingChrome,
                isVoiceFirstSkinHidingChrome = isVoiceFirstSkinHidingChrome,
                landscape = landscape,
                landscapeNavPosition = landscapeNavPosition,
                portraitNavVisibility = portraitNavVisibility,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        AppNavHost(
            navController = navController,
            startDestination = startDestination,
            settings = settings,
            landscape = landscape,
            innerPadding = innerPadding,
        )
    }
    // The banner shows while the controller's flag is true. Configure opens the backend picker,
    // and dismiss is handed back to the controller.
    val liteServerBannerController = koinInject<LiteServerBannerController>()

    // Overlay the lite-server banner above the Scaffold, pinned to the
    // top edge below the status-bar inset.
    val showLiteServerBanner by liteServerBannerController.showBanner.collectAsState()
    if (showLiteServerBanner) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            LiteServerBanner(
                onConfigureBackend = {
                    navController.navigate(Screen.BackendPicker.route)
                },
                onDismiss = { liteServerBannerController.dismiss() },
            )
        }
    }

    // Voice-activated command dialog. Only rendered while a command is
    // being captured.
    if (voiceCommandController.isListening) {
        // Dismissing the dialog or tapping stop clears isListening, which removes the dialog on
        // the next recomposition.
        AlertDialog(
            onDismissRequest = { voiceCommandController.isListening = false },
            confirmButton = {
                VoiceListeningStopButton(voiceCommandController = voiceCommandController)
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            title = { Text("Listening") },
            text = {
                Text(
                    "Say the command — e.g. \"resume listometer\" or " +
                        "\"stop listometer\".",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
    }

    // Voice-command help dialog; dismissing it clears the flag.
    if (voiceCommandController.showHelp) {
        VoiceHelpDialog(
            onDismiss = { voiceCommandController.showHelp = false },
        )
    }

    if (currentBadgeAward.value != null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The non-null check above guards this read. Setting the value to null hides the
            // toast, and a later award shows it again.
            // Tapping the toast opens the badges screen through the badge gate.
            val badgeNavigationGate = koinInject<BadgeNavigationGate>()
            BadgeNotificationToast(
                badge = currentBadgeAward.value!!,
                onDismiss = { currentBadgeAward.value = null },
                onClick = {
                    currentBadgeAward.value = null
                    badgeNavigationGate.requestOpenBadges()
                },
            )
        }
    }
}

/**
 * Picks the message with or without the credentials note; both are given the target text.
 */
@Composable
private fun ConnectLinkConfirmMessage(
    hasCredentials: Boolean,
    target: String,
) {
    Text(
        if (hasCredentials) {
            stringResource("connect_link_confirm_message_with_credentials", target)
        } else {
            stringResource("connect_link_confirm_message", target)
        },
    )
}

@Composable
private fun WrongServerEventDismissButton(
    wrongServerEventCount: State<Int>,
    lastShownWrongServerEvent: MutableState<Int>,
) {
    TextButton(
        onClick = {
            // Marks the current wrong-server event as already shown.
            lastShownWrongServerEvent.value = wrongServerEventCount.value
        },
        content = {
            Text(stringResource("wrong_server_event_dismiss_button"))
        },
    )
}

@Composable
private fun ExitAppButton(exitApp: () -> Unit) {
    TextButton(
        onClick = exitApp,
        content = {
            Text(stringResource("library_exit_confirm"))
        },
    )
}

@Composable
private fun CancelExitButton(showExitConfirmation: MutableState<Boolean>) {
    TextButton(
        onClick = { showExitConfirmation.value = false },
        content = {
            Text(stringResource("library_exit_cancel"))
        },
    )
}

@Composable
private fun BottomBarIfVisible(
    isDriveModeShowingChrome: Boolean,
    isVoiceFirstSkinHidingChrome: Boolean,
    landscape: Boolean,
    landscapeNavPosition: LandscapeNavPosition,
    portraitNavVisibility: PortraitNavVisibility,
) {
    // Landscape shows the bar only at the BOTTOM position, and portrait only with SHOW. Example:
    // portrait, SHOW and drive mode off gives a visible bar.
    val bottomBarEnabled = if (landscape) {
        landscapeNavPosition == LandscapeNavPosition.BOTTOM
    } else {
        portraitNavVisibility == PortraitNavVisibility.SHOW
    }
    // Drive mode or the VoiceFirst skin on the player route hides the bar whatever the position
    // setting says.
    if (!isDriveModeShowingChrome && !isVoiceFirstSkinHidingChrome && bottomBarEnabled) {
        BottomNavigationBar()
    }
}

/**
 * Every forward and back transition is a plain fade lasting Motion.MEDIUM.
 */
@Composable
private fun AppNavHost(
    navController: NavHostController,
    startDestination: String,
    settings: State<AppSettings>,
    landscape: Boolean,
    innerPadding: PaddingValues,
) {
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize(),
        enterTransition = { fadeIn(animationSpec = tween(Motion.MEDIUM)) },
        exitTransition = { fadeOut(animationSpec = tween(Motion.MEDIUM)) },
        popEnterTransition = { fadeIn(animationSpec = tween(Motion.MEDIUM)) },
        popExitTransition = { fadeOut(animationSpec = tween(Motion.MEDIUM)) },
    ) {
        // The graph builder gets the settings value read here, so a settings change recomposes
        // this host with the new value.
        librarianNavGraph(
            navController,
            settings.value,
            landscape,
        )
    }
}

/**
 * Clears only the listening flag, the same as dismissing the listening dialog.
 */
@Composable
private fun VoiceListeningStopButton(voiceCommandController: VoiceCommandController) {
    TextButton(
        onClick = { voiceCommandController.isListening = false },
        content = {
            Text(stringResource("voice_listening_stop"))
        },
    )
}

// Content of the player overflow dropdown menu shown from the navigation rail.
@Composable
internal fun ColumnScope.PlayerFullMenu(
    settings: AppSettings,
    playerViewModel: PlayerViewModel,
    navController: NavController,
    playerUiState: State<PlayerUiState>,
    isSystemDarkTheme: Boolean,
    scope: CoroutineScope,
    installedSkins: List<InstalledSkin>,
    settingsManager: SettingsManager,
    installedThemes: List<InstalledTheme>
) {
    // calculated book info
    val player = playerUiState.value
    // detailsBookId gates both metadata items, so a null id shows neither.
    val bookId: Int? = player.detailsBookId
    val book = player.playbackInfo.book

    // Read but not used by this menu
    val playerUIConfig = settings.playerUIConfiguration

    if (bookId != null) {
        // Setup the 'Show Metadata' menu item
        val onClickDetails = remember(playerViewModel, navController, bookId) {
            {
                playerViewModel.hidePlayerMenu()
                navController.navigate(Screen.bookDetails(bookId)) { launchSingleTop = true }
            }
        }
        DropdownMenuItem(
            text = { Text("Show Metadata") },
            onClick = onClickDetails,
            leadingIcon = {
                Icon(
                    Icons.Default.Book,
                    contentDescription = null
                )
            }
        )

        // Check for 'Show Metadata (Alt templates)' menu item
        if (book != null && book.contentPath != null && book.audioFiles.size > 1) {
            // Offered only for a book that has a content path and more than one audio file.
            // Example: a single-file book shows only the plain metadata item.
            val onClickDetailsAlt = remember(playerViewModel, navController, bookId) {
                {
                    playerViewModel.hidePlayerMenu()
                    navController.navigate(Screen.bookDetails(bookId)) { launchSingleTop = true }
                }
            }
            DropdownMenuItem(
                text = { Text("Show Metadata (Alt templates)") },
                onClick = onClickDetailsAlt,
                leadingIcon = {
                    Icon(
                        Icons.Default.BookOnline,
                        contentDescription = null
                    )
                }
            )
        }
    }

    // Undo last jump (if applicable)
    if (player.canUndoJump) {
        // Each menu action hides the menu first and then acts, so the menu never stays open over
        // the next screen or sheet.
        val onClickUndo = remember(playerViewModel) {
            {
                playerViewModel.hidePlayerMenu()
                playerViewModel.undoLastJump()
            }
        }
        DropdownMenuItem(
            text = { Text("Undo Last Jump") },
            onClick = onClickUndo,
            leadingIcon = {
                Icon(
                    Icons.Default.SettingsBackupRestore,
                    contentDescription = null
                )
            }
        )
    }

    // Setup ultra quick access items prior to settings
    val onClickBookmarks = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showBookmarks()
        }
    }
    DropdownMenuItem(
        text = { Text("Bookmarks") },
        onClick = onClickBookmarks,
        leadingIcon = {
            Icon(
                Icons.Default.Bookmark,
                contentDescription = null
            )
        }
    )
    val onClickSleep = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showSleepTimer()
        }
    }
    DropdownMenuItem(
        text = { Text("Sleep Timer") },
        onClick = onClickSleep,
        leadingIcon = {
            Icon(
                Icons.Default.Timer,
                contentDescription = null
            )
        }
    )
    val onClickSpeed = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showSpeedSelector()
        }
    }
    DropdownMenuItem(
        text = { Text("Playback Speed") },
        onClick = onClickSpeed,
        leadingIcon = { Icon(Icons.Default.Speed, contentDescription = null) }
    )
    // Remembered on settings and system darkness, so the label and the flip use the same
    // preference. Example: preference LIGHT reads false, flips to true and saves DARK. Either way,
    // an explicit DARK or LIGHT is written, so the menu stops following the system afterward.
    val onClickDarkTheme: () -> Unit =
        remember(
            playerViewModel,
            settings,
            isSystemDarkTheme
        ) {
            {
                playerViewModel.hidePlayerMenu()
                // A null isDarkTheme means "follow the system", so the flip starts from the system
                // setting: with the system dark and no override, this sets false.
                val dark = !(settings.isDarkTheme ?: isSystemDarkTheme)
                // The write suspends, so it is launched in the caller's scope after the menu is
                // hidden.
                scope.launch {
                    settingsManager.updateThemePreference(if (dark) ThemePreference.DARK else ThemePreference.LIGHT)
                }
            }
        }
    // The label names the theme the click switches to: while dark, it reads "Light Theme".
    DropdownMenuItem(
        text = { Text(if (settings.isDarkTheme ?: isSystemDarkTheme) "Light Theme" else "Dark Theme") },
        onClick = onClickDarkTheme,
        leadingIcon = { Icon(Icons.Default.DarkMode, contentDescription = null) }
    )

    HorizontalDivider()
    val onClickLookAndFeel = remember(playerViewModel, navController) {
        {
            playerViewModel.hidePlayerMenu()
            navController.navigate(Screen.LookAndFeel.route)
        }
    }
    DropdownMenuItem(
        text = { Text("Look & Feel") },
        onClick = onClickLookAndFeel,
        leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
    )
    // Single-top keeps just one Settings entry when it is already on top.
    val onClickSettings = remember(playerViewModel, navController) {
        {
            playerViewModel.hidePlayerMenu()
            navController.navigate(Screen.Settings.route) { launchSingleTop = true }
        }
    }
    DropdownMenuItem(
        text = { Text("Settings") },
        onClick = onClickSettings,
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
    )

    // Skin and theme chaos controls, shown only when a chaos mode is on
    val allOff: Boolean =
        settings.skinChaosMode == ChaosMode.OFF && settings.themeChaosMode == ChaosMode.OFF
    // The chaos section appears when either mode is not OFF, and each part below checks its own
    // mode.
    if (!allOff) {
        HorizontalDivider()

        val showSkin: Boolean = settings.skinChaosMode != ChaosMode.OFF
        if (showSkin) {
            // Read from player state at composition. Both vote buttons pass this id to upvoteSkin
            // or downvoteSkin.
            val activeSkinId = playerUiState.value.activeSkinId
            val activeSkinName = playerUiState.value.activeSkinDisplayName
            // Shows the active skin's display name on the left and the two vote buttons on the
            // right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = activeSkinName,
                    style = MaterialTheme.typography.bodySmall
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 1. Skin move up button
                    val onClickSkinOne: () -> Unit = remember(scope, settingsManager, activeSkinId) {
                        { scope.launch { upvoteSkin(settingsManager, activeSkinId) } }
                    }
                    IconButton(
                        onClick = onClickSkinOne,
                        content = {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowUp,
                                contentDescription = "Move skin up"
                            )
                        }
                    )

                    // 2. Skin remove button
                    val onClickSkinTwo: () -> Unit = remember(scope, settingsManager, activeSkinId) {
                        { scope.launch { downvoteSkin(settingsManager, activeSkinId) } }
                    }
                    IconButton(
                        onClick = onClickSkinTwo,
                        content = {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Remove skin"
                            )
                        }
                    )
                }

            }
            // Keyed on the lists, settings and book, so the launched call uses the latest
            // composition's values. chaosSkinSelection receives the book, which may be null.
            val onClickSkins: () -> Unit = remember(
                playerViewModel,
                scope,
                installedSkins,
                settings,
                settingsManager,
                book
            ) {
                {
                    playerViewModel.hidePlayerMenu()
                    scope.launch {
                        chaosSkinSelection(
                            installedSkins = installedSkins,
                            settings = settings,
                            settingsManager = settingsManager,
                            book = book
                        )
                    }
                }
            }
            DropdownMenuItem(
                text = { Text("Skins...") },
                onClick = onClickSkins,
                leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
            )
        }

        val showTheme: Boolean = settings.themeChaosMode != ChaosMode.OFF
        if (showTheme) {
            // Mirrors the skin item: hide the menu, then launch applyChaosTheme with the installed
            // themes, the settings and the current book.
            val onClickThemes: () -> Unit =
                remember(
                    playerViewModel,
                    scope,
                    installedThemes,
                    settings,
                    settingsManager,
                    book
                ) {
                    {
                        playerViewModel.hidePlayerMenu()
                        scope.launch {
                            applyChaosTheme(
                                installedThemes = installedThemes,
                                settings = settings,
                                settingsManager = settingsManager,
                                book = book
                            )
                        }
                    }
                }
            DropdownMenuItem(
                text = { Text("Themes...") },
                onClick = onClickThemes,
                leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
            )
        }
    }
}

// The saved theme preference as the player menu reads it; null follows the system.
private val AppSettings.isDarkTheme: Boolean?
    get() = when (themePreference) {
        ThemePreference.DARK -> true
        ThemePreference.LIGHT -> false
        // SYSTEM maps to null so callers fall back to the system dark flag.
        ThemePreference.SYSTEM -> null
    }
