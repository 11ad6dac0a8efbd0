/*
 * Renders the badge collection from a view model's UI state flow in one lazy column: a totals
 * line, category filter chips with earned/total counts, sort chips, the badge list and a
 * leaderboard. Filtering and ordering are recomputed in the composable on every recomposition from
 * the state's full badge list, selected category and sort order. The chips only send the new
 * choice to the view model. A toast for the first unannounced badge is layered over the list, and
 * dismissing it asks the view model to mark that one badge, so the next one in the list can
 * appear.
 */
package com.draroren.librarian.ui.screens.badges

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.BadgeNotificationToast
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.Column

/** Earned badges and the next tier of each series, by category, with totals. */
@Composable
fun BadgeScreen(
    navController: NavController,
    viewModel: BadgeViewModel = koinInject(),
) {
    // Any state change recomposes the whole screen and recomputes the filtered and ordered list
    // below.
    val uiState by viewModel.uiState.collectAsState()
    // Categories and the leaderboard are loaded when the screen opens.
    LaunchedEffect(viewModel) {
        // The two loads are called in order inside one effect coroutine. Keyed on the view model,
        // they repeat only if a different instance is passed in.
        viewModel.loadBadgesByCategory()
        viewModel.loadLeaderboard()
    }
    // A null selection keeps every badge. Otherwise only badges whose category equals the
    // selection remain, and a selection that matches none leaves an empty list and the empty
    // message.
    val shown = uiState.badges.filter { uiState.selectedCategory == null || it.category == uiState.selectedCategory }
    // In progression order, BadgeUiState.nextInProgressionWithHidden chooses and orders the cards
    // from the filtered badges, and only each result's badge is kept.
    val cards = if (uiState.sortOrder == BadgeSortOrder.PROGRESSION) {
        BadgeUiState.nextInProgressionWithHidden(shown).map { it.badge }
    } else {
        // Recent order compares earnedAt as strings, descending, with null read as empty. Badges
        // without an earned time therefore sort after every one that has it.
        shown.sortedByDescending { it.earnedAt.orEmpty() }
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("badges_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The totals line waits for stats. Its earned count comes from the full badge list
                // rather than the filtered one, while the total and the points come from stats.
                uiState.stats?.let { stats ->
                    item {
                        Text(
                            "${uiState.badges.count { it.earned }} / ${stats.totalBadges} · ${stats.totalPoints}",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                        item {
                            // The All chip clears the filter by sending null, and it is the
                            // selected chip only when no category is chosen.
                            FilterChip(
                                selected = uiState.selectedCategory == null,
                                onClick = { viewModel.filterByCategory(null) },
                                label = { Text(stringResource("badges_all")) },
                            )
                        }
                        // Selection is matched on the category's key field, while the label shows
                        // its display name and counts, such as "Reading 3/10".
                        items(uiState.categories) { category ->
                            FilterChip(
                                selected = uiState.selectedCategory == category.category,
                                onClick = { viewModel.filterByCategory(category.category) },
                                label = { Text("${category.categoryName} ${category.earnedInCategory}/${category.totalInCategory}") },
                            )
                        }
                    }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                        // There is one chip per BadgeSortOrder entry, and any order other than
                        // PROGRESSION gets the recent label.
                        items(BadgeSortOrder.entries) { order ->
                            FilterChip(
                                selected = uiState.sortOrder == order,
                                onClick = { viewModel.setSortOrder(order) },
                                label = { Text(stringResource(if (order == BadgeSortOrder.PROGRESSION) "badges_sort_progression" else "badges_sort_recent")) },
                            )
                        }
                    }
                }
                // The loading, error and empty items are independent. An error with no cards and
                // no load in progress shows both the error and the empty message.
                if (uiState.isLoading) item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
                uiState.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
                // The empty message is held back while loading, so it does not appear before the
                // first badges arrive.
                if (!uiState.isLoading && cards.isEmpty()) item { Text(stringResource("badges_empty"), modifier = Modifier.padding(16.dp)) }
                // Badge ids are the item keys, so they must be unique within cards, because
                // Compose lazy lists reject duplicate keys.
                items(cards, key = { it.id }) { badge ->
                    ListItem(
                        leadingContent = {
                            Icon(
                                if (badge.earned) Icons.Default.EmojiEvents else Icons.Default.Lock,
                                contentDescription = null,
                                tint = if (badge.earned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                            )
                        },
                        headlineContent = { Text(badge.name) },
                        supportingContent = {
                            Column {
                                Text(badge.description, style = MaterialTheme.typography.bodySmall)
                                if (!badge.earned) {
                                    // The 0–100 percentage is scaled to the 0–1 fraction the bar
                                    // takes, so 45 becomes 0.45.
                                    LinearProgressIndicator(progress = { badge.progressPercentage / 100f })
                                } else {
                                    // Earned badges show the readable earned time instead of a
                                    // bar, or nothing when that time is null.
                                    badge.earnedAtHuman?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                                }
                            }
                        },
                        trailingContent = { Text("${badge.points}") },
                    )
                }
                // The leaderboard header and rows appear only when at least one entry is loaded.
                if (uiState.leaderboard.isNotEmpty()) {
                    item {
                        Text(
                            stringResource("badges_leaderboard_title"),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // Rows are keyed by rank, so ranks must be unique within the leaderboard.
                    items(uiState.leaderboard, key = { "rank-${it.rank}" }) { entry ->
                        ListItem(
                            leadingContent = { Text("${entry.rank}", style = MaterialTheme.typography.titleMedium) },
                            headlineContent = { Text(entry.displayName) },
                            trailingContent = { Text("${entry.totalBadges} · ${entry.totalPoints}") },
                        )
                    }
                }
            }
            // Badges the server has awarded but not yet announced, one at a time; dismissing marks it announced.
            uiState.unnotifiedBadges.firstOrNull()?.let { badge ->
                BadgeNotificationToast(
                    badge = badge,
                    onDismiss = { viewModel.markBadgesAsNotified(listOf(badge.id)) },
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
    }
}
