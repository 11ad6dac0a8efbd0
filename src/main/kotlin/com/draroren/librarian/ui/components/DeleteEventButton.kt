/*
 * Shows a delete icon button that passes the given event's id to the delete callback when clicked.
 * Callers build an instance with the callback, event and content description, then invoke it
 * inside composition; one private helper builds the click lambda and another draws the icon.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.HistoryEventInfo
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon

internal class DeleteEventButton(
    private val onDeleteEvent: (String) -> Unit,
    private val event: HistoryEventInfo,
    private val deleteEventCd: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remembered per callback and event, so recompositions reuse the same click lambda until
        // either one changes.
        val onClick = remember(onDeleteEvent, event) { deleteEventAction(onDeleteEvent, event) }
        // The 40 dp button is twice the 20 dp icon drawn by DeleteEventIcon.
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(40.dp),
        ) {
            DeleteEventIcon(deleteEventCd)
        }
    }
}

/**
 * The id is read from the captured event each time the lambda runs.
 */
private fun deleteEventAction(onDeleteEvent: (String) -> Unit, event: HistoryEventInfo): () -> Unit = { onDeleteEvent(event.id) }

@Composable
private fun DeleteEventIcon(contentDescription: String) {
    Icon(Icons.Default.Delete, contentDescription = contentDescription, modifier = Modifier.size(20.dp))
}
