/*
 * Builds the player screen from several inputs: it loads a book from the route arguments, chooses
 * a skin through the skin rules, resolves the colour theme and shows one of three things. These
 * are the built-in drive screen, a loading or empty placeholder, or the skin pager. The view
 * model's uiState and the settings are collected as State objects and passed into a
 * PlayerScreenPlaybackController. An ActionDispatcher wraps that controller, and skin elements
 * call it with action strings. The jump lock, screen navigation, gallery image and notes-jump
 * holders reach descendants through composition locals. On each (re)creation of the lock states,
 * onPlayerLoaded runs before the jump lock is restored.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.audio.CastManager
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinRuleMatcher
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.ui.LocalActiveSkin
import com.draroren.librarian.ui.PlayerFullMenu
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.notes.NotesViewModel
import com.draroren.librarian.ui.screens.player.gallery.GalleryConfig
import com.draroren.librarian.ui.theme.toColorScheme
import com.draroren.librarian.ui.util.PlayerKeyboardShortcuts
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.voice.LocalVoiceCommandController
import com.draroren.librarian.ui.voice.createTextToSpeaker
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Player screen for the `player`, `player?dir=` and `player/{id}?startPosition=` routes: the
 * active skin drawn with the live playback state, its secondary screens in a pager, drive mode,
 * the jump lock, the player menu and the player's panels. A positive [bookId] loads that book,
 * [dirPath] a local folder; with neither, an empty player restores the last played book.
 */
