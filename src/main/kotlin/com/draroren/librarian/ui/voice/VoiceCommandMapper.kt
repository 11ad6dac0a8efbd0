/*
 * Turns a recognized phrase into an action string, or null when nothing matches. The phrase is
 * normalized once, then tested against an ordered chain of checks where the first match wins, so a
 * narrower check must stay above a broader one that would also match it. Numbers are pulled out
 * with one shared regex, and a few actions carry that number or the leftover text after a colon.
 */
package com.draroren.librarian.ui.voice

/**
 * Maps a recognized phrase (see VoiceHelpDialog) to the action string that handleGlobalVoiceAction
 * runs, or null when no command matches.
 */
object VoiceCommandMapper {
    /**
     * Captures the first number, with an optional fraction after a dot or comma, so "1,5" is
     * captured whole.
     */
    private val number = Regex("""(\d+(?:[.,]\d+)?)""")

    private fun amountSeconds(text: String): Int? {
        // The comma becomes a dot, so "1,5" parses as 1.5.
        val n = number.find(text)?.value?.replace(',', '.')?.toFloatOrNull() ?: return null
        // A minute word anywhere multiplies by 60 and truncates, so "rewind 1.5 min" gives 90.
        // Without one, "skip back 2.7" gives 2.
        return if (Regex("""\b(minute|minutes|min|m)\b""").containsMatchIn(text)) (n * 60).toInt() else n.toInt()
    }

    fun mapToAction(text: String): String? {
        // Lowercasing and collapsing whitespace lets "  Skip   Back " match "skip back".
        val t = text.trim().lowercase().replace(Regex("""\s+"""), " ")
        if (t.isEmpty()) return null
        // Strips the given prefix and returns the rest, or null when nothing is left.
        val afterFor = { prefix: Regex -> t.replace(prefix, "").trim().takeIf { it.isNotEmpty() } }
        return when {
            t == "play" || t == "resume" -> "play"
            t == "pause" || t == "stop" -> "pause"
            t.startsWith("play pause") || t == "toggle" -> "toggle-play-pause"
            t.contains("next chapter") -> "next-chapter"
            t.contains("previous chapter") || t.contains("prev chapter") -> "prev-chapter"
            // With no number the skip defaults to 30 seconds.
            t.startsWith("rewind") || t.startsWith("skip back") ->
                "skip-backward:${amountSeconds(t) ?: 30}"
            t.startsWith("fast forward") || t.startsWith("skip forward") || t.startsWith("forward") ->
                "skip-forward:${amountSeconds(t) ?: 30}"
            t.contains("speed up") || t.contains("faster") -> "increase-speed"
            t.contains("slow down") || t.contains("slower") -> "decrease-speed"
            // This sits below "speed up" and "slow down". The number text is kept as spoken with a
            // dot, so "speed 1,25" gives "set-speed:1.25".
            t.contains("speed") && number.containsMatchIn(t) ->
                "set-speed:${number.find(t)!!.value.replace(',', '.')}"
            t.contains("cancel sleep") || t.contains("stop sleep") -> "cancel-sleep-timer"
            t.contains("sleep timer") && number.containsMatchIn(t) -> {
                // Only the integer part is kept. With a digit followed by "h", it is multiplied by
                // 60, so "sleep timer 2 hours" gives 120 and "sleep timer 20 minutes" gives 20.
                val n = number.find(t)!!.value.substringBefore('.').substringBefore(',').toInt()
                "set-sleep-timer:${if (Regex("""\d+\s*h""").containsMatchIn(t)) n * 60 else n}"
            }
            t.contains("sleep timer") -> "show-sleep-timer"
            t.contains("bookmarks") -> "show-bookmarks"
            // The "bookmarks" check above keeps the plural from creating a bookmark.
            t.contains("bookmark") -> "create-bookmark"
            t.startsWith("go to chapter") || t.startsWith("chapter") -> {
                val rest = afterFor(Regex("""^(go to )?chapter"""))
                when {
                    rest == null -> "show-chapters"
                    // Spoken numbers are one-based, so "chapter 3" gives "seek-chapter-index:2".
                    rest.toIntOrNull() != null -> "seek-chapter-index:${rest.toInt() - 1}"
                    else -> "seek-chapter-name:$rest"
                }
            }
            t.contains("chapters") -> "show-chapters"
            // "search" alone opens the search screen, and "search for dune" gives
            // "search-books:dune".
            t.startsWith("search for") || t.startsWith("search") -> afterFor(Regex("""^search( for)?"""))?.let { "search-books:$it" } ?: "navigate:search"
            t.startsWith("load book") || t.startsWith("switch to") || t.startsWith("load") ->
                afterFor(Regex("""^(load book|switch to|load)"""))?.let { "switch-book:$it" }
            t.contains("in progress") -> "list-in-progress-books"
            t.contains("list books") || t.contains("my books") -> "list-books"
            t.contains("what am i listening") || t.contains("what book") || t.startsWith("current book") -> "announce-current-book"
            t.startsWith("tell me about") -> afterFor(Regex("""^tell me about"""))?.let { "book-details:$it" }
            t.contains("bug report") || t.contains("report a bug") -> "start-bug-report"
            t.contains("help") || t.contains("commands") -> "show-voice-help"
            t.contains("exit drive") -> "exit-drive-mode"
            t.contains("drive mode") -> "enter-drive-mode"
            t.contains("time mode") || t.contains("time remaining") -> "toggle-time-mode"
            t.contains("dark theme") || t.contains("dark mode") -> "set-theme:dark"
            t.contains("light theme") || t.contains("light mode") -> "set-theme:light"
            t.contains("system theme") -> "set-theme:system"
            // This must come before the enable check, which would also match.
            t.contains("disable wi-fi only") || t.contains("disable wifi only") -> "disable-wifi-only-downloads"
            t.contains("wi-fi only") || t.contains("wifi only") -> "enable-wifi-only-downloads"
            t.startsWith("browse") || t.startsWith("open ") || t.startsWith("go to ") || t.startsWith("show ") -> {
                // The first listed name found in the phrase wins. "stats" is the fallback, and
                // anything else gives null.
                listOf("player", "library", "browse", "search", "settings", "statistics", "queue", "goals", "favorites")
                    .firstOrNull { t.contains(it) }?.let { "navigate:$it" }
                    ?: if (t.contains("stats")) "navigate:statistics" else null
            }
            t == "back" || t == "go back" -> "navigate:back"
            else -> null
        }
    }
}
