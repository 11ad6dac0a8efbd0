/*
 * Shows one message from the community history full-screen, built only from the passed
 * HistoryEntry with no state of its own. The top bar has a back button and, when allowed, a reply
 * button. The scrolling body shows a to/from line, the send time, an optional read time, an
 * optional subject, a divider and the message body. Pressing reply hands the counterpart's id,
 * name and a subject from replySubject to the caller, which handles navigation. A preview renders
 * a sample received message.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.stringResource

/**
 * The screen is stateless: going back and replying are left to the caller's callbacks. The reply
 * action appears only when canReply is true and the entry has a counterpartId, so messages with no
 * known counterpart cannot be answered here.
 */
@Composable
fun MessageDetailScreen(
    message: HistoryEntry,
    onNavigateBack: () -> Unit,
    onReply: (recipientUid: Int?, recipientName: String?, replySubject: String) -> Unit,
    canReply: Boolean = true,
) {
    // Inside the content, the scaffold's padding is applied before verticalScroll, so the bar
    // insets stay fixed. The extra 16dp is applied after it, so that margin scrolls along with the
    // text.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("message_detail_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("nav_back_cd"),
                        )
                    }
                },
                actions = {
                    if (canReply && message.counterpartId != null) {
                        // The reply subject is built when the button is clicked, not during
                        // composition.
                        IconButton(
                            onClick = {
                                onReply(
                                    message.counterpartId,
                                    message.counterpartName,
                                    replySubject(message.subject),
                                )
                            },
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Reply,
                                contentDescription = stringResource("messages_reply_cd"),
                            )
                        }
                    }
                },
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SENT entries read "to" the counterpart, and every other direction reads "from".
            val label = if (message.direction == HistoryDirection.SENT)
                "history_to_fmt" else "history_from_fmt"
            Text(
                text = stringResource(label, message.counterpartLabel()),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = formatEntryDateTime(message.createdAtMs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The read line is shown only when readAtMs is non-null.
            message.readAtMs?.let { readAt ->
                Text(
                    text = stringResource("message_detail_read_fmt", formatEntryDateTime(readAt)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(24.dp))

            // A null or blank subject drops both the heading and its 16dp spacer, so the divider
            // follows the 24dp gap directly.
            message.subject?.takeIf { it.isNotBlank() }?.let { subject ->
                Text(
                    text = subject,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(16.dp))
            }

            HorizontalDivider()
            Spacer(Modifier.height(16.dp))

            // The line height is 1.5 times the bodyLarge default, to make long bodies easier to
            // read.
            Text(
                text = message.body,
                style = MaterialTheme.typography.bodyLarge,
                lineHeight = MaterialTheme.typography.bodyLarge.lineHeight * 1.5f,
            )
        }
    }
}

// Prefixes the subject for a reply unless it already starts with the reply prefix.
private fun replySubject(subject: String?): String {
    // A null or blank subject falls back to a localized placeholder subject, so a reply always has
    // something to prefix.
    val base = subject?.takeIf { it.isNotBlank() } ?: getString("message_detail_reply_fallback_subject")
    // Filling the reply template with an empty argument yields the bare prefix. For a template
    // like "Re: %s", that gives "Re: ", which trims to "Re:".
    val prefix = getString("message_detail_reply_subject_fmt", "")
    // The check stops prefixes from stacking as "Re: Re:" on repeated replies, and it is
    // case-sensitive. If the trimmed prefix is empty, startsWith is always true and the base is
    // returned unchanged.
    return if (base.startsWith(prefix.trim())) base else getString("message_detail_reply_subject_fmt", base)
}

@Preview
@Composable
private fun MessageDetailPreview() {
    MaterialTheme {
        // The sample entry is RECEIVED, so the header uses the "from" label. 43200000 ms puts its
        // creation time 12 hours before now.
        MessageDetailScreen(
            message = HistoryEntry(
                kind = HistoryKind.MESSAGE,
                remoteId = 1,
                direction = HistoryDirection.RECEIVED,
                counterpartName = "Admin",
                counterpartId = 1001,
                subject = "Weekly Library Meeting",
                body = "The library will be closed for staff meeting from 2-5 PM on Thursday.",
                createdAtMs = System.currentTimeMillis() - 43200000,
            ),
            onNavigateBack = {},
            onReply = { _, _, _ -> },
        )
    }
}