@Composable
fun PlayerScreen(
    navController: NavController,
    bookId: Int? = null,
    dirPath: String? = null,
    startPosition: Long? = null,
) {
    val playerViewModel: PlayerViewModel = koinInject()
    val settingsManager: SettingsManager = koinInject()
    val bookRepository: BookRepository = koinInject()
    val notesViewModel: NotesViewModel = koinInject()
    val themeManager: ThemeManager = koinInject()
    // The State object is kept beside its delegate so helpers launched in coroutines can read the
    // latest value through it instead of a value captured at launch.
    val uiStateState = playerViewModel.uiState.collectAsState()
    val uiState by uiStateState
    val settingsState = settingsManager.settings.collectAsState()
    val settings by settingsState
    val notesUiState = notesViewModel.uiState.collectAsState()
    val sleepTimerState by playerViewModel.sleepTimer.timerState.collectAsState()
    val installedThemes by themeManager.installedThemes.collectAsState(initial = emptyList())
    val noSavedBook = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The routes pass 0 when no book id is given.
    LaunchedEffect(bookId, dirPath, startPosition) {
        // Keyed on all three route arguments, so a change to any of them cancels the running load
        // and starts a new one. For example, bookId 0 becomes null here and the load falls to
        // dirPath or the restore path, while bookId 7 is passed as 7.
        loadBookForPlayerScreen(bookId?.takeIf { it > 0 }, dirPath, startPosition, playerViewModel, uiStateState, settingsState, noSavedBook)
    }
    PlayerUnloadDisposable(playerViewModel)
    PlayerKeyboardShortcuts(playerViewModel)
    // Keyed on the message itself, so each distinct message is shown once; the same message
    // arriving again unchanged does not relaunch the effect.
    LaunchedEffect(uiState.shakePositionMessage) {
        showShakeMessage(uiState.shakePositionMessage, snackbarHostState, playerViewModel)
    }
    // Relaunched whenever uiState.error changes; the helper reads the current error through
    // uiStateState rather than a captured copy.
    LaunchedEffect(uiState.error) { showErrorSnackbar(snackbarHostState, playerViewModel, uiStateState) }
    val currentBookId = uiState.playbackInfo.book?.id
    // Runs again each time playback switches to a different book id, including a change to or from
    // null.
    LaunchedEffect(currentBookId) { loadNotesForBook(currentBookId, notesViewModel) }
    // Starts as null and is recomputed whenever currentBookId changes, so the details id stays
    // null until the repository lookup completes.
    val detailsBookId = produceState<Int?>(null, currentBookId) { resolveDetailsBookId(bookRepository, uiStateState) }

    // Returned as State so the whole skin object updates when rule matching or loading picks a
    // different skin for the current book.
    val activeSkinState = rememberPlayerSkin(playerViewModel, settingsManager, settings, uiState.playbackInfo.book)
    val activeSkin by activeSkinState
    val manifest = activeSkin.manifest
    val isSystemDarkTheme = isSystemInDarkTheme()
    // Drive mode is light or dark as its brightness button last chose.
    val darkTheme = if (uiState.isDriveModeActive) !uiState.driveModeIsBrightTheme else when (settings.themePreference) {
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
        ThemePreference.SYSTEM -> isSystemDarkTheme
    }
    // Resolved only when the palette, the skin manifest, the darkness or the installed themes
    // change, rather than on every recomposition.
    val theme = remember(settings.colorPalette, manifest, darkTheme, installedThemes) {
        BuiltInThemes.resolveEffectiveTheme(settings.colorPalette, manifest, darkTheme, installedThemes)
    }
    // Recomputed on every recomposition from the view model state, settings, sleep timer and
    // notes, so skin elements always get a fresh snapshot.
    val playbackData = skinPlaybackState(uiState, settings, sleepTimerState, notesUiState.value)

    // Jump lock for the player, and a second lock for the skin's drive layouts. Returning to the
    // player first lets the view model release locks held while away, then restores the jump lock.
    val jumpLockState = remember(manifest.jumpLock) { JumpLockState(manifest.jumpLock) }
    // Both lock states are keyed on the manifest's jumpLock config. Switching to a skin with a
    // different config creates fresh state objects, which also relaunches the effects keyed on
    // them below.
    val driveModeLockState = remember(manifest.jumpLock) { JumpLockState(manifest.jumpLock) }
    LaunchedEffect(jumpLockState, driveModeLockState) {
        // Runs on entry and whenever the lock objects are recreated. It reads uiStateState.value
        // when it runs, not the value seen at composition.
        playerViewModel.onPlayerLoaded(jumpLockState.config.unlockHoldMs, driveModeLockState.config.unlockHoldMs)
        if (uiStateState.value.isJumpLocked) jumpLockState.lock()
    }
    // Relaunched on every lock or unlock, so the view model's record follows the on-screen lock.
    LaunchedEffect(jumpLockState, jumpLockState.isLocked) { syncJumpLock(jumpLockState, playerViewModel) }
    // Any change to the lock or to the auto-lock delay cancels the pending timer and starts a new
    // one, so the delay always counts from the latest change.
    LaunchedEffect(jumpLockState, jumpLockState.isLocked, settings.jumpLockAutoLockAfterMs) {
        autoLockJump(jumpLockState, settings.jumpLockAutoLockAfterMs)
    }
    // One effect follows the view model's drive-mode lock flag into driveModeLockState; the next
    // follows that state's isLocked back to the view model.
    LaunchedEffect(driveModeLockState, uiState.isDriveModeLocked) { syncDriveModeLockState(driveModeLockState, uiStateState) }
    LaunchedEffect(driveModeLockState, driveModeLockState.isLocked) { syncDriveModeLock(playerViewModel, driveModeLockState) }

    // These holders are remembered for the screen's lifetime and reach descendants through the
    // composition locals below, not as parameters.
    val screenNavigationState = remember { ScreenNavigationState() }
    val notesJumpState = remember { NotesJumpState() }
    val currentGalleryImage = remember { CurrentGalleryImageState() }
    val autoStartVoiceBugReport = remember { mutableStateOf(false) }
    val voiceCommandController = LocalVoiceCommandController.current
    val textToSpeaker = createTextToSpeaker()
    val inDriveMode = uiState.isDriveModeActive
    // Only one lock governs the UI at a time; the composition local and the hint both use
    // whichever matches the current mode.
    val activeLock = if (inDriveMode) driveModeLockState else jumpLockState
    // Falling back to lastLoadedBook keeps the title and pager up while playbackInfo has no book.
    val book = uiState.playbackInfo.book ?: uiState.lastLoadedBook

    // Descendants read these holders from the composition without having them threaded through
    // every call.
    CompositionLocalProvider(
        LocalJumpLockState provides activeLock,
        LocalScreenNavigation provides screenNavigationState,
        LocalCurrentGalleryImage provides currentGalleryImage,
        LocalNotesJumpRequest provides notesJumpState,
    ) {
        LibrarianScaffold(
            topBar = {
                if (!inDriveMode) {
                    // The bar is hidden in drive mode; without a book the title falls back to the
                    // "player_title" string.
                    PlayerTopBar(book?.title ?: stringResource("player_title"), navController, playerViewModel, uiStateState, settings, settingsManager, isSystemDarkTheme, installedThemes)
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
                // A square area, such as 800 by 800, counts as portrait.
                val isPortrait = maxHeight >= maxWidth
                // Rebuilt on each recomposition of this box, so it always carries the current
                // playback info, lock and orientation.
                val controller = PlayerScreenPlaybackController(
                    playerViewModel, uiStateState, isPortrait, manifest, notesJumpState, detailsBookId, navController,
                    isSystemDarkTheme, voiceCommandController, screenNavigationState, playbackData, notesUiState, settingsState,
                    autoStartVoiceBugReport, scope, textToSpeaker, snackbarHostState, uiState.playbackInfo, activeLock,
                )
                // Skin elements may keep the first callback they get, so it always reaches the latest dispatcher.
                val currentDispatcher by rememberUpdatedState(ActionDispatcher(controller))
                // Remembered once so the lambda's identity never changes, while each call reads
                // the latest dispatcher through the delegate.
                val onAction = remember { { action: String -> currentDispatcher.dispatch(action) } }
                // The drive layout follows orientation; a null here sends drive mode to the
                // built-in screen in the first branch below.
                val driveLayout = if (isPortrait) manifest.layout.drivePortrait else manifest.layout.driveLandscape
                when {
                    // A skin without a drive layout for this orientation gets the built-in drive screen.
                    inDriveMode && driveLayout == null -> MaterialTheme(theme.colors.toColorScheme(darkTheme)) { DriveModePlayerScreen(
                        uiState = uiState,
                        onPlayPause = { playerViewModel.togglePlayPause() },
                        onSkipBackward30 = { playerViewModel.skipBackward(30) },
                        onSkipForward30 = { playerViewModel.skipForward(30) },
                        onSeekTo = { playerViewModel.seekTo(it) },
                        onExitDriveMode = { playerViewModel.exitDriveMode() },
                        onVoiceCommand = { voiceCommandController.start() },
                        onShowSpeedSelector = { playerViewModel.showSpeedSelector() },
                        onToggleBrightness = { playerViewModel.toggleDriveModeBrightness() },
                        driveModeConfig = manifest.driveMode,
                    ) }
                    // With no book, a spinner shows while a book is loading or being restored, and
                    // otherwise a "no book" message.
                    book == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        if (uiState.isLoadingBook || uiState.isRestoring) CircularProgressIndicator() else Text(stringResource("player_no_book"))
                    }
                    else -> PlayerSkinPager(activeSkin, theme, isPortrait, inDriveMode, playbackData, onAction, settings, screenNavigationState)
                }
                // Drawn after the content inside the same box, so the hint and the panels stack
                // above the player.
                JumpLockHint(activeLock)
                PlayerPanels(playerViewModel, uiState, navController)
            }
        }
    }
}

