package com.draroren.librarian.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.analytics.AnalyticsService
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BookDeepLinkGate
import com.draroren.librarian.domain.backend.ConnectLinkGate
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.ui.navigation.BadgeNavigationGate
import com.draroren.librarian.ui.navigation.CommunityNavigationGate
import com.draroren.librarian.ui.navigation.LocalNavController
import com.draroren.librarian.ui.navigation.LocalNavigator
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.notifications.BadgeNotificationService
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.util.BackHandler
import com.draroren.librarian.ui.util.isLandscape
import com.draroren.librarian.ui.util.rememberExitApp
import com.draroren.librarian.ui.voice.LocalVoiceCommandController
import com.draroren.librarian.ui.voice.VoiceCommandController
import com.draroren.librarian.ui.voice.createListeningTonePlayer
import com.draroren.librarian.ui.voice.createTextToSpeaker
import com.draroren.librarian.ui.voice.createVoiceRecognizer
import org.koin.compose.koinInject

@Composable
private fun AuthenticatedApp(startDestination: String) {
    val navController = rememberNavController()
    val landscape = isLandscape()

    val analyticsService: AnalyticsService = koinInject()

    // Log screen views on navigation
    LaunchedEffect(navController) {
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
    var currentBadgeAward by remember { mutableStateOf<Badge?>(null) }

    // Observe app settings for navigation and general UI
    val settingsManager: SettingsManager = koinInject()
    // AppSettings() is used until the settings flow first emits.
    val settings by settingsManager.settings.collectAsState(AppSettings())

    // Get PlayerViewModel early to compute drive mode
    val playerViewModel: PlayerViewModel = koinInject()
    val playerUiState by playerViewModel.uiState.collectAsState()

    // Compute current route for hide-nav-when-drive-mode logic
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Same base route as the screen log, e.g. "player/{id}?x=1" gives "player". Nav hiding depends
    // on this matching Screen.Player.route exactly.
    val currentRoute = navBackStackEntry?.destination?.route?.substringBefore("?")?.substringBefore("/")
    val isOnPlayerScreen = currentRoute == Screen.Player.route
    // Drive mode hides navigation only on the player screen, even when it stays active elsewhere.
    val isDriveModeShowing = playerUiState.isDriveModeActive && isOnPlayerScreen
    // Compared by display name, so renaming that skin changes this result.
    val isVoiceFirstSkinHiding = playerUiState.activeSkinDisplayName == "VoiceFirst" && isOnPlayerScreen

    // Mark FTUE as seen on first authenticated render
    LaunchedEffect(Unit) {
        settingsManager.updateHasSeenFtue(true)
    }

    // Check queue and auto-download after authentication
    val queueManager: com.draroren.librarian.domain.queue.QueueManager = koinInject()

    // Event sync manager
    val eventSyncManager: com.draroren.librarian.domain.sync.EventSyncManager = koinInject()

    val scope = rememberCoroutineScope()
    // Runs once per entry into composition; the auto-download check is called before sync starts.
    LaunchedEffect(Unit) {
        queueManager.checkQueueAndAutoDownload()
        // Start sync and do immediate sync on app open
        eventSyncManager.start()
        eventSyncManager.syncOnAppOpened(com.draroren.librarian.util.platformName)
    }

    // Start StatisticsViewModel after a delay.
    val statisticsKoin = org.koin.compose.getKoin()
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(3000) // Wait 3 seconds
        // The resolved instance is discarded; the call happens only for the resolution itself,
        // three seconds after first composition.
        statisticsKoin.scopeRegistry.rootScope.get<com.draroren.librarian.ui.screens.statistics.StatisticsViewModel>()
    }

    // Global voice command platform handles (controller wires to the listening/TTS platforms on first composition)
    val voiceCommandController = remember { VoiceCommandController() }
    val globalVoiceRecognizer = createVoiceRecognizer()
    val globalTextToSpeaker = createTextToSpeaker()
    val globalListeningTonePlayer = createListeningTonePlayer()
    // Runs once per composition of this screen, so the lambdas keep the first recognizer, speaker,
    // tone player, nav controller and scope. The returned true is only a value to remember.
    remember {
        voiceCommandController.startListening = {
            voiceCommandController.isListening = true
            globalListeningTonePlayer.playListeningTone()
            globalVoiceRecognizer.startListening { text ->
                handleListeningResult(voiceCommandController, text)
            }
        }
        voiceCommandController.onRecognized = { text ->
            handleRecognizedCommand(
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
    DisposableEffect(lifecycle) {
        // The helper receives the DisposableEffectScope so it can register its own onDispose; it
        // reruns if the lifecycle owner changes.
        observeLifecycleEffect(lifecycle, scope, eventSyncManager, this)
    }

    // Migrate old navigation settings (one-time)
    LaunchedEffect(Unit) {
        // Runs once and writes only when the migration changes something, so later launches with
        // migrated settings write nothing.
        val currentConfig = settings.playerUIConfiguration
        val migratedConfig = currentConfig.migrateNavigationSettings()
        if (migratedConfig != currentConfig) {
            settingsManager.updatePlayerUIConfiguration(migratedConfig)
        }
    }

    // Listen for badge awards and update current notification
    LaunchedEffect(badgeEventBus) {
        // Each award replaces the current one, so an award not yet shown is overwritten by a newer
        // one.
        badgeEventBus.badgeAwards.collect { badge ->
            currentBadgeAward = badge
        }
    }

    // Observe auth state
    val authViewModel = koinInject<AuthViewModel>()
    val authState by authViewModel.state.collectAsState()

    // Observe pending connect link from deep link
    val connectLinkGate = koinInject<ConnectLinkGate>()
    val pendingConnectLink by connectLinkGate.pendingConnectLink.collectAsState()
    pendingConnectLink?.let { link ->
        val targetServer = link.serverUrl ?: link.backendType?.name ?: ""
        // Any one of the three tokens counts as having credentials.
        val hasCredentials = link.authToken != null || link.apiToken != null || link.plexToken != null

        // Connect link confirmation dialog
        AlertDialog(
            onDismissRequest = { connectLinkGate.clearPendingConnectLink() },
            confirmButton = {
                connectLinkConfirmButton(scope, connectLinkGate)
            },
            dismissButton = { connectLinkDismissButton(connectLinkGate) },
            title = { Text("Quick Connect") },
            text = { connectLinkText(hasCredentials, targetServer) },
        )
    }

    // Observe book deep link for navigation
    val bookDeepLinkGate = koinInject<BookDeepLinkGate>()
    val pendingBookApiId by bookDeepLinkGate.pendingApiId.collectAsState()
    // Clearing the id makes it null, which relaunches this effect with nothing to do, so each id
    // navigates once. Navigation happens before the clear.
    LaunchedEffect(pendingBookApiId) {
        pendingBookApiId?.let { apiId ->
            navController.navigate(Screen.bookDetails(apiId = apiId))
            bookDeepLinkGate.clearPendingApiId()
        }
    }

    // Observe wrong server events and show a dialog
    val wrongServerEventCount by bookDeepLinkGate.wrongServerEventCount.collectAsState()
    // Held in composition, so it resets to 0 when this composable leaves composition.
    var lastShownWrongServerEvent by remember { mutableStateOf(0) }
    // Counter-based dialog: it shows while more events have arrived than were acknowledged.
    // Dismissing stores the current count, so several events before a dismiss collapse into one
    // dialog. The counter starts at 0, so a count already above 0 on first composition shows the
    // dialog at once.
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
    LaunchedEffect(openBadgesRequested) {
        if (openBadgesRequested) {
            // launchSingleTop keeps repeated requests from stacking copies of the screen. The
            // request is consumed after navigating, which resets the key and relaunches the effect
            // as a no-op.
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

    // Enabled only at the root, so back inside the app keeps popping screens normally.
    BackHandler(enabled = isAtRoot) {
        showExitConfirmation = true
    }

    // Exit confirmation dialog
    if (showExitConfirmation) {
        AlertDialog(
            onDismissRequest = { showExitConfirmation = false },
            confirmButton = { exitConfirmButton(exitApp) },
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
    val landscapeNavPosition = settings.playerUIConfiguration.landscapeNavPosition

    // Get portrait nav visibility setting
    val portraitNavVisibility = settings.playerUIConfiguration.portraitNavVisibility

    val navigator = com.draroren.librarian.ui.navigation.rememberPlatformNavigator(navController)

    CompositionLocalProvider(
        LocalNavController provides navController,
        LocalNavigator provides navigator,
        LocalVoiceCommandController provides voiceCommandController,
    ) {
        mainContent(
            playerViewModel,
            navController,
            voiceCommandController,
            isDriveModeShowing,
            isVoiceFirstSkinHiding,
            landscape,
            landscapeNavPosition,
            portraitNavVisibility,
            startDestination,
            settings,
            currentBadgeAward,
        )
    }
}
