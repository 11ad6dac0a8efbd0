/*
 * Turns voice command strings into app actions. handleGlobalVoiceAction first offers each action
 * to handleNavigationOrSettingsVoiceAction, which handles screen navigation, back, theme and
 * Wi-Fi-only download commands and reports whether it matched. Actions it does not match fall
 * through to a chain of string checks that drive PlayerViewModel for playback, speed, sleep timer,
 * chapter and book selection, dialogs and modes. Commands that take an argument carry it after a
 * colon prefix, and a number that fails to parse makes the command do nothing. Settings writes and
 * library queries run in coroutines on the caller's scope, spoken answers go through
 * TextToSpeaker, and any action nothing matches opens the player screen.
 */
package com.draroren.librarian.ui.voice

import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.util.FuzzyMatch
import com.draroren.librarian.util.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Handles navigation and settings voice actions.
 *
 * @return true if the action was handled, false otherwise
 */
fun handleNavigationOrSettingsVoiceAction(
    action: String,
    navController: NavController,
    scope: CoroutineScope,
    settingsManager: SettingsManager
): Boolean {
    // Every navigation branch uses this helper; launchSingleTop keeps a repeated command from
    // stacking a second copy of a screen that is already on top of the back stack.
    fun navigateTo(route: String) {
        navController.navigate(route) {
            launchSingleTop = true
        }
    }

    when {
        action == "navigate:player" -> navigateTo(Screen.Player.route)
        action == "navigate:library" -> navigateTo(Screen.Library.route)
        // Browse and search match only while AppConfig.enableBrowse is on; otherwise these actions
        // reach the else branch and return false, so the global handler ends up opening the
        // player.
        action == "navigate:browse" && AppConfig.enableBrowse -> navigateTo(Screen.Browse.route)
        action == "navigate:search" && AppConfig.enableBrowse -> navigateTo(Screen.Search.route)
        action == "navigate:settings" -> navigateTo(Screen.Settings.route)
        action == "navigate:statistics" -> navigateTo(Screen.Statistics.route)
        action == "navigate:queue" -> navigateTo(Screen.QueueManager.route)
        action == "navigate:goals" -> navigateTo(Screen.Goals.route)
        action == "navigate:favorites" -> navigateTo(Screen.Favorites.route)
        // The Boolean from popBackStack is discarded, so the action counts as handled even when
        // there is nothing to pop.
        action == "navigate:back" -> navController.popBackStack()
        action.startsWith("set-theme:") -> {
            // The settings write runs in a coroutine, so this function returns true before the
            // preference is stored.
            scope.launch {
                // Any suffix other than exactly dark or light selects SYSTEM, including an empty
                // suffix or a different letter case such as Dark.
                val pref = when (action.substringAfter("set-theme:")) {
                    "dark" -> ThemePreference.DARK
                    "light" -> ThemePreference.LIGHT
                    else -> ThemePreference.SYSTEM
                }
                settingsManager.updateThemePreference(pref)
            }
        }
        action == "enable-wifi-only-downloads" -> {
            scope.launch { settingsManager.updateWifiOnlyDownloads(true) }
        }
        action == "disable-wifi-only-downloads" -> {
            scope.launch { settingsManager.updateWifiOnlyDownloads(false) }
        }
        else -> return false
    }
    // Every matched branch reaches this line; only the else branch returns false.
    return true
}

/**
 * Handles global voice actions.
 */