/**
 * The skin the player shows: the first matching skin rule (user rules, then the skins' own rules
 * as the settings override them, for the current book and time of day; battery level is unknown on
 * desktop), else the applied skin, else the built-in default. A persisted id that no longer loads
 * is replaced by the skin shown.
 */
@Composable
private fun rememberPlayerSkin(
    playerViewModel: PlayerViewModel,
    settingsManager: SettingsManager,
    settings: AppSettings,
    book: Book?,
): State<InstalledSkin> {
    val skinManager: SkinManager = koinInject()
    val skinStorage: SkinStorage = koinInject()
    val zipUtils: ZipUtils = koinInject()
    // Kept as State, not a delegate, because the loader reads its latest value and the keys below
    // use its current list.
    val installedSkins = skinManager.installedSkins.collectAsState(initial = emptyList())
    val installedSkinsLoaded by skinManager.installedSkinsLoaded.collectAsState()
    val appActiveSkin = LocalActiveSkin.current
    // Starts at the current minute and is updated by trackMinuteOfDay; each change re-keys the
    // rule match, so time-based rules can switch skins while the screen stays open.
    val minuteOfDay by produceState(SkinRuleMatcher.currentMinuteOfDay()) { trackMinuteOfDay() }
    // Re-evaluated when the installed skins, user rules, rule overrides, book or minute of day
    // change; battery is passed as null, so no battery condition can use a real level.
    val ruleMatchedSkin = remember(installedSkins.value, settings.userSkinRules, settings.packagedSkinRuleOverrides, book, minuteOfDay) {
        SkinRuleMatcher.selectSkin(
            skins = installedSkins.value,
            userRules = settings.userSkinRules,
            packagedRuleOverrides = settings.packagedSkinRuleOverrides,
            book = book,
            batteryPercent = null,
            minuteOfDay = minuteOfDay,
        )
    }
    // Logged only when the matched skin changes, not on every recomposition.
    LaunchedEffect(ruleMatchedSkin) { logSkinRuleSelection(ruleMatchedSkin) }
    val persistedSkinId = settings.player2SkinId
    // Precedence: a rule match wins, then the persisted id. With no match and no persisted id, the
    // built-in default id is used.
    val activeSkinId = ruleMatchedSkin?.id ?: persistedSkinId ?: BuiltInSkins.defaultSkinId()
    // Remembered once, so the first frame shows the app's active skin from LocalActiveSkin, or a
    // built-in fallback with an empty install path, before any load finishes.
    val initialSkin = remember {
        appActiveSkin ?: InstalledSkin(
            id = "builtin-fallback",
            manifest = BuiltInSkins.fallbackManifest,
            installPath = "",
            installedAt = 0L,
            isBuiltIn = true,
        )
    }
    // Relaunched when the chosen id, the installed list or the loaded flag changes.
    val activeSkin = produceState(initialSkin, activeSkinId, installedSkins.value, installedSkinsLoaded) {
        // runCatching keeps a skin that fails to load from crashing composition; the failure is
        // only logged, and nothing here replaces the skin. On success, value.id is the skin
        // actually held, which reconcile compares against the persisted id.
        runCatching {
            loadActiveSkin(activeSkinId, appActiveSkin, BuiltInSkins.builtInKeyFromSkinId(activeSkinId), skinStorage, zipUtils, installedSkins)
        }.onSuccess {
            // Until the installed skins are indexed, a custom id can't be checked.
            if (installedSkinsLoaded) reconcilePersistedSkinId(ruleMatchedSkin, persistedSkinId, value.id, settingsManager)
        }.onFailure { Napier.w("Skin $activeSkinId failed to load", it, tag = "PlayerScreen2") }
    }
    // Hands each newly loaded skin to the view model.
    LaunchedEffect(activeSkin.value) { updateActiveSkinFromState(playerViewModel, activeSkin) }
    return activeSkin
}

