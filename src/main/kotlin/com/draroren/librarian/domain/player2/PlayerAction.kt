/*
 * Names the commands a player can be asked to perform, from playback and seeking to overlays and
 * mode toggles, and turns an incoming text name into one of them. Parsing ignores case, treats
 * dashes as underscores and returns null for any unrecognized name.
 */
package com.draroren.librarian.domain.player2

enum class PlayerAction {
    TOGGLE_PLAY_PAUSE,
    PLAY,
    PAUSE,
    NEXT_CHAPTER,
    PREV_CHAPTER,
    /**
     * The numeric suffix gives the skip size, and the forward and backward constants come in
     * matching pairs of 10, 30, 60 and 600.
     */
    SKIP_FORWARD_30,
    SKIP_BACKWARD_30,
    SKIP_FORWARD_10,
    SKIP_BACKWARD_10,
    SKIP_FORWARD_60,
    SKIP_BACKWARD_60,
    SKIP_FORWARD_600,
    SKIP_BACKWARD_600,
    SHOW_CHAPTERS,
    SHOW_BOOKMARKS,
    SHOW_SPEED_SELECTOR,
    SHOW_SLEEP_TIMER,
    CREATE_BOOKMARK,
    SHOW_HISTORY,
    EXIT_DRIVE_MODE,
    TOGGLE_DRIVE_MODE_BRIGHTNESS,
    VOICE_COMMAND,
    TOGGLE_TIME_MODE,
    TOGGLE_CHAPTER_TIME_MODE;

    companion object {
        /**
         * "Skip-Forward-30" becomes "skip_forward_30" and resolves to SKIP_FORWARD_30. Blank or
         * unknown text yields null instead of throwing as valueOf would. Each case is written out
         * by hand, so a new constant needs its own branch here.
         */
        fun fromString(value: String): PlayerAction? {
            // Use a locale-independent conversion and normalize dashes
            return when (value.lowercase().replace("-", "_")) {
                // Core playback
                "toggle_play_pause" -> TOGGLE_PLAY_PAUSE
                "play" -> PLAY
                "pause" -> PAUSE
                "next_chapter" -> NEXT_CHAPTER
                "prev_chapter" -> PREV_CHAPTER
                "skip_forward_30" -> SKIP_FORWARD_30
                "skip_backward_30" -> SKIP_BACKWARD_30
                "skip_forward_10" -> SKIP_FORWARD_10
                "skip_backward_10" -> SKIP_BACKWARD_10
                "skip_forward_60" -> SKIP_FORWARD_60
                "skip_backward_60" -> SKIP_BACKWARD_60
                "skip_forward_600" -> SKIP_FORWARD_600
                "skip_backward_600" -> SKIP_BACKWARD_600

                // UI / Overlays
                "show_chapters" -> SHOW_CHAPTERS
                "show_bookmarks" -> SHOW_BOOKMARKS
                "show_speed_selector" -> SHOW_SPEED_SELECTOR
                "show_sleep_timer" -> SHOW_SLEEP_TIMER
                "create_bookmark" -> CREATE_BOOKMARK
                "show_history" -> SHOW_HISTORY

                // Specialized Modes / Toggles
                "exit_drive_mode" -> EXIT_DRIVE_MODE
                "toggle_drive_mode_brightness" -> TOGGLE_DRIVE_MODE_BRIGHTNESS
                "voice_command" -> VOICE_COMMAND
                "toggle_time_mode" -> TOGGLE_TIME_MODE
                "toggle_chapter_time_mode" -> TOGGLE_CHAPTER_TIME_MODE
                else -> null
            }
        }
    }
}
