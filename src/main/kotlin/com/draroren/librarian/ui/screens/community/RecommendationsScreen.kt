/*
 * Shows recommendations the user received and sent, plus a sharing setting, across three tabs.
 * RecommendationsStateHolder owns the data and actions, and the screen only reads its state flow.
 * It starts loading on first composition, and every button calls back into it. A status line for
 * loading, unavailability or failure sits above the tab content, which still draws beneath it.
 */
package com.draroren.librarian.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.domain.community.CommunityMode
import com.draroren.librarian.domain.community.CommunityRepository
import com.draroren.librarian.domain.community.RecommendationReaction
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.notifications.reactionLabelKey
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Recommendations received and sent, with reactions, and the sharing setting. */
@Composable
fun RecommendationsScreen(
    onBack: () -> Unit,
    onBookClick: (Int) -> Unit,
    repository: CommunityRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    // The holder is remembered on repository and scope, so a new one is created only if either
    // changes. The scope it receives is cancelled when the screen leaves composition.
    val holder = remember(repository, scope) { RecommendationsStateHolder(repository, scope) }
    val state by holder.state.collectAsState()
    // The tab index is local to this composition and starts at 0 again each time the screen is
    // entered. Index 0 is the inbox, 1 is sent, and any other value shows settings.
    var tab by remember { mutableIntStateOf(0) }
    // This effect is keyed on the holder, so load runs once per holder rather than on every
    // recomposition.
    LaunchedEffect(holder) { holder.load() }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("recommendations_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            PrimaryTabRow(selectedTabIndex = tab) {
                listOf("recommendations_inbox", "recommendations_sent", "recommendations_settings").forEachIndexed { index, key ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(key)) })
                }
            }
            when {
                // The first true branch wins, so loading hides both the mode message and retry.
                // For example, if the state is loading and loadFailed at once, only the spinner
                // shows. When mode is not FULL, no retry appears even if the load failed.
                state.isLoading -> CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                state.mode != CommunityMode.FULL -> Text(stringResource("recommendations_unavailable"), modifier = Modifier.padding(16.dp))
                // Retry calls the same load used on entry.
                state.loadFailed -> TextButton(onClick = holder::load) { Text(stringResource("retry")) }
            }
            when (tab) {
                // Only inbox items get actions: two reactions and a dismiss, each tied to that
                // recommendation's id.
                0 -> RecommendationList(state.inbox, onBookClick) { rec ->
                    Row {
                        // Each of the two offered reactions is sent with a null reply.
                        listOf(RecommendationReaction.THANKS, RecommendationReaction.LOVED).forEach { reaction ->
                            TextButton(
                                onClick = { holder.respond(rec.id, reaction, null) },
                                enabled = rec.id !in state.pendingIds,
                            ) { Text(stringResource(reactionLabelKey(reaction))) }
                        }
                        // All three buttons are disabled while the recommendation's id is in
                        // pendingIds, so they cannot be tapped again for that item until the
                        // holder removes it.
                        TextButton(onClick = { holder.dismiss(rec.id) }, enabled = rec.id !in state.pendingIds) {
                            Text(stringResource("dismiss"))
                        }
                    }
                }
                // Sent items use the same row layout, with sent = true and an empty actions slot.
                1 -> RecommendationList(state.sent, onBookClick, sent = true) { }
                else -> state.settings?.let { settings ->
                    ListItem(
                        headlineContent = { Text(stringResource("recommendations_share_progress")) },
                        trailingContent = { Switch(checked = settings.shareProgress, onCheckedChange = holder::setShareProgress) },
                    )
                }
            }
        }
    }
}

@Composable
private fun RecommendationList(
    items: List<CommunityRecommendationDto>,
    onBookClick: (Int) -> Unit,
    sent: Boolean = false,
    actions: @Composable (CommunityRecommendationDto) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Keying rows by recommendation id keeps each row's identity stable when the list changes.
        items(items, key = { it.id }) { rec ->
            ListItem(
                // The other person: who sent it to me, or whom I sent it to.
                overlineContent = (if (sent) rec.recipient else rec.sender)?.name?.let { name -> { Text(name) } },
                headlineContent = { Text(rec.book?.title ?: "#${rec.bookId}") },
                supportingContent = {
                    Column {
                        // The optional personal message is shown first.
                        rec.message?.let { Text(it) }
                        // fromWire turns the raw reaction into an enum. It returns null for an
                        // absent or unrecognised value, which leaves the translated label null.
                        val reaction = RecommendationReaction.fromWire(rec.reaction)?.let { stringResource(reactionLabelKey(it)) }
                        // An unrecognised reaction falls back to its raw text. For example, a raw
                        // reaction "x" with reply "Sure" renders as "x · Sure", and if both are
                        // null no line is drawn.
                        listOfNotNull(reaction ?: rec.reaction, rec.reply).takeIf { it.isNotEmpty() }?.let {
                            Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        }
                        // The caller's actions are drawn below the text, inside the supporting
                        // content.
                        actions(rec)
                    }
                },
                modifier = Modifier.clickable { onBookClick(rec.bookId) },
            )
            // A divider follows every row, including the last.
            HorizontalDivider()
        }
    }
}
