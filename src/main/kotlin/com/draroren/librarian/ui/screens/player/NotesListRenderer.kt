/*
 * Renders a player-skin element that lists the current book's notes under a search field, with a
 * floating button and an editor dialog for adding, editing and deleting them. Notes are read from
 * playbackState, while changes go to the injected NoteRepository inside coroutines. Seeking and
 * opening linked files are sent as strings through onAction. Two remembered states, showNoteDialog
 * and editingNote, decide whether the dialog shows and whether it edits a note or creates one.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.ui.screens.notes.NotesTab
import com.draroren.librarian.ui.screens.notes.components.NoteEditorDialog
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** List of book notes with a search field and add/edit/delete controls. */
class NotesListRenderer(private val theme: ColorTheme) : ElementRenderer {

    @Composable
    override fun Render(
        element: SkinElement, playbackState: PlaybackState,
        onAction: (String) -> Unit, scaleX: Float, scaleY: Float,
        parentBackground: Color?,
    ) {
        // May be null, in which case the outer Box gets no background modifier.
        val baseBg = resolveBackgroundColor(element, theme)
        val noteRepository = koinInject<NoteRepository>()
        // Scope tied to this composition, so repository calls launched from click handlers are
        // cancelled when the element leaves the screen.
        val scope = rememberCoroutineScope()
        var showNoteDialog by remember { mutableStateOf(false) }
        // Null means the dialog creates a note; a note means it edits that note.
        var editingNote by remember { mutableStateOf<BookNote?>(null) }

        val bookId = playbackState.bookId
        // Reset the search filter whenever the book changes.
        var searchQuery by remember(bookId) { mutableStateOf("") }
        // Recomputed only when the notes list or the query changes. The query is trimmed, so a
        // blank query shows all notes; otherwise the match is a case-insensitive substring test on
        // content.
        val displayedNotes = remember(playbackState.notes, searchQuery) {
            val q = searchQuery.trim()
            if (q.isEmpty()) playbackState.notes
            else playbackState.notes.filter { it.content.contains(q, ignoreCase = true) }
        }

        Box(modifier = Modifier.fillMaxSize().let { if (baseBg != null) it.background(baseBg) else it }, contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = searchQuery, onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                    placeholder = { Text("Search notes") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                )
                // Weight gives the notes list all the height left below the search field.
                Box(modifier = Modifier.weight(1f)) {
                    // Deletion is skipped for negative ids. A jump is sent as a fraction of the
                    // total duration, clamped to 0..1: 30000 ms of 120000 ms becomes "seek:0.25".
                    // With a total of zero or less nothing is sent.
                    NotesTab(
                    notes = displayedNotes,
                    onEditNote = { note -> editingNote = note; showNoteDialog = true },
                    onOpenLinkedFile = { note -> onAction("open-linked-file:${note.id}") },
                    onDeleteNote = { note -> if (note.id >= 0) scope.launch { noteRepository.deleteNote(note.id) } },
                    onJumpToPosition = { timestampMs ->
                        val totalDur = playbackState.totalDurationMs
                        if (totalDur > 0) onAction("seek:${(timestampMs.toFloat() / totalDur).coerceIn(0f, 1f)}")
                    },
                    horizontalPadding = 0.dp,
                )
                }
            }

            // Clearing editingNote before showing the dialog puts it in create mode.
            FloatingActionButton(onClick = { editingNote = null; showNoteDialog = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) { Icon(Icons.Default.Add, contentDescription = "Add note") }
        }

        if (showNoteDialog) {
            // Copied into a local so the onDelete lambda and null check work on one non-null
            // snapshot.
            val existingNote = editingNote
            val currentPos = playbackState.currentPositionMs
            // The dialog closes at once on save even when there is no book id, in which case
            // nothing is stored. The delete button is offered only when an existing note is being
            // edited.
            NoteEditorDialog(
                editingNote = existingNote,
                onSave = { content, isPublic, timestampMs, colorTag ->
                    showNoteDialog = false
                    playbackState.bookId?.let { id ->
                        scope.launch {
                            val existing = editingNote
                            // An update keeps the note's stored timestamp, since only a new insert
                            // takes the timestamp from the dialog.
                            if (existing != null) noteRepository.updateNote(existing.id, content, isPublic, colorTag)
                            else noteRepository.insertNote(id, content, isPublic, timestampMs, colorTag)
                        }
                    }
                },
                onDismiss = { showNoteDialog = false },
                onDelete = if (existingNote != null) { { showNoteDialog = false; scope.launch { noteRepository.deleteNote(existingNote.id) } } } else null,
                currentPositionMs = currentPos,
            )
        }
    }
}
