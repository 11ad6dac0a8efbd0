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
            uiState.error?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            uiState.deleteError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            if (!uiState.isLoading && uiState.listeningGoals.isEmpty()) {
                item { Text(stringResource("goals_empty"), modifier = Modifier.padding(16.dp)) }
            }
            items(uiState.listeningGoals, key = { it.id }) { goal ->
                GoalCard(goal, onClick = { onGoalClick(goal.id) }, onDelete = { viewModel.deleteListeningGoal(goal.id) })
            }
        }
    }

    if (uiState.showCreateDialog) {
        CreateGoalDialog(
            error = uiState.createError,
            onDismiss = viewModel::dismissCreateDialog,
            onCreate = { period, minutes ->
                viewModel.createListeningGoal(periodType = period, metric = "total_hours", targetMinutes = minutes)
            },
        )
    }
}

/** One goal's progress, the breakdown and a delete button. */
@Composable
fun GoalDetailScreen(
    goalId: Int,
    viewModel: GoalsViewModel,
    onNavigateBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val goal = uiState.listeningGoals.firstOrNull { it.id == goalId }
        ?: uiState.goalHistory.firstOrNull { it.id == goalId }
    LaunchedEffect(goalId) { viewModel.loadBreakdown(goalId) }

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
            goal?.let { item { GoalCard(it, onClick = {}, onDelete = { viewModel.deleteListeningGoal(it.id); onNavigateBack() }) } }
            uiState.breakdownError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            uiState.breakdown?.let { breakdown ->
                item {
                    Text(
                        "${breakdown.periodStart} – ${breakdown.periodEnd}",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                items(breakdown.entries) { entry ->
                    Text(
                        listOfNotNull(entry.date, entry.title, entry.minutes?.let { "$it min" }).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
        }
    }
}

private fun goalTitle(goal: ListeningGoalDto): String =
    listOfNotNull(goal.periodType, goal.bookTitle ?: goal.seriesName ?: goal.authorName ?: goal.genreName ?: goal.playlistName)
        .joinToString(" · ")

@Composable
private fun GoalCard(goal: ListeningGoalDto, onClick: () -> Unit, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(goalTitle(goal), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource("goals_delete_cd"))
                }
            }
            Text("${goal.progressMinutes} / ${goal.targetMinutes} min (${goal.progressPercent.toInt()}%)")
            LinearProgressIndicator(
                progress = { (goal.progressPercent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun CreateGoalDialog(
    error: String?,
    onDismiss: () -> Unit,
    onCreate: (period: String, targetMinutes: Int) -> Unit,
) {
    var period by remember { mutableStateOf(GOAL_PERIODS[1]) }
    var minutesText by remember { mutableStateOf("60") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource("goals_new_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GOAL_PERIODS.forEach { p ->
                        FilterChip(selected = period == p, onClick = { period = p }, label = { Text(p) })
                    }
                }
                OutlinedTextField(
                    value = minutesText,
                    onValueChange = { minutesText = it.filter(Char::isDigit) },
                    label = { Text(stringResource("goals_target_minutes_label")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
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
