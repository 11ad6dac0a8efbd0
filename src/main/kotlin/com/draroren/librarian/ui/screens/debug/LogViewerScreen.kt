/*
 * Shows the entries held by AppLogCollector.logs as a list of cards, with a top-bar dropdown that
 * sets a minimum LogLevel. The flow is collected as Compose state, so every emission recomposes
 * the screen. The filtered list is recomputed only when the log list or the chosen level changes.
 * The chosen level and the menu's open flag are remembered locally, so they reset when the screen
 * leaves composition. When no entry passes the filter, a centred placeholder text replaces the
 * list.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.debug.AppLogCollector
import com.draroren.librarian.domain.debug.LogLevel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/** The app log of this run, newest first, filtered by a minimum level. */
@Composable
fun LogViewerScreen(navController: NavController) {
    // collectAsState() with no initial value needs a StateFlow, so the screen starts from the
    // collector's current list rather than an empty one.
    val logs by AppLogCollector.logs.collectAsState()
    // The comparison below uses enum declaration order, so an entry is kept when its level is
    // declared at or after the chosen one.
    var minLevel by remember { mutableStateOf(LogLevel.VERBOSE) }
    var showFilter by remember { mutableStateOf(false) }
    // Keyed on both inputs, so a new log emission or a new menu choice rebuilds the list, and any
    // other recomposition reuses the cached result.
    val shown = remember(logs, minLevel) { logs.filter { it.level >= minLevel } }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("log_viewer_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    Box {
                        // The Box wraps both the button and the menu, so the menu opens anchored
                        // to this button.
                        IconButton(onClick = { showFilter = true }) {
                            Icon(Icons.Default.FilterList, contentDescription = stringResource("log_viewer_cd_filter"))
                        }
                        // Dismissing by tapping outside only closes the menu and leaves minLevel
                        // unchanged.
                        DropdownMenu(expanded = showFilter, onDismissRequest = { showFilter = false }) {
                            // There is one item per enum entry in declaration order. Picking one
                            // updates minLevel, which changes the remember key above and
                            // re-filters the list, and also closes the menu.
                            LogLevel.entries.forEach { level ->
                                DropdownMenuItem(
                                    text = { Text(level.name) },
                                    onClick = { minLevel = level; showFilter = false },
                                )
                            }
                        }
                    }
                },
            )
        }
    ) { padding ->
        if (shown.isEmpty()) {
            // The scaffold padding keeps the placeholder clear of the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource("log_viewer_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys keep each card's identity stable as new entries arrive. LazyColumn rejects
                // duplicate keys, so entry ids must be unique within the list.
                items(shown, key = { it.id }) { entry ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // The header combines timestamp, level and tag. Levels declared at or
                            // after ERROR use the error colour, and all other levels use the muted
                            // colour.
                            Text(
                                "${entry.timestamp}  ${entry.level.name}  ${entry.tag}",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (entry.level >= LogLevel.ERROR) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(entry.message, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                            // The throwable text appears only when present and is cut to 12 lines,
                            // so a long stack trace cannot swamp the card.
                            entry.throwable?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, maxLines = 12)
                            }
                        }
                    }
                }
            }
        }
    }
}
