/*
 * Keeps a tri-state filter mode per option id and a short list of recently touched ids, as an
 * immutable value whose methods return new copies. `cycle` advances one option and moves it to the
 * front of the recents. `toTagSpecs` turns active tag options into query strings. `serialize` and
 * `deserialize` round-trip the state through a pipe-delimited string, and both `cycle` and
 * `deserialize` drop OFF entries rather than storing them.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Immutable

@Immutable
data class BrowseFilterState(
    val modes: Map<String, BrowseFilterMode> = emptyMap(),
    val recentOptionIds: List<String> = emptyList(),
) {
    /**
     * Ids absent from the map read as OFF.
     */
    fun modeFor(optionId: String): BrowseFilterMode = modes[optionId] ?: BrowseFilterMode.OFF

    fun cycle(option: BrowseFilterOption): BrowseFilterState {
        val newMode = modeFor(option.id).next()
        val newModes = modes.toMutableMap()
        if (newMode == BrowseFilterMode.OFF) {
            newModes.remove(option.id)
        } else {
            newModes[option.id] = newMode
        }
        // Any earlier occurrence is removed before the id is put in front. For example, recents
        // [a, b, c] after cycling d become [d, a, b].
        val newRecent = (listOf(option.id) + recentOptionIds.filterNot { it == option.id })
            .take(MAX_RECENT_OPTIONS)
        return copy(modes = newModes, recentOptionIds = newRecent)
    }

    fun toTagSpecs(): List<String> {
        return modes.mapNotNull { (filterId, mode) ->
            when (mode) {
                BrowseFilterMode.OFF -> null
                else -> {
                    // `removePrefix` returns the string unchanged when the prefix is absent, so
                    // the equality check below skips non-tag ids. For example, "tag:fantasy" set
                    // to BANNED yields "-fantasy".
                    val tag = filterId.removePrefix("tag:")
                    if (tag == filterId) return@mapNotNull null
                    when (mode) {
                        BrowseFilterMode.REQUIRED -> tag
                        BrowseFilterMode.BANNED -> "-$tag"
                        else -> null
                    }
                }
            }
        }
    }

    fun hasActiveFilters(): Boolean = modes.any { it.value != BrowseFilterMode.OFF }

    fun clear(): BrowseFilterState {
        return copy(modes = emptyMap(), recentOptionIds = emptyList())
    }

    // Format: "id:code|id:code|recent:id1,id2" with code 0 = off, 1 = required, 2 = banned.
    fun serialize(): String {
        val modeEntries = modes.map { (id, mode) ->
            val code = when (mode) {
                BrowseFilterMode.OFF -> 0
                BrowseFilterMode.REQUIRED -> 1
                BrowseFilterMode.BANNED -> 2
            }
            "$id:$code"
        }
        // An empty recent list adds no segment.
        val recentPart = if (recentOptionIds.isNotEmpty()) {
            "recent:${recentOptionIds.joinToString(",")}"
        } else null
        return (modeEntries + listOfNotNull(recentPart)).joinToString("|")
    }

    companion object {
        const val MAX_RECENT_OPTIONS = 3

        fun deserialize(serialized: String): BrowseFilterState {
            if (serialized.isEmpty()) return BrowseFilterState()
            val modes = mutableMapOf<String, BrowseFilterMode>()
            var recent = emptyList<String>()
            for (entry in serialized.split("|")) {
                when {
                    entry.startsWith("recent:") -> {
                        // Empty names, such as those from a trailing comma, are filtered out.
                        recent = entry.removePrefix("recent:").split(",").filter { it.isNotEmpty() }
                    }
                    else -> {
                        // The last colon is used so ids containing colons survive; "tag:x:1"
                        // splits into id "tag:x" and code 1. An index of 0 or -1 means an empty id
                        // or no colon, and the entry is skipped.
                        val colonIdx = entry.lastIndexOf(':')
                        if (colonIdx > 0) {
                            val id = entry.substring(0, colonIdx)
                            // Codes that don't parse become 0, which maps to OFF and is then
                            // dropped.
                            val code = entry.substring(colonIdx + 1).toIntOrNull() ?: 0
                            val mode = when (code) {
                                1 -> BrowseFilterMode.REQUIRED
                                2 -> BrowseFilterMode.BANNED
                                else -> BrowseFilterMode.OFF
                            }
                            if (mode != BrowseFilterMode.OFF) modes[id] = mode
                        }
                    }
                }
            }
            return BrowseFilterState(modes, recent)
        }
    }
}
