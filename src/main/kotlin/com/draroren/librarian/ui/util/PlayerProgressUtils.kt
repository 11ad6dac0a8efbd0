/*
 * Builds ids and string metadata for history events and bookmarks. Ids join the current time in
 * milliseconds with the position, so position 5000 with type PAUSE gives "<millis>-5000-PAUSE".
 */
package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.util.PlatformTime

fun createHistoryEventId(positionMs: Long, eventType: String): String {
    val timestamp = PlatformTime.currentTimeMillis()
    return "$timestamp-$positionMs-$eventType"
}

fun createHistoryEventMetadata(
    eventType: HistoryEventType,
    vararg metadata: Pair<String, Any>
): Map<String, String> {
    return buildMap {
        // Written first, so a caller pair keyed event_type replaces it.
        put("event_type", eventType.name)
        metadata.forEach { (key, value) ->
            put(key, value.toString())
        }
    }
}

fun createBookmarkId(positionMs: Long): String {
    val timestamp = PlatformTime.currentTimeMillis()
    return "bookmark-$timestamp-$positionMs"
}
