/*
 * Renders one row of a playback history list as item content for a lazy list, which calls it with
 * the list scope and an item index. The headline is a label built from the event type and its
 * string metadata map. The supporting text shows a position divided by playback speed above a
 * 12-hour clock time, with month/day added unless the event happened today. Clicking the row
 * passes the event to the selection callback, and the trailing button gets the delete callback and
 * its content description. Derived strings are cached with remember, keyed on the event or its
 * fields.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/**
 * Holds the whole event list and the callbacks so a lazy list can call it once per index; index
 * must be within the bounds of items, since items[index] throws otherwise.
 */
@OptIn(ExperimentalTime::class)
internal class HistoryEventItemContent(
    private val items: List<HistoryEventInfo>,
    private val onEventSelected: (HistoryEventInfo) -> Unit,
    private val anotherDeviceLabel: String,
    private val onDeleteEvent: (String) -> Unit,
    private val deleteEventCd: String,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]

        // Cached per timestamp. For example, an event at 13:05 on March 7 gives "03/07 1:05PM" on
        // another day, and the same event gives "1:05PM" when it happened today.
        val timeStr = remember(event.timestamp) {
            val dateTime = Instant.fromEpochMilliseconds(event.timestamp)
                .toLocalDateTime(TimeZone.currentSystemDefault())
            val now = PlatformTime.currentTimeMillis()
            val today = Instant.fromEpochMilliseconds(now)
                .toLocalDateTime(TimeZone.currentSystemDefault()).date
            val eventDate = dateTime.date

            // Midnight maps to 12 and afternoon hours subtract 12, so hour 0 reads 12AM and hour
            // 12 stays 12PM.
            val hour12 = when {
                dateTime.hour == 0 -> 12
                dateTime.hour > 12 -> dateTime.hour - 12
                else -> dateTime.hour
            }
            val amPm = if (dateTime.hour < 12) "AM" else "PM"
            val timePortion = "$hour12:${dateTime.minute.toString().padStart(2, '0')}$amPm"

            if (eventDate == today) {
                timePortion
            } else {
                // Month ordinal is zero-based, hence the plus one.
                val dateStr = "${(eventDate.month.ordinal + 1).toString().padStart(2, '0')}/${eventDate.day.toString().padStart(2, '0')}"
                "$dateStr $timePortion"
            }
        }

        // Returns null only for sync and conflict events, whose label needs the device name and is
        // resolved below.
        val eventLabelKind = remember(event) {
            val type = event.metadata["type"]
            val seconds = event.metadata["seconds"]?.toIntOrNull()
            val fromChapter = event.metadata["from_chapter"]?.toIntOrNull()
            val toChapter = event.metadata["to_chapter"]?.toIntOrNull()

            when {
                // The chapter label is one-based: to_chapter "2" yields "CHAPTER-3".
                type == "chapter" && toChapter != null ->
                    if (toChapter > (fromChapter ?: 0)) {
                        "CHAPTER-${toChapter + 1}"
                    } else {
                        "CHAPTER-${toChapter + 1}"
                    }

                type == "skip" && seconds != null -> {
                    val prefix = if (event.eventType == HistoryEventType.SEEK_FORWARD) "FFW" else "REW"
                    // Minutes use integer division, so 90 seconds forward reads "FFW-1m" and 30
                    // seconds back reads "REW-30s".
                    if (seconds >= 60) "$prefix-${seconds / 60}m" else "$prefix-${seconds}s"
                }

                type == "slider" -> "SLIDER"
                event.eventType == HistoryEventType.PLAY -> "PLAY"
                event.eventType == HistoryEventType.PAUSE -> "PAUSE"
                event.eventType == HistoryEventType.REMOTE_SYNC -> null
                event.eventType == HistoryEventType.SYNC_CONFLICT -> null
                else -> event.eventType.name
            }
        }

        // Falls back to the supplied label when the metadata has no device name.
        val deviceName = event.metadata["device_name"] ?: anotherDeviceLabel
        val eventLabel = eventLabelKind ?: when (event.eventType) {
            HistoryEventType.REMOTE_SYNC -> stringResource("history_dialog_sync_from", deviceName)
            HistoryEventType.SYNC_CONFLICT -> stringResource("history_dialog_conflict_with", deviceName)
            else -> event.eventType.name
        }

        // Positions are divided by playback speed, which defaults to 1.0 when missing or
        // unparseable, so to_position 60000 at speed 2.0 becomes 30000. Yields a "from → to" range
        // only when from_position parses, otherwise null.
        val positionKind = remember(event.metadata, event.positionMs) {
            val speed = event.metadata["speed"]?.toFloatOrNull() ?: 1.0f
            val fromPosition = event.metadata["from_position"]?.toLongOrNull()
            val toPositionRaw = event.metadata["to_position"]?.toLongOrNull() ?: event.positionMs

            val scaledToPosition = (toPositionRaw.toDouble() / speed).toLong()
            if (fromPosition != null) {
                val scaledFromPosition = (fromPosition.toDouble() / speed).toLong()
                "${formatDuration(scaledFromPosition)} → ${formatDuration(scaledToPosition)}"
            } else {
                null
            }
        }
        // Without a start position, recomputes the scaled target and shows it through the position
        // string resource.
        val positionText = positionKind ?: run {
            val speed = event.metadata["speed"]?.toFloatOrNull() ?: 1.0f
            val toPositionRaw = event.metadata["to_position"]?.toLongOrNull() ?: event.positionMs
            val scaledToPosition = (toPositionRaw.toDouble() / speed).toLong()
            stringResource("history_dialog_position", formatDuration(scaledToPosition))
        }

        // Keyed on the callback and the event so the click lambda is reused across recompositions.
        val onClick = remember(onEventSelected, event) { selectEventAction(onEventSelected, event) }
        ListItem(
            headlineContent = { EventHeadline(event, eventLabel) },
            modifier = Modifier.clickable(onClick = onClick),
            supportingContent = {
                EventSupporting(positionText = positionText, timeText = timeStr)
            },
            trailingContent = { DeleteEventButton(onDeleteEvent, event, deleteEventCd)() },
        )
        // Every row ends with a divider, including the last one.
        HorizontalDivider(Modifier, DividerDefaults.Thickness, DividerDefaults.color)
    }
}

/**
 * Binds the event into a no-argument callback for clickable.
 */
private fun selectEventAction(onEventSelected: (HistoryEventInfo) -> Unit, event: HistoryEventInfo): () -> Unit = { onEventSelected(event) }

@Composable
private fun EventHeadline(event: HistoryEventInfo, eventLabel: String) {
    // Brief events are drawn in the muted variant color.
    Text(eventLabel, style = MaterialTheme.typography.bodyLarge, color = if (event.isBrief) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
}

/**
 * Stacks the position above the time, and draws the time in the muted color.
 */
@Composable
private fun EventSupporting(positionText: String, timeText: String) {
    Column {
        Text(positionText, style = MaterialTheme.typography.bodySmall)
        Text(timeText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
