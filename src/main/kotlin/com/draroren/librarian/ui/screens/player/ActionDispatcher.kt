/*
 * Turns flat action strings into calls on the one PlaybackController it holds. Each string goes
 * through a single when expression. Forms ending in a colon carry an argument that is parsed and
 * checked before the call. Fixed names map straight to a method, and several alias names can share
 * one target. The dispatcher keeps no state and returns nothing, so every effect lives in the
 * controller, and strings may arrive in any order.
 */
package com.draroren.librarian.ui.screens.player

import io.github.aakira.napier.Napier

/**
 * Dispatches UI actions to PlaybackController methods.
 *
 * Parses action strings (e.g., "play", "seek:60") and
 * routes them to the appropriate PlaybackController method.
 * Unknown actions and unparsable arguments are ignored.
 */
class ActionDispatcher(private val playbackController: PlaybackController) {

    /**
     * Logs every incoming string at debug level before matching, so unknown or malformed actions
     * still appear in the log.
     */
    fun dispatch(action: String) {
        Napier.d("ActionDispatcher: dispatching action='$action'")
        // Branches are tested top to bottom and the first match wins. Every argument prefix ends
        // with a colon, so hyphenated fixed names such as "skip-forward-30" never match
        // "skip-forward:", and "seek-chapter-index:" never matches "seek-chapter:".
        when {
            action.startsWith("show-screen:") -> {
                // The text after the prefix is passed as is, keeping its case and any surrounding
                // spaces; empty or whitespace-only targets are dropped without a call.
                val targetId = action.substringAfter("show-screen:")
                if (targetId.isNotBlank()) playbackController.showScreen(targetId)
            }
            action.startsWith("open-linked-file:") -> {
                // An id that is not an integer ends dispatch through the early return, so
                // "open-linked-file:abc" calls nothing.
                val noteId = action.substringAfter("open-linked-file:").toIntOrNull() ?: return
                playbackController.openLinkedFileNote(noteId)
            }
            action.startsWith("seek:") -> {
                // The position is parsed as a Float, so "seek:60" passes 60.0 and "seek:1.5"
                // passes 1.5; text that is not a number calls nothing.
                val position = action.substringAfter("seek:").toFloatOrNull() ?: return
                playbackController.seekToPosition(position)
            }
            action.startsWith("skip-forward:") -> {
                // Seconds must be a whole number: "skip-forward:15" skips 15, while
                // "skip-forward:1.5" or "skip-forward: 15" parse to null and nothing happens.
                val seconds = action.substringAfter("skip-forward:").toIntOrNull() ?: return
                playbackController.skipForward(seconds)
            }
            action.startsWith("skip-backward:") -> {
                val seconds = action.substringAfter("skip-backward:").toIntOrNull() ?: return
                playbackController.skipBackward(seconds)
            }
            action.startsWith("seek-chapter:") -> {
                val position = action.substringAfter("seek-chapter:").toFloatOrNull() ?: return
                playbackController.seekToChapterPosition(position)
            }
            action.startsWith("seek-chapter-index:") -> {
                val index = action.substringAfter("seek-chapter-index:").toIntOrNull() ?: return
                playbackController.seekToChapterIndex(index)
            }
            action.startsWith("seek-chapter-name:") -> {
                val name = action.substringAfter("seek-chapter-name:")
                if (name.isNotBlank()) playbackController.seekToChapterName(name)
            }
            action.startsWith("switch-book:") -> {
                // The query keeps any leading space, so "switch-book: Dune" passes " Dune"; how
                // the name is matched is decided inside switchToBookByName.
                val query = action.substringAfter("switch-book:")
                if (query.isNotBlank()) playbackController.switchToBookByName(query)
            }
            action.startsWith("set-speed:") -> {
                val speed = action.substringAfter("set-speed:").toFloatOrNull() ?: return
                playbackController.setSpeed(speed)
            }
            // Passes a signed step of 0.1 rather than an absolute value, unlike set-speed, which
            // hands over the parsed speed directly.
            action == "increase-speed" -> playbackController.adjustSpeed(0.1f)
            action == "decrease-speed" -> playbackController.adjustSpeed(-0.1f)
            action.startsWith("set-sleep-timer:") -> {
                val minutes = action.substringAfter("set-sleep-timer:").toIntOrNull() ?: return
                playbackController.setSleepTimerMinutes(minutes)
            }
            action == "cancel-sleep-timer" -> playbackController.cancelSleepTimer()
            action == "play" -> playbackController.play()
            action == "pause" -> playbackController.pause()
            action == "show-voice-help" -> playbackController.showVoiceHelp()
            action == "toggle-play-pause" -> playbackController.togglePlayPause()
            action == "prev-chapter" -> playbackController.previousChapter()
            action == "next-chapter" -> playbackController.nextChapter()
            // These fixed variants for 5, 10, 30, 60 and 600 seconds call the same skip methods as
            // the argument forms, so "skip-forward-30" and "skip-forward:30" behave alike.
            action == "skip-backward-30" -> playbackController.skipBackward(30)
            action == "skip-forward-30" -> playbackController.skipForward(30)
            action == "skip-backward-10" -> playbackController.skipBackward(10)
            action == "skip-forward-10" -> playbackController.skipForward(10)
            action == "skip-backward-60" -> playbackController.skipBackward(60)
            action == "skip-forward-60" -> playbackController.skipForward(60)
            action == "skip-backward-5" -> playbackController.skipBackward(5)
            action == "skip-forward-5" -> playbackController.skipForward(5)
            action == "skip-backward-600" -> playbackController.skipBackward(600)
            action == "skip-forward-600" -> playbackController.skipForward(600)
            action == "create-bookmark" -> playbackController.createBookmark()
            action == "open-notes" || action == "show-notes" -> playbackController.openNotes()
            // "show-history" also routes to openBookmarks, alongside the two bookmark aliases.
            action == "show-bookmarks" || action == "open-bookmarks" || action == "show-history" -> playbackController.openBookmarks()
            action == "show-chapters" || action == "open-chapters" -> playbackController.openChapters()
            action == "show-speed-selector" || action == "open-speed" -> playbackController.openSpeedSelector()
            action == "show-sleep-timer" -> playbackController.openSleepTimer()
            // Start and stop are separate actions, and the dispatcher keeps no record of which
            // mode was started, so pairing each start with its stop is up to the sender.
            action == "start-5x-forward" -> playbackController.start5xForwardSpeed()
            action == "stop-5x-forward" -> playbackController.stop5xForwardSpeed()
            action == "start-5x-backward" -> playbackController.start5xBackwardSpeed()
            action == "stop-5x-backward" -> playbackController.stop5xBackwardSpeed()
            action == "enter-drive-mode" -> playbackController.enterDriveMode()
            action == "exit-drive-mode" -> playbackController.exitDriveMode()
            action == "toggle-drive-mode-brightness" -> playbackController.toggleDriveModeBrightness()
            action == "voice-command" -> playbackController.voiceCommand()
            action == "start-bug-report" -> playbackController.startBugReport()
            action == "list-books" -> playbackController.listBooks()
            action == "list-in-progress-books" -> playbackController.listInProgressBooks()
            // Like the other text-argument forms, blank queries are skipped and non-blank ones are
            // passed untrimmed.
            action.startsWith("search-books:") -> {
                val query = action.substringAfter("search-books:")
                if (query.isNotBlank()) playbackController.searchBooks(query)
            }
            action.startsWith("book-details:") -> {
                val name = action.substringAfter("book-details:")
                if (name.isNotBlank()) playbackController.bookDetails(name)
            }
            action == "announce-current-book" -> playbackController.announceCurrentBook()
            action == "show-cover-fullscreen" -> playbackController.openCoverFullscreen()
            action == "toggle-time-mode" -> playbackController.toggleTimeMode()
            action == "toggle-chapter-time-mode" -> playbackController.toggleChapterTimeMode()
            action == "toggle-jump-lock" -> playbackController.toggleJumpLock()
        }
    }
}
