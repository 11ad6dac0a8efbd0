package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.service.NotificationService
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.util.getPlatformName
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * First-Time User Experience (FTUE) screen that guides users through initial setup.
 * 
 * This multi-page tutorial helps new users:
 * - Set up their local storage directory (skipped on iOS)
 * - Choose a skin to personalize the app
 * - Decide on notification permissions when the notification service asks for it
 * - Sign in to (or register with) the server
 * - Set up backends
 * 
 * Navigation validation happens in two layers:
 * 1. Next button disabled states (visual feedback)
 * 2. A page change effect that scrolls back and shows a snackbar message
 * 
 * Page order: Welcome -> Storage (not on iOS) -> Skin -> Notifications (if needed) -> Login -> Backends
 */
@Composable
fun FtueScreen(
    onComplete: () -> Unit // Callback invoked when user completes all FTUE pages
) {
    // Inject dependencies using Koin
    val settingsManager = koinInject<SettingsManager>()
    // Until the flow emits, defaults from AppSettings() are used, so player2SkinId may briefly
    // differ from what is stored.
    val settings by settingsManager.settings.collectAsState(AppSettings())
    val notificationService = koinInject<NotificationService>()
    val scope = rememberCoroutineScope()
    
    // Determine which pages to show based on platform and current state
    val shouldShowNotifications = notificationService.shouldShowPermissionFtue()
    
    // welcome, skin, login and backends are always added, so the list holds 4 to 6 entries and is
    // never empty.
    val pageIdentifiers = buildList {
        add("welcome") // Always show welcome
        
        // Storage setup is skipped on iOS
        val platformName = getPlatformName()
        // Exact, case-sensitive comparison with the string returned by getPlatformName.
        if (platformName != "ios") {
            add("storage")
        }
        
        add("skin") // Always show skin selection
        
        // Notifications page only when the notification service asks for the permission FTUE
        if (shouldShowNotifications) {
            add("notifications")
        }
        
        add("login") // Sign-in page (sign in, register, reset a password)

        add("backends") // Always show backend setup last
    }
    
    val pageCount = pageIdentifiers.size
    
    // Create pager state with current page count
    val pagerState = rememberPagerState(pageCount = { pageCount })
    
    // State flags for tracking completion of mandatory operations
    val storagePathConfigured = remember { mutableStateOf(false) }
    
    // Initialize skin selection with existing choice or the default skin
    val existingSkinChoice = settings.player2SkinId
    // Keyed on the persisted id, so the local selection resets whenever settings emit a different
    // skin. This includes the first real emission after the AppSettings() default.
    val currentSkinSelection = remember(existingSkinChoice) { 
        mutableStateOf(
            settings.player2SkinId ?: BuiltInSkins.defaultSkinId()
        )
    }
    
    // Track whether user has made a decision on notifications permission
    // If page is hidden or permission is already granted, mark as decided
    val notificationPermissionDecided = remember { 
        // Computed once per composition lifetime and never re-read, so a permission granted later
        // elsewhere does not flip this flag.
        mutableStateOf(
            !shouldShowNotifications || notificationService.isPermissionGranted()
        )
    }
    
    // Snackbar state for showing validation error messages
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Counter incremented to trigger blink animations on storage setup elements
    val blinkCounter = remember { mutableStateOf(0) }
    
    // Intercept page changes to validate requirements and show helpful messages
    // This is a defense-in-depth measure in case users swipe past the button safeguards
    LaunchedEffect(pagerState.currentPage, pagerState.targetPage) {
        val currentPage = pagerState.currentPage
        val targetPage = pagerState.targetPage
        
        // Only check when moving forward (not backward)
        if (targetPage > currentPage) {
            // currentPage stays below pageCount, so this index is within the list.
            val currentDest = pageIdentifiers[currentPage]
            
            // Check if current page has completed its mandatory requirements
            val canMoveForward = when (currentDest) {
                "storage" -> storagePathConfigured.value
                "notifications" -> notificationPermissionDecided.value
                else -> true // Other pages have no mandatory actions
            }
            
            // If user tried to move forward but hasn't completed requirements,
            // scroll back and show helpful message instead of allowing progression
            if (!canMoveForward) {
                // canMoveForward is only false for storage or notifications, so one of the two
                // messages is always chosen here.
                val errorText = when (currentDest) {
                    "storage" -> "Please select a storage directory to continue"
                    "notifications" -> "Choose whether to enable notifications to continue"
                    else -> null
                }
                
                if (errorText != null) {
                    scope.launch {
                        // Stops any drag or fling in progress first, then scrolls back to the
                        // page being left, which pulls the user back.
                        pagerState.stopScroll(MutatePriority.PreventUserInput)
                        pagerState.animateScrollToPage(currentPage)
                        // Each increment is passed to FtueStorageSetupPage as a new blinkCounter
                        // value. It also increments when notifications is the blocked page.
                        blinkCounter.value = blinkCounter.value + 1
                        // showSnackbar suspends until the message is dismissed, so it comes last;
                        // the blink must not wait for the snackbar.
                        snackbarHostState.showSnackbar(errorText)
                    }
                }
            }
        }
    }
    
    // Full-screen pager with bottom navigation bar for progress and navigation
    LibrarianScaffold(
        modifier = Modifier.fillMaxSize(),
        // Bottom bar shows back button, page indicators, and conditional Next button
        bottomBar = {
            BottomAppBar {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back button always available except on first page
                    // Allows users to revisit and change previously completed steps
                    if (pagerState.currentPage > 0) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Only reachable when currentPage > 0, so the target is never
                                    // negative.
                                    pagerState.animateScrollToPage(pagerState.currentPage - 1)
                                }
                            }
                        ) {
                            Text("Back")
                        }
                    } else {
                        // With SpaceBetween and three children, this placeholder keeps the page
                        // dots centred and the button at the right edge when Back is hidden.
                        Spacer(modifier = Modifier.width(1.dp)) // Keeps the row layout when there is no back button
                    }
                    
                    // Page indicator - larger dot shows current position
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // One dot per entry in pageIdentifiers, so the count tracks which optional
                        // pages are present.
                        repeat(pageCount) { index ->
                            Box(
                                modifier = Modifier
                                    .size(if (index == pagerState.currentPage) 12.dp else 8.dp)
                                    .background(
                                        color = if (index == pagerState.currentPage) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                                        },
                                        shape = CircleShape
                                    )
                            )
                        }
                    }
                    
                    // Next/Get Started button is disabled until mandatory fields are completed
                    // on pages that require user action (storage, notifications)
                    val isLastPageReached = pagerState.currentPage == pageCount - 1
                    // Indexed with the same currentPage as isLastPageReached, so both describe the
                    // same page in this composition.
                    val currentPageDest = pageIdentifiers[pagerState.currentPage]
                    
                    // Check if current page's mandatory fields are completed
                    val canProceedFromCurrentPage = when (currentPageDest) {
                        "storage" -> storagePathConfigured.value
                        "notifications" -> notificationPermissionDecided.value
                        else -> true // Other pages have no mandatory fields
                    }
                    
                    Button(
                        onClick = {
                            scope.launch {
                                // Uses isLastPageReached from the composition that built this
                                // button, not the page at click time.
                                if (isLastPageReached) {
                                    // Called before onComplete, so the completion flag is
                                    // requested before the caller leaves this screen.
                                    settingsManager.updateHasSeenFtue(true)
                                    onComplete()
                                } else {
                                    // Not the last page here, so currentPage + 1 stays below
                                    // pageCount.
                                    pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                }
                            }
                        },
                        enabled = canProceedFromCurrentPage
                    ) {
                        Text(if (isLastPageReached) "Get Started" else "Next")
                    }
                }
            }
        },
        // Snackbar for error messages when validation fails
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) { innerPadding ->
        // Horizontal pager for swipe navigation between setup pages
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            userScrollEnabled = true
        ) { page ->
            when (pageIdentifiers[page]) {
                "welcome" -> {
                    FtueWelcomePage()
                }
                "storage" -> {
                    FtueStorageSetupPage(
                        onDirectoryConfigured = { success ->
                            // Callback invoked when user selects storage directory
                            // This enables the Next button
                            storagePathConfigured.value = success
                        },
                        blinkCounter = blinkCounter.value // Triggers blink animation on the button
                    )
                }
                "skin" -> {
                    FtueSkinPage(
                        selectedSkinId = currentSkinSelection.value,
                        onSkinSelected = { skinId ->
                            // Update local state immediately for UI feedback
                            currentSkinSelection.value = skinId
                            // Persist the selection in settings
                            scope.launch {
                                // Written asynchronously; the local state above already shows the
                                // choice. When the stored value comes back, the keyed remember
                                // resets to that same id.
                                saveSkinId(settingsManager, skinId)
                            }
                        },
                        onAdvance = {
                            // Advances to the next page, or completes setup on the last page.
                            // backends is always added after skin, so from this page the scroll
                            // branch applies.
                            scope.launch { nextPageOrFinish(pagerState, pageCount, settingsManager, onComplete) }
                        }
                    )
                }
                "notifications" -> {
                    FtueNotificationsPage(
                        onRequestPermission = {
                            // Request the OS permission dialog
                            notificationService.requestPermissionIfNeeded()
                            notificationPermissionDecided.value = true
                        },
                        onSkip = {
                            // Skipping also counts as a decision
                            notificationPermissionDecided.value = true
                        }
                    )
                }
                "login" -> {
                    FtueLoginPage()
                }
                "backends" -> {
                    FtueBackendsPage()
                }
            }
        }
    }
}

