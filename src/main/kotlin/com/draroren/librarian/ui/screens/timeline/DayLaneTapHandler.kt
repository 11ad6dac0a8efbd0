package com.draroren.librarian.ui.screens.timeline

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.draroren.librarian.domain.model.ListeningSegment

/**
 * Tap dispatcher for a device's lane: resolves the tapped X position into a timestamp, and
 * toggles whatever [ListeningSegment] covers that moment (or clears the selection if you tap empty
 * space).
 */
private class DayLaneTapHandler(
    private val dayStartMs: Long,
    private val startHour: Int,
    private val displayedMs: Long,
    private val deviceSegments: List<ListeningSegment>,
    private val onSegmentSelected: (ListeningSegment?) -> Unit,
    private val selectedSegment: ListeningSegment?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val fraction = offset.x / size.width
            // Tap X maps linearly onto the shown window from startHour; e.g. fraction 0.5,
            // startHour 6, displayedMs 12 h gives dayStartMs + 12 h.
            val tapped = dayStartMs + startHour * 3_600_000L +
                (fraction * displayedMs).toLong()
            // Both ends are inclusive, so a tap on a shared boundary picks the first match in list
            // order.
            val hit = deviceSegments.firstOrNull { tapped in it.startMs..it.endMs }
            // Tapping the selected segment again, or empty space, passes null.
            onSegmentSelected(if (hit == selectedSegment) null else hit)
        }
    }
}
