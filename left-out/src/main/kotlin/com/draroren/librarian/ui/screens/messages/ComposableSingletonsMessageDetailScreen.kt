/*
 * Holds reusable composable lambdas for the message detail screen: a title text, a title-style
 * wrapper, a back-arrow icon, a reply icon and a sample rendering of MessageDetailScreen. Each
 * lambda is stored once as a field of a single object, so every reference shares one instance.
 * Visible text and icon labels come from stringResource by key. The title is split in two: one
 * lambda draws the text and the wrapper supplies the style.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.ui.util.stringResource

internal object ComposableSingletonsMessageDetailScreenKt {

    /**
     * Title text looked up through stringResource with the key message_detail_title; it has no
     * style of its own and takes the one the wrapper below provides when passed as its content.
     */
    internal val `lambda$-90473963`: @Composable () -> Unit = {
        Text(text = stringResource("message_detail_title"))
    }

    /**
     * Applies MaterialTheme's titleMedium style to the title lambda above, which it reads from its
     * field each time it runs.
     */
    internal val `lambda$-163819674`: @Composable () -> Unit = {
        ProvideTextStyle(value = MaterialTheme.typography.titleMedium, content = `lambda$-90473963`)
    }

    /**
     * Back arrow from the auto-mirrored set, so it flips under right-to-left layout; the content
     * description from the back key labels it for screen readers.
     */
    internal val `lambda$605473478`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back")
        )
    }

    /**
     * Reply icon, also auto-mirrored, labelled through the message_detail_reply_cd key.
     */
    internal val `lambda$-1636029804`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Reply,
            contentDescription = stringResource("message_detail_reply_cd")
        )
    }

    // Renders the detail screen with a fixed sample entry and no-op callbacks.
    internal val `lambda$1572202823`: @Composable () -> Unit = {
        MessageDetailScreen(
            entry = HistoryEntry(
                kind = HistoryKind.MESSAGE,
                direction = HistoryDirection.RECEIVED,
                nodeId = 1u,
                timestampMs = 1_678_886_400_000L,
                title = "Hello there",
                body = "This is a test message body that might be long enough to wrap around multiple lines.",
                hops = 3u,
                senderName = "Alice"
            ),
            onBack = {},
            onReply = { _, _, _ -> }
        )
    }
}