private suspend fun saveSkinId(settingsManager: SettingsManager, skinId: String) {
    settingsManager.updatePlayer2SkinId(skinId)
}

private suspend fun nextPageOrFinish(
    pagerState: PagerState,
    totalPages: Int,
    settingsManager: SettingsManager,
    onComplete: () -> Unit,
) {
    // Pages are 0-indexed, so totalPages - 1 is the last page, where this finishes instead of
    // scrolling.
    if (pagerState.currentPage < totalPages - 1) {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    } else {
        // onComplete runs only after this suspending write returns.
        settingsManager.updateHasSeenFtue(true)
        onComplete()
    }
}

private suspend fun animateToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}

private suspend fun advancePageOrFinish(
    isLastPage: Boolean,
    settingsManager: SettingsManager,
    onComplete: () -> Unit,
    pagerState: PagerState,
) {
    if (isLastPage) {
        settingsManager.updateHasSeenFtue(true)
        onComplete()
    } else {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}

private suspend fun blinkAndShowMessage(
    pagerState: PagerState,
    snackbarHostState: SnackbarHostState,
    message: String,
    blinkTrigger: MutableState<Int>,
) {
    // Scrolling to the current page snaps back any partial drag offset.
    pagerState.scrollToPage(pagerState.currentPage)
    // Incrementing gives a new value on each call, so repeated blinks are still observed.
    blinkTrigger.value++
    snackbarHostState.showSnackbar(message)
}
