/*
 * Holds four composable lambdas for the messages screen: back, history and add icons, plus a
 * sample rendering of MessagesList. Each icon's label comes from stringResource by key, so its
 * accessibility text is read from the app's strings. The sample wraps two received HistoryEntry
 * values in a MessagesUiState and fills the available space. One entry has a title and the other
 * has a null title and a channelId, so both kinds of entry appear. The first entry has the larger
 * timestampMs.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.ui.util.stringResource

/**
 * Each field is created once, when the object is first accessed, and every later reference returns
 * that same lambda instance.
 */
internal object ComposableSingletonsMessagesScreenKt {
    /**
     * Back arrow from the auto-mirrored set, so it points the other way under right-to-left
     * layout; its label uses the back key, the same key the detail screen's back icon uses.
     */
    internal val `lambda$1982224396`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back")
        )
    }

    /**
     * History icon from the default filled set, labelled with the history_title key rather than a
     * key of its own for the content description.
     */
    internal val `lambda$-460665822`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = stringResource("history_title")
        )
    }

    /**
     * Plus icon labelled through messages_compose_cd; it comes from the default set, not the
     * auto-mirrored one, so it is drawn the same way in either layout direction.
     */
    internal val `lambda$-2031333774`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource("messages_compose_cd")
        )
    }

    // Renders the message list with two fixed sample entries and a no-op selection callback.
    internal val `lambda$-122431471`: @Composable () -> Unit = {
        val entries = listOf(
            HistoryEntry(
                kind = HistoryKind.MESSAGE,
                direction = HistoryDirection.RECEIVED,
                nodeId = 2u,
                timestampMs = 1_700_000_000_000L,
                title = "Library notice",
                body = "The server will restart tonight.",
                hops = 1u,
                senderName = "Admin"
            ),
            HistoryEntry(
                kind = HistoryKind.MESSAGE,
                direction = HistoryDirection.RECEIVED,
                nodeId = 1u,
                timestampMs = 1_600_000_000_000L,
                title = null,
                body = "Welcome aboard!",
                hops = 1u,
                senderName = "Admin",
                channelId = 1u
            )
        )
        MessagesList(
            state = MessagesUiState(entries = entries),
            onSelect = { },
            modifier = Modifier.fillMaxSize()
        )
    }
}