/** The player's top bar: back (when there is somewhere to go back to), output device and the player menu. */
@Composable
private fun PlayerTopBar(
    title: String,
    navController: NavController,
    playerViewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    settings: AppSettings,
    settingsManager: SettingsManager,
    isSystemDarkTheme: Boolean,
    installedThemes: List<InstalledTheme>,
) {
    val castManager: CastManager = koinInject()
    val skinManager: SkinManager = koinInject()
    val installedSkins by skinManager.installedSkins.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    ExpressivePrimaryTopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (navController.previousBackStackEntry != null) {
                // Back appears only when there is a previous back stack entry, so a player opened
                // as the first destination shows no back button.
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                }
            }
        },
        actions = {
            if (castManager.isCastingSupported) {
                // The output-device button appears only where the cast manager reports casting
                // support.
                IconButton(onClick = { castManager.showCastRouteSelector() }) {
                    Icon(Icons.Default.Cast, contentDescription = stringResource("player_cast_cd"))
                }
            }
            Box {
                // Whether the menu is open lives in the view model's uiState; this button opens it
                // and dismissing the menu closes it there.
                IconButton(onClick = { playerViewModel.showPlayerMenu() }) {
                    Icon(Icons.Default.MoreVert, contentDescription = stringResource("player_menu_cd"))
                }
                // Reading uiState.value here makes the menu recompose when the view model flips
                // showPlayerMenu.
                DropdownMenu(expanded = uiState.value.showPlayerMenu, onDismissRequest = { playerViewModel.hidePlayerMenu() }) {
                    // The menu gets this bar's coroutine scope, so its launched work lives as long
                    // as the top bar.
                    PlayerFullMenu(settings, playerViewModel, navController, uiState, isSystemDarkTheme, scope, installedSkins, settingsManager, installedThemes)
                }
            }
        },
    )
}

/**
 * The skin's main layout (page 0) and its secondary screens, reached by swipe, by the pane tabs,
 * by a long press or by "show-screen:ID". Drive mode shows the drive layout alone.
 */
