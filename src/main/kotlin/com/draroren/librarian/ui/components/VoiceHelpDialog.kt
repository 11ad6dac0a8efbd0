/*
 * Shows a modal list of spoken command phrases grouped by topic. The OK button and a dismiss
 * request both call onDismiss, so the caller alone decides when the dialog disappears. The entries
 * are literal display text passed to HelpCommandItem and CommandText; nothing here matches or runs
 * a command.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun VoiceHelpDialog(onDismiss: () -> Unit) {
    // The text slot scrolls vertically because five groups of entries can be taller than the
    // dialog on short screens.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) { Text("OK") }
        },
        title = { Text("Available Commands") },
        text = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Groups appear in this order on screen; add a new phrase inside the matching
                // group so the headings stay accurate.
                HelpCommandItem("Player Controls:") {
                    CommandText("Play / Pause")
                    CommandText("Adjust Volume (e.g. \"Volume up 2\")")
                    CommandText("Set Speed (e.g. \"Set speed to 1.5\")")
                    CommandText("Rewind / Fast forward (e.g. \"Rewind 1 minute\")")
                    CommandText("Go to chapter [Num/Name]")
                    CommandText("Sleep timer (e.g. \"Sleep timer 30m\")")
                    // Examples in quotes show the spoken form, with escaped quotes kept inside the
                    // Kotlin string literal.
                    CommandText("Set playlist position (e.g. \"Playlist 1a\")")
                }
                HelpCommandItem("Seekbar Scrubbing:") {
                    CommandText("Nudge: Rewind / Fast forward")
                    CommandText("Jump: \"Set time to\" or \"Skip to\"")
                }
                HelpCommandItem("Search & Browse:") {
                    CommandText("Browse: \"Browse authors\" / \"Browse series\"")
                    CommandText("Search: \"Search for [Book]\" or \"Load book\"")
                }
                HelpCommandItem("Reading & Navigation:") {
                    CommandText("Read: \"Speak page\" / \"Read screen\"")
                    CommandText("Scroll: \"Scroll up\" / \"Scroll down\"")
                }
                // Last group; new sections go after it, inside the same scrolling Column.
                HelpCommandItem("Library Management:") {
                    CommandText("Download: \"Download current book\"")
                    CommandText("Clear: \"Clear download cache\"")
                }
            }
        }
    )
}
