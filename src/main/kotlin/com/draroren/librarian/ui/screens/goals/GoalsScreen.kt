/*
 * Two screens are built on one GoalsViewModel: the goal list and a single goal's detail. Both
 * render its uiState StateFlow and send every user action back to the view model as a call. The
 * list shows errors, an empty message, active goals with edit and delete, and read-only history.
 * Creating and editing share CreateGoalDialog, which only checks for a positive whole number of
 * minutes before calling back. The detail screen finds its goal among the active goals first and
 * then in history. It loads the breakdown on entry and clears it on the way back.
 */
package com.draroren.librarian.ui.screens.goals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/** Period types GoalProgressCalculator knows. */
private val GOAL_PERIODS = listOf("day", "week", "month")

/**
 * Listening goals with their progress; the button adds a listening-time goal, a tap opens the
 * goal's detail.
 */
@Composable
fun GoalsScreen(
    viewModel: GoalsViewModel,
    onNavigateBack: () -> Unit,
    onGoalClick: (Int) -> Unit,
) {
    // Without an initial value, collectAsState requires uiState to be a StateFlow and starts from
    // its current value.
    val uiState by viewModel.uiState.collectAsState()

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("goals_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("generic_back"))
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::showCreateDialog) {
                Icon(Icons.Default.Add, contentDescription = stringResource("goals_create_cd"))
            }
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The general error is shown as given. Only deleteError goes through goalErrorText,
            // where the offline marker becomes the banner text.
            uiState.error?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            uiState.deleteError?.let { error ->
                item { Text(goalErrorText(error), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            // The empty message waits for loading to end, so it does not flash during a load. It
            // can appear together with an error line.
            if (!uiState.isLoading && uiState.listeningGoals.isEmpty()) {
                item { Text(stringResource("goals_empty"), modifier = Modifier.padding(16.dp)) }
            }
            // Active goals are keyed by id while history goals are keyed "history-<id>". A goal
            // with id 7 in both lists therefore gets the keys 7 and "history-7", and LazyColumn
            // never sees a duplicate key.
            items(uiState.listeningGoals, key = { it.id }) { goal ->
                GoalCard(
                    goal,
                    onClick = { onGoalClick(goal.id) },
                    onDelete = { viewModel.deleteListeningGoal(goal.id) },
                    onEdit = { viewModel.startEditGoal(goal) },
                )
            }
            // Goals whose period has ended, as the server keeps them.
            if (uiState.goalHistory.isNotEmpty()) {
                // The section header is added only when history has entries.
                item {
                    Text(
                        stringResource("goals_section_history"),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // History cards get no delete or edit lambda, so GoalCard hides both buttons.
                items(uiState.goalHistory, key = { "history-${it.id}" }) { goal ->
                    GoalCard(goal, onClick = { onGoalClick(goal.id) })
                }
            }
        }
    }

    // Every goal created here uses the "total_hours" metric. The dialog stays open until the view
    // model clears showCreateDialog, and createError is shown inside it.
    if (uiState.showCreateDialog) {
        CreateGoalDialog(
            error = uiState.createError,
            onDismiss = viewModel::dismissCreateDialog,
            onCreate = { period, minutes ->
                viewModel.createListeningGoal(periodType = period, metric = "total_hours", targetMinutes = minutes)
            },
        )
    }
    // The dialog is prefilled from the goal's period and target. Its chips offer only
    // GOAL_PERIODS, so dates are sent back only when the goal's own period lies outside that list
    // and the user picks no chip, because period then keeps the stored value.
    uiState.editingGoal?.let { goal ->
        // The goal's scope goes back unchanged; only the period and target are edited here. Its
        // dates go back only for a period other than the rolling ones, whose dates the server derives.
        CreateGoalDialog(
            error = uiState.editError,
            onDismiss = viewModel::dismissEditDialog,
            onCreate = { period, minutes ->
                viewModel.updateListeningGoal(
                    goalId = goal.id, periodType = period, metric = goal.metric, targetMinutes = minutes,
                    genreId = goal.genreId, playlistId = goal.playlistId, seriesId = goal.seriesId,
                    authorId = goal.authorId, authorName = goal.authorName, bookId = goal.bookId,
                    bookTitle = goal.bookTitle, bookAuthor = goal.bookAuthor,
                    startDate = goal.startDate.takeIf { period !in GOAL_PERIODS },
                    endDate = goal.endDate.takeIf { period !in GOAL_PERIODS },
                )
            },
            initialPeriod = goal.periodType,
            initialMinutes = goal.targetMinutes,
            title = stringResource("goals_edit_dialog_title"),
        )
    }
}

/** The view model marks an offline refusal with [GOALS_OFFLINE_ERROR_MARKER]; it reads as the offline banner. */
@Composable
private fun goalErrorText(error: String): String =
    if (error == GOALS_OFFLINE_ERROR_MARKER) stringResource("goals_offline_banner") else error

/** One goal's progress, the breakdown and a delete button. */
@Composable
fun GoalDetailScreen(
    goalId: Int,
    viewModel: GoalsViewModel,
    onNavigateBack: () -> Unit,
) {
    // The goal is null when its id is in neither list, for example after a deletion. In that case
    // the title falls back to the generic text and no card is shown.
    val uiState by viewModel.uiState.collectAsState()
    val goal = uiState.listeningGoals.firstOrNull { it.id == goalId }
        ?: uiState.goalHistory.firstOrNull { it.id == goalId }
    // The breakdown is loaded once per goalId. A different goalId starts a new load.
    LaunchedEffect(goalId) { viewModel.loadBreakdown(goalId) }

    // The back button calls dismissBreakdown before onNavigateBack, so the breakdown state is
    // cleared through the view model before leaving.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(goal?.let { goalTitle(it) } ?: stringResource("goals_title")) },
                navigationIcon = {
                    IconButton(onClick = { viewModel.dismissBreakdown(); onNavigateBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("generic_back"))
                    }
                },
            )
        },
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The card here has a no-op click and no edit button. Delete also works for a history
            // goal. Navigation does not wait for the deletion, so a failure surfaces as
            // uiState.deleteError, which GoalsScreen renders.
            goal?.let { item { GoalCard(it, onClick = {}, onDelete = { viewModel.deleteListeningGoal(it.id); onNavigateBack() }) } }
            // The breakdown error is shown as given, without the offline-marker mapping.
            uiState.breakdownError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            uiState.breakdown?.let { breakdown ->
                item {
                    // The period bounds are printed exactly as the breakdown carries them.
                    Text(
                        "${breakdown.periodStart} – ${breakdown.periodEnd}",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // Non-null parts are joined with " · ". An entry with only the title "Dune" and 30
                // minutes reads "Dune · 30 min".
                items(breakdown.entries) { entry ->
                    Text(
                        listOfNotNull(entry.date, entry.title, entry.minutes?.let { "$it min" }).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
        }
    }
}

/**
 * The period type is followed by the first non-null scope name, in the order book, series, author,
 * genre, playlist. A "week" goal with only a series name "Saga" reads "week · Saga". When every
 * part is null, the title is an empty string.
 */
private fun goalTitle(goal: ListeningGoalDto): String =
    listOfNotNull(goal.periodType, goal.bookTitle ?: goal.seriesName ?: goal.authorName ?: goal.genreName ?: goal.playlistName)
        .joinToString(" · ")

/** A goal's progress; the edit and delete buttons show only where their actions are given. */
@Composable
private fun GoalCard(goal: ListeningGoalDto, onClick: () -> Unit, onDelete: (() -> Unit)? = null, onEdit: (() -> Unit)? = null) {
    // The whole card is clickable. The icon buttons inside handle their own clicks.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The weight gives the title the leftover width, so the icons stay at the right
                // edge.
                Text(goalTitle(goal), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                onEdit?.let {
                    IconButton(onClick = it) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource("goals_edit_cd"))
                    }
                }
                onDelete?.let {
                    IconButton(onClick = it) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource("goals_delete_cd"))
                    }
                }
            }
            // toInt drops any fraction, so 59.9 shows as 59%.
            Text("${goal.progressMinutes} / ${goal.targetMinutes} min (${goal.progressPercent.toInt()}%)")
            // The bar is clamped while the text is not. At 150% the text still says 150%, but the
            // bar shows 1.0 (full); a negative percent shows an empty bar.
            LinearProgressIndicator(
                progress = { (goal.progressPercent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * By default the dialog starts on "week" (GOAL_PERIODS[1]) with 60 minutes and the new-goal title.
 */
@Composable
private fun CreateGoalDialog(
    error: String?,
    onDismiss: () -> Unit,
    onCreate: (period: String, targetMinutes: Int) -> Unit,
    initialPeriod: String = GOAL_PERIODS[1],
    initialMinutes: Int = 60,
    title: String = stringResource("goals_new_title"),
) {
    // remember has no keys, so the initial values are read only when the dialog first composes.
    // Later changes to initialPeriod or initialMinutes do not reset the fields.
    var period by remember { mutableStateOf(initialPeriod) }
    var minutesText by remember { mutableStateOf(initialMinutes.toString()) }
    // Confirm parses the minutes text and ignores empty text, "0" and values too large for Int,
    // such as "99999999999", leaving the dialog open. A valid number calls onCreate, and closing
    // the dialog is left to the caller. Both an outside tap and cancel call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is labelled with the raw period string.
                    GOAL_PERIODS.forEach { p ->
                        FilterChip(selected = period == p, onClick = { period = p }, label = { Text(p) })
                    }
                }
                // Non-digits are stripped, so "1a2" becomes "12" and a pasted "-5" becomes "5".
                // The field may still end up empty.
                OutlinedTextField(
                    value = minutesText,
                    onValueChange = { minutesText = it.filter(Char::isDigit) },
                    label = { Text(stringResource("goals_target_minutes_label")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The error goes through goalErrorText, so the offline marker shows as the banner
                // text.
                error?.let { Text(goalErrorText(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { minutesText.toIntOrNull()?.takeIf { it > 0 }?.let { onCreate(period, it) } },
            ) { Text(stringResource("goals_save_action")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource("goals_cancel_action")) } },
    )
}
