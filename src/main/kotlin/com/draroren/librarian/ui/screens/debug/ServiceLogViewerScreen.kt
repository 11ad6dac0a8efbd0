/*
 * Displays a service log as cards, one per app run, with newest runs and lines on top. The
 * composable reads the whole log text through ServiceLogManager and keeps it in one state value.
 * Refresh, clear and the initial load all write that value, and parseAppRunGroups turns it into
 * the card list. Share sends the raw text, and a long press on a card copies that card's lines.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.draroren.librarian.domain.debug.ServiceLogManager
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.ui.util.rememberCopyToClipboard
import com.draroren.librarian.ui.util.shareFile
import com.draroren.librarian.ui.util.stringResource

/**
 * Any line containing this text starts a new group, and whatever follows it on the line becomes
 * the group's title.
 */
private const val APP_RUN_MARKER = "[APP_RUN]"

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ServiceLogViewerScreen(navController: NavController) {
    val copyToClipboard = rememberCopyToClipboard()
    // The placeholder is parsed like real log text, so until the load finishes the screen shows
    // one "App Run" card holding the loading message.
    val logContent = remember { mutableStateOf(getString("service_log_loading")) }

    // The Unit key runs this only once, when the screen enters composition; later reloads come
    // from the refresh and delete buttons.
    LaunchedEffect(Unit) {
        logContent.value = ServiceLogManager.getLogContent()
    }

    // Keyed on the text, so the log is re-parsed only when the content actually changes, not on
    // every recomposition.
    val sections = remember(logContent.value) { parseAppRunGroups(logContent.value) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("service_heartbeat_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = { logContent.value = ServiceLogManager.getLogContent() }) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource("refresh"))
                    }
                    val shareTitle = stringResource("service_log_share_title")
                    IconButton(onClick = {
                        shareFile(
                            "service_heartbeat.log",
                            logContent.value.encodeToByteArray(),
                            "text/plain",
                            shareTitle
                        )
                    }) {
                        Icon(Icons.Default.Share, contentDescription = stringResource("share"))
                    }
                    IconButton(onClick = {
                        ServiceLogManager.clearLog()
                        logContent.value = ServiceLogManager.getLogContent()
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource("delete"))
                    }
                }
            )
        }
    ) { padding ->
        if (sections.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource("service_log_no_logs"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(sections) { section ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    copyToClipboard(section.lines.joinToString("\n"))
                                }
                            ),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(
                                text = section.title,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(bottom = 4.dp)
                            )
                            section.lines.forEach { line ->
                                Text(
                                    text = line,
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Splits the log into groups started by app-run marker lines; newest group and newest line first.
private fun parseAppRunGroups(logContent: String): List<AppRunLogGroup> {
    // Text that is blank or exactly "Log file empty" gives an empty list, which shows the no-logs
    // message instead of a card.
    if (logContent.isBlank() || logContent == "Log file empty") return emptyList()
    // Blank lines are dropped first, so they never form content or make a group non-empty.
    val lines = logContent.lines().filter { it.isNotBlank() }
    if (lines.isEmpty()) return emptyList()

    val groups = mutableListOf<AppRunLogGroup>()
    // Lines that come before the first marker are grouped under this default title.
    var activeTitle = "App Run"
    var activeLines = mutableListOf<String>()

    lines.forEach { line ->
        if (line.contains(APP_RUN_MARKER)) {
            // Skipping empty groups means a log that starts with a marker does not produce a
            // leading empty card.
            if (activeLines.isNotEmpty()) {
                // asReversed returns a reversed view of the same list, so activeLines is
                // reassigned to a fresh list below rather than cleared.
                groups.add(AppRunLogGroup(activeTitle, activeLines.asReversed()))
            }
            val marker = line.substringAfter(APP_RUN_MARKER).trim()
            activeTitle = marker.ifBlank { "App Run" }
            // The marker line stays in its group as the first line, so after reversal it appears
            // last. For example, "a", "[APP_RUN] start", "b" gives groups ("App Run", [a]) and
            // ("start", [b, marker]), and the "start" card is shown first.
            activeLines = mutableListOf(line)
        } else {
            activeLines.add(line)
        }
    }

    if (activeLines.isNotEmpty()) {
        // Closes the final group, which has no marker after it to trigger the add inside the loop.
        groups.add(AppRunLogGroup(activeTitle, activeLines.asReversed()))
    }
    return groups.asReversed()
}
