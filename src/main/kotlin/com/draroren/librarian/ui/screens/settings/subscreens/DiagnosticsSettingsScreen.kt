/*
 * Renders the diagnostics settings page: a sync section showing history diagnostics and a
 * developer tools section of rows that open other screens. The view model is injected through Koin
 * unless a caller passes one. Its historyDiagnostics flow is collected as Compose state and handed
 * to HistoryDiagnosticsContent, while a one-time effect asks the view model to load those figures.
 * Every navigation goes through the given NavController: the top bar's back button calls
 * navigateUp, and each row calls navigate with its own route.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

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
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.HistoryDiagnosticsContent
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * The diagnostics category page (history diagnostics + developer tools).
 */
@Composable
fun DiagnosticsSettingsScreen(
    navController: NavController,
    initialFocus: String? = null,
    settingsViewModel: SettingsViewModel = koinInject()
) {
    settingsViewModel.settings.collectAsState()

    // Delegating with by makes each new emission recompose the sync section. Until
    // loadHistoryDiagnostics publishes a result, the section shows whatever value the flow already
    // holds.
    val historyDiagnostics by settingsViewModel.historyDiagnostics.collectAsState()
    // The counts are read from the event store each time the page opens.
    LaunchedEffect(Unit) { settingsViewModel.loadHistoryDiagnostics() }

    // The scaffold supplies the top bar and passes its content insets in as padding, which the
    // column below applies.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text("Diagnostics") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // navigateUp returns to the previous destination, usually the settings
                        // category list this page was opened from.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        SettingsFocusScope(initialFocus) {
        // Modifier order matters: the scaffold insets are applied outside the scroll container, so
        // the bar never scrolls over content. The 16dp padding comes after verticalScroll, so it
        // lies inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The anchor string tags this section inside SettingsFocusScope, which receives
            // initialFocus, so callers can target it by the name syncDiagnostics.
            SettingsSection(
                title = stringResource("settings_sync_section"),
                icon = Icons.Default.History,
                modifier = Modifier.settingsAnchor("syncDiagnostics"),
            ) {
                // Renders whatever the collected state holds at each recomposition; it does not
                // trigger the load itself.
                HistoryDiagnosticsContent(diagnostics = historyDiagnostics)
            }

            // The section itself has no anchor; only the rows inside it carry anchor names.
            SettingsSection(title = stringResource("settings_dev_tools"), icon = Icons.Default.BugReport) {
                // Each row pushes a destination onto the back stack, so back from the opened tool
                // returns here.
                NavigationRow(
                    title = stringResource("settings_request_tracker"),
                    subtitle = stringResource("settings_request_tracker_desc"),
                    icon = Icons.Default.BugReport,
                    onClick = { navController.navigate(Screen.RequestTracker.route) },
                    modifier = Modifier.settingsAnchor("requestTracker"),
                )
                // Column's spacedBy only spaces the two sections, so explicit spacers separate
                // rows inside this section.
                Spacer(modifier = Modifier.height(8.dp))
                NavigationRow(
                    title = stringResource("settings_log_viewer"),
                    subtitle = stringResource("settings_log_viewer_desc"),
                    icon = Icons.Default.BugReport,
                    onClick = { navController.navigate(Screen.LogViewer.route) },
                    modifier = Modifier.settingsAnchor("logViewer"),
                )
                Spacer(modifier = Modifier.height(8.dp))
                NavigationRow(
                    title = stringResource("settings_heartbeat_log"),
                    subtitle = stringResource("settings_heartbeat_log_desc"),
                    icon = Icons.Default.BugReport,
                    onClick = { navController.navigate(Screen.ServiceLogViewer.route) },
                    modifier = Modifier.settingsAnchor("heartbeatLog"),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // This row navigates by a literal route string instead of a Screen entry. It has
                // no anchor, so initialFocus cannot single it out.
                NavigationRow(
                    title = stringResource("api_settings_title"),
                    subtitle = stringResource("api_enter_url"),
                    icon = Icons.Default.BugReport,
                    onClick = { navController.navigate("api_selection") },
                )
            }
        }
        } // SettingsFocusScope
    }
}
