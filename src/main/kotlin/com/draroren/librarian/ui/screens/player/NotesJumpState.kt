package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/** Requests from the player controls to show the notes page of the cover/notes pane; each request gets a new id. */
class NotesJumpState {
    var requestId by mutableLongStateOf(0L)
        private set

    fun requestJump() {
        requestId++
    }
}

/** The player's notes-jump requests, read by the cover/notes pane. */
val LocalNotesJumpRequest = compositionLocalOf<NotesJumpState?> { null }
