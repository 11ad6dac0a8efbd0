/*
 * Holds the voice command help content as composable lambdas stored in vals of a singleton object,
 * so each lambda is created once with the object and the same instance is returned on every read.
 * There is a confirm-button label, a title, a scrollable body, and a wrapper around that body. The
 * wrapper, voiceHelpContentContent, runs voiceHelpBodyContent inside ProvideTextStyle with
 * bodySmall, which sets the ambient text style for everything in the body. Text calls that pass
 * their own style, such as the intro and the headings, override that ambient style. Bullet lines
 * pass no style, so they take the provided one.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.ui.util.stringResource

/**
 * Shared composable content of the voice command help dialog.
 */
internal object ComposableSingletonsVoiceHelpDialog {

    // Label of the dialog's confirm button
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource("ok"),
        )
    }

    /**
     * The title is a literal string passed straight to Text instead of going through
     * stringResource as the button label does. Its titleLarge style is set explicitly, so it
     * ignores any surrounding text style.
     */
    val voiceCommandsTitleContent: @Composable () -> Unit = {
        Text(
            text = "Voice Commands",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    // Scrollable list of the supported voice commands, grouped by topic
    val voiceHelpBodyContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This intro sets bodyMedium explicitly, so it stays bodyMedium even under the
            // bodySmall that voiceHelpContentContent provides. Above it, the outer Column's
            // verticalScroll with rememberScrollState keeps the scroll position across
            // recompositions and lets the long list scroll when it is taller than its space.
            Text(
                text = "You can control playback hands-free using voice commands. Tap the voice button and speak naturally. Book and chapter names don't need to be exact — a close match works.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each topic is its own inner Column with 4.dp between its heading and bullets. The
            // outer Column puts 12.dp between topics, so the groups read as separate blocks.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Headings set the primary color and titleSmall explicitly. Because of that, the
                // wrapper's bodySmall does not change their size.
                Text(
                    text = "Playback",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Bullet lines pass no style and inherit the ambient text style. That is bodySmall
                // when the body is shown through voiceHelpContentContent, and whatever style the
                // caller provides when voiceHelpBodyContent is used directly.
                Text(text = "• \"Play\" or \"Start\"")
                Text(text = "• \"Pause\" or \"Stop\"")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Skipping & Seeking",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = "• \"Rewind 30 seconds\" or \"Go back 2 minutes\"")
                Text(text = "• \"Forward 1 minute\" or \"Skip 15 seconds\"")
                // The 30-second defaults here are display text only. Nothing in this file applies
                // them to playback.
                Text(text = "• \"Rewind\" (default 30s) / \"Forward\" (default 30s)")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Books",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = "• \"Switch to book [title]\" or \"Change book to [title]\"")
                Text(text = "• \"Open [title]\" or \"Read [title]\"")
                Text(text = "• \"Start reading [title]\" or \"Listen to [title]\"")
                Text(text = "• \"List my books\" or \"What book is this?\"")
                Text(text = "• \"What am I currently reading?\" (books in progress)")
                Text(text = "• \"Books like dragons\" or \"Find books about time travel\"")
                Text(text = "• \"Tell me about [title]\" or \"What's [title] about?\"")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Navigation & Settings",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = "• \"Go to library\", \"Open browse\", \"Go to settings\"")
                Text(text = "• \"Show statistics\", \"Open queue\", \"Show favorites\"")
                Text(text = "• \"Switch to dark theme\" or \"Use light theme\"")
                Text(text = "• \"Turn off wifi only downloads\"")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Reporting a Bug",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // This entry spans three separate Text items. Each one is spaced 4.dp apart like a
                // new bullet.
                Text(text = "• \"Report a bug\" or \"Give feedback\" starts a short conversation:")
                // The leading spaces are literal characters in the string. They line up the
                // continuation text under the bullet's words only roughly, because the text is not
                // in a fixed-width font.
                Text(text = "   what kind of feedback, what happened, whether to include")
                Text(text = "   book/account info and logs, then a spoken confirmation.")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Chapters",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = "• \"Next chapter\" or \"Previous chapter\"")
                Text(text = "• \"Chapter 5\" or \"Chapter two\"")
                Text(text = "• \"Go to chapter [name]\"")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Playback Speed",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(text = "• \"Speed 1.5\" or \"1.25x\"")
                // The +0.1x and -0.1x steps, like 1.0x below, are wording shown to the user, not
                // values used anywhere in this code.
                Text(text = "• \"Faster\" or \"Speed up\" (+0.1x)")
                Text(text = "• \"Slower\" or \"Slow down\" (-0.1x)")
                Text(text = "• \"Normal speed\" (1.0x)")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Sleep Timer",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Each example pairs a full phrase with a shorter variant, as in the other
                // sections.
                Text(text = "• \"Sleep in 30 minutes\" or \"Timer 15 mins\"")
                Text(text = "• \"Cancel sleep timer\" or \"Stop timer\"")
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Other Controls",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // This is the last group, and its closing brace ends the outer scrolling Column.
                Text(text = "• \"Add bookmark\" or \"Bookmark\"")
                Text(text = "• \"Show bookmarks\" or \"History\"")
                Text(text = "• \"Drive mode\" or \"Exit drive mode\"")
            }
        }
    }

    // Body content rendered with the small body text style
    val voiceHelpContentContent: @Composable () -> Unit = {
        ProvideTextStyle(MaterialTheme.typography.bodySmall, voiceHelpBodyContent)
    }
}