@Composable
private fun PlayerSkinPager(
    skin: InstalledSkin,
    theme: ColorTheme,
    isPortrait: Boolean,
    isDriveMode: Boolean,
    playbackData: PlaybackState,
    onAction: (String) -> Unit,
    settings: AppSettings,
    screenNavigationState: ScreenNavigationState,
) {
    val manifest = skin.manifest
    // Portrait and landscape dimensions are separate, so rotating recreates the renderer below.
    val dimensions = if (isPortrait) manifest.dimensions.portrait else manifest.dimensions.landscape
    // Rebuilt only when the theme or the size of the current orientation changes.
    val renderer = remember(theme, dimensions) {
        SkinRenderer(createDefaultElementRenderers(theme, dimensions.width, dimensions.height), theme)
    }
    val galleryFileOps: PlatformFileOperations = koinInject()
    // Takes the secondary screen with id "gallery", joins its portrait and then landscape
    // elements, and keeps the first one GalleryConfig.parse accepts. For example, if only a
    // landscape element parses, that one is used; with no gallery screen or nothing parseable, the
    // result is null.
    val galleryConfig = remember(manifest) {
        manifest.secondaryScreens.firstOrNull { it.id == "gallery" }
            ?.let { it.layout.portrait + it.layout.landscape }
            ?.firstNotNullOfOrNull { GalleryConfig.parse(it) }
    }
    val hasAdditionalGalleryImages = remember { mutableStateOf(false) }
    // Re-checked whenever the content path, the book id or the gallery config changes.
    LaunchedEffect(playbackData.contentPath, playbackData.bookId, galleryConfig) {
        updateAdditionalGalleryImages(playbackData, galleryConfig, hasAdditionalGalleryImages, galleryFileOps)
    }
    // Drive mode gets no secondary screens, leaving the pager a single page.
    val screens = if (isDriveMode) emptyList() else visibleSecondaryScreens(manifest.secondaryScreens, hasAdditionalGalleryImages.value)
    // Page 0 is the main layout and page k shows screens[k - 1]; with two visible secondary
    // screens there are three pages.
    val pagerState = rememberPagerState { screens.size + 1 }
    val pagerScope = rememberCoroutineScope()
    // Runs each time the navigation request id changes and moves the pager to the requested
    // screen.
    LaunchedEffect(screenNavigationState.requestId) { syncPagerToRequestedScreen(screenNavigationState, screens, pagerState) }
    // The index is -1 when no screen allows long press, and then no long-press handler is
    // attached.
    val firstLongPressScreenIndex = screens.indexOfFirst { "longPress" in it.access }
    Column(Modifier.fillMaxSize()) {
        // The tab row appears only if some screen allows "toggle"; the selected tab is simply the
        // pager's current page index.
        if (screens.any { "toggle" in it.access }) {
            PrimaryTabRow(selectedTabIndex = pagerState.currentPage) {
                playerPaneLabels(screens).forEachIndexed { index, label ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { pagerScope.launch { scrollPagerToSelectedIndex(pagerState, index) } },
                        text = { Text(label) },
                    )
                }
            }
        }
        // Swiping is enabled for the whole pager as soon as any one screen allows "swipe".
        HorizontalPager(
            state = pagerState,
            userScrollEnabled = screens.any { "swipe" in it.access },
            modifier = Modifier.weight(1f).then(
                if (firstLongPressScreenIndex >= 0) {
                    // The pointer input is keyed on the pager state, so a new pager state restarts
                    // the long-press handling.
                    Modifier.pointerInput(pagerState, PagerLongPressHandler(pagerState, firstLongPressScreenIndex, pagerScope))
                } else {
                    Modifier
                },
            ),
        ) { page ->
            renderer.RenderSkin(
                manifest = manifest,
                isPortrait = isPortrait,
                playbackState = playbackData,
                onAction = onAction,
                modifier = Modifier.fillMaxSize(),
                skinInstallPath = skin.installPath,
                isDriveMode = isDriveMode,
                customBackgroundOverride = settings.playerBackgroundOverride,
                activeScreenLayout = if (page == 0) null else screens[page - 1].layout,
            )
        }
    }
}

/** While a locked control is tapped or the progress bar held, how long to hold the bar to unlock. */
@Composable
private fun BoxScope.JumpLockHint(jumpLockState: JumpLockState) {
    // Nothing is shown while countdownSeconds is null, so the hint appears only during an active
    // countdown.
    val seconds = jumpLockState.countdownSeconds ?: return
    Surface(
        modifier = Modifier.align(Alignment.Center),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        // The remaining seconds fill the format string, and the hint sits centred above the player
        // content.
        Text(stringResource("player_jump_lock_hold_fmt", seconds), modifier = Modifier.padding(16.dp))
    }
}