fun handleGlobalVoiceAction(
    action: String,
    playerViewModel: PlayerViewModel,
    navController: NavController,
    scope: CoroutineScope,
    textToSpeaker: TextToSpeaker,
    settingsManager: SettingsManager,
    onShowVoiceHelp: () -> Unit
) {
    fun goToPlayer() {
        navController.navigate(Screen.Player.route) {
            launchSingleTop = true
        }
    }

    // Handle navigation and settings actions
    if (handleNavigationOrSettingsVoiceAction(action, navController, scope, settingsManager)) {
        // Returning here keeps a handled navigation or settings action out of the player branches
        // below, including the else fallback that would navigate to the player.
        return
    }

    when {
        // Playback control
        action == "play" -> playerViewModel.play()
        action == "pause" -> playerViewModel.pause()
        action == "toggle-play-pause" -> playerViewModel.togglePlayPause()

        action == "prev-chapter" -> playerViewModel.previousChapter()
        action == "next-chapter" -> playerViewModel.nextChapter()

        action.startsWith("skip-forward:") -> {
            // A suffix that is not an integer, such as skip-forward:ten, gives null and the
            // command is ignored; a negative value such as -5 is passed through unchanged.
            action.substringAfter("skip-forward:").toIntOrNull()?.let {
                playerViewModel.skipForward(it)
            }
        }
        action.startsWith("skip-backward:") -> {
            action.substringAfter("skip-backward:").toIntOrNull()?.let {
                playerViewModel.skipBackward(it)
            }
        }

        // These fixed-step aliases do not start with the colon prefixes above, so they land here;
        // skip-forward-10 has the same effect as skip-forward:10.
        action == "skip-forward-10" -> playerViewModel.skipForward(10)
        action == "skip-backward-10" -> playerViewModel.skipBackward(10)
        action == "skip-forward-30" -> playerViewModel.skipForward(30)
        action == "skip-backward-30" -> playerViewModel.skipBackward(30)
        action == "skip-forward-60" -> playerViewModel.skipForward(60)
        action == "skip-backward-60" -> playerViewModel.skipBackward(60)
        action == "skip-forward-600" -> playerViewModel.skipForward(600)
        action == "skip-backward-600" -> playerViewModel.skipBackward(600)

        // Advanced playback
        action.startsWith("set-speed:") -> {
            // Out-of-range values are clamped rather than rejected: set-speed:5 plays at 3.5 and
            // set-speed:0.2 plays at 0.5.
            action.substringAfter("set-speed:").toFloatOrNull()?.let { speed ->
                // Validate speed range
                val validSpeed = speed.coerceIn(0.5f, 3.5f)
                playerViewModel.setPlaybackSpeed(validSpeed)
            }
        }
        action == "increase-speed" || action == "decrease-speed" -> {
            // Step the current speed by 0.1, rounded to one decimal place
            val delta = if (action == "increase-speed") 0.1f else -0.1f
            val currentSpeed = playerViewModel.uiState.value.playbackInfo.playbackSpeed
            // Rounding to tenths removes float drift; for example, 1.2 + 0.1 may come out slightly
            // off 1.3, but times 10 it rounds to 13, giving 1.3. At 3.5, increasing gives 3.6,
            // which the clamp below pulls back to 3.5.
            val newSpeed = (currentSpeed + delta).let { (it * 10).roundToInt() / 10f }
            playerViewModel.setPlaybackSpeed(newSpeed.coerceIn(0.5f, 3.5f))
        }

        action.startsWith("set-sleep-timer:") -> {
            // Minutes become milliseconds: set-sleep-timer:15 starts a timer of 15 × 60000 =
            // 900000 ms.
            action.substringAfter("set-sleep-timer:").toIntOrNull()?.let { minutes ->
                playerViewModel.startSleepTimer(minutes * 60_000L)
            }
        }
        action == "cancel-sleep-timer" -> {
            playerViewModel.cancelSleepTimer()
        }

        action == "create-bookmark" -> {
            playerViewModel.createBookmark()
        }

        // Chapter & book navigation
        action.startsWith("seek-chapter-index:") -> {
            action.substringAfter("seek-chapter-index:").toIntOrNull()?.let { index ->
                val chapters = playerViewModel.uiState.value.chapters
                // The index is zero-based. An index outside 0 until chapters.size leaves playback
                // unchanged, and so does any index when the chapter list is empty.
                if (index >= 0 && index < chapters.size) {
                    playerViewModel.seekToChapter(chapters[index])
                }
            }
        }

        action.startsWith("seek-chapter-name:") -> {
            val name = action.substringAfter("seek-chapter-name:")
            // The spoken name is compared against chapter titles; when FuzzyMatch returns null, no
            // seek happens.
            val chapter = FuzzyMatch.bestMatch(name, playerViewModel.uiState.value.chapters) { it.title }
            if (chapter != null) playerViewModel.seekToChapter(chapter)
        }

        action.startsWith("switch-book:") -> {
            // Navigation to the player happens right after this call returns, whichever book the
            // fuzzy name matched, if any.
            playerViewModel.switchToBookByFuzzyName(action.substringAfter("switch-book:"))
            goToPlayer()
        }

        action == "list-books" -> {
            // Each listing or search loads the full book list inside the coroutine and leaves
            // filtering and wording to VoiceBookQueries.
            scope.launch {
                val books = playerViewModel.getLibraryBooks()
                textToSpeaker.speak(VoiceBookQueries.announceAllBooks(books))
            }
        }

        action == "list-in-progress-books" -> {
            scope.launch {
                val books = playerViewModel.getLibraryBooks()
                textToSpeaker.speak(VoiceBookQueries.announceInProgressBooks(books))
            }
        }

        action.startsWith("search-books:") -> {
            scope.launch {
                val query = action.substringAfter("search-books:")
                val books = playerViewModel.getLibraryBooks()
                textToSpeaker.speak(VoiceBookQueries.announceSearchResults(query, books))
            }
        }

        action.startsWith("book-details:") -> {
            scope.launch {
                val title = action.substringAfter("book-details:")
                val books = playerViewModel.getLibraryBooks()
                textToSpeaker.speak(VoiceBookQueries.announceBookDetails(title, books))
            }
        }

        action == "announce-current-book" -> {
            // This reads the player state directly instead of loading the library, so the
            // announcement is spoken without launching a coroutine.
            val book = playerViewModel.uiState.value.playbackInfo.book
            textToSpeaker.speak(VoiceBookQueries.announceCurrentBook(book))
        }

        // Feedback & diagnostics
        action == "show-voice-help" -> {
            onShowVoiceHelp()
        }

        action == "start-bug-report" -> {
            // The dialog is requested on the view model before navigating, so the request is
            // already in place when the player screen is shown. The bookmarks, chapters, speed and
            // sleep timer branches below follow the same order.
            playerViewModel.showBugReportDialog()
            goToPlayer()
        }

        // UI control
        action == "show-bookmarks" || action == "open-bookmarks" -> {
            playerViewModel.showBookmarks()
            goToPlayer()
        }

        action == "show-chapters" || action == "open-chapters" -> {
            playerViewModel.showChapterSelector()
            goToPlayer()
        }

        action == "show-speed-selector" || action == "open-speed" -> {
            playerViewModel.showSpeedSelector()
            goToPlayer()
        }

        action == "show-sleep-timer" -> {
            playerViewModel.showSleepTimer()
            goToPlayer()
        }

        // Mode switching
        action == "enter-drive-mode" -> {
            playerViewModel.enterDriveMode()
            goToPlayer()
        }

        action == "exit-drive-mode" -> {
            // Unlike entering drive mode, exiting it does not navigate and leaves the user on the
            // current screen.
            playerViewModel.exitDriveMode()
        }

        action == "toggle-time-mode" -> {
            // Both time-display toggles change only a player view setting and do not navigate.
            playerViewModel.toggleSkinPlayerShowTimeRemaining()
        }

        action == "toggle-chapter-time-mode" -> {
            playerViewModel.cycleSkinPlayerChapterTimeMode()
        }

        else -> {
            // Any unrecognized action navigates to the player screen
            goToPlayer()
        }
    }
}
