/*
 * Shows the About settings page: version text, privacy and terms links, help and pending-edit
 * shortcuts, a reset-to-defaults action, date and time preferences, and a link to diagnostics.
 * Settings come from a Koin-injected SettingsViewModel whose settings flow is collected as Compose
 * state, so every emission recomposes the rows that read it. Preference choices are passed back to
 * the view model through method references and show up again in the next emission. The reset
 * action goes through a local flag: the button only sets it, and the dialog drawn after the
 * scaffold calls resetToDefaults.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.util.getBuildInfo
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.DateFormatPreferenceRow
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.TimeFormatPreferenceRow
import com.draroren.librarian.ui.screens.settings.WeekStartPreferenceRow
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Holds about, privacy/terms, help, reset, date/time, and diagnostics entry points.
 */
@Composable
fun AboutSettingsScreen(
    navController: NavController,
    initialFocus: String? = null,
    authViewModel: AuthViewModel = koinInject(),
    settingsViewModel: SettingsViewModel = koinInject()
) {
    // The handler is read here, during composition, because the onClick lambdas below are not
    // composable and cannot read LocalUriHandler.current themselves.
    val uriHandler = LocalUriHandler.current
    // remember keeps the dialog flag across recompositions only; the flag is lost and the dialog
    // closes whenever this composable leaves the composition.
    var showClearDataDialog by remember { mutableStateOf(false) }
    val authState by authViewModel.state.collectAsState()
    // Every new settings value recomposes this screen, so the pending-edits row, the item count
    // and the three preference rows below always show the latest snapshot.
    val settings by settingsViewModel.settings.collectAsState()

    // The top bar and scrolling content go through the app's shared scaffold, and the padding it
    // passes to content is applied to the column below.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        text = stringResource("settings_about"),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // The content description gives screen readers a label for the icon-only
                        // back button, which calls navigateUp.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("a11y_navigate_up")
                        )
                    }
                }
            )
        },
        content = { padding ->
            SettingsFocusScope(focus = initialFocus) {
            // Modifier order matters here: the scaffold padding comes before verticalScroll so
            // content stays clear of the top bar, and the 16 dp padding comes after it so it
            // scrolls with the sections; spacedBy adds 16 dp between sections.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Version Info
                SettingsSection(
                    title = stringResource("settings_about"),
                    icon = Icons.Default.Info,
                    modifier = Modifier.settingsAnchor("versionInfo")
                ) {
                    // getBuildInfo can return null, in which case the literal "development" is
                    // shown; otherwise the auth_version label is followed by one space and the
                    // versionName.
                    Text(
                        text = "${stringResource("auth_version")} ${getBuildInfo()?.versionName ?: "development"}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                SettingsSection(
                    title = stringResource("settings_privacy_policy"),
                    icon = Icons.Default.Policy,
                    modifier = Modifier.settingsAnchor("legal")
                ) {
                    // runCatching drops any exception thrown by openUri, for example when no app
                    // can open the link, so the tap has no effect instead of crashing the screen.
                    TextButton(
                        onClick = { runCatching { uriHandler.openUri("https://www.app-docs.example/privacy") } },
                        modifier = Modifier.fillMaxWidth()
                    ){
                        Text(stringResource("settings_open_privacy_policy"))
                    }
                    // The terms link uses the same guarded openUri call as the privacy link above,
                    // so a failure here also ends silently.
                    TextButton(
                        onClick = { runCatching { uriHandler.openUri("https://www.app-docs.example/terms") } },
                        modifier = Modifier.fillMaxWidth()
                    ){
                        Text(stringResource("settings_open_terms"))
                    }
                }

                    // This section has no anchor of its own; focus targets are the showFtue row
                    // and, when it is present, the pendingEdits row.
                    SettingsSection(
                        title = stringResource("settings_help_section"),
                        icon = Icons.Default.Info
                    ) {
                        NavigationRow(
                            title = stringResource("settings_show_ftue"),
                            subtitle = stringResource("settings_show_ftue_desc"),
                            icon = Icons.Default.Info,
                            onClick = { navController.navigate(Screen.ShowFtue.route) },
                            modifier =
                                Modifier.settingsAnchor("showFtue")
                        )
                        // The pending-edits row exists only while the list is non-empty; with
                        // three pending items its subtitle is formatted from
                        // settings_items_count_fmt with 3.
                        if (settings.pendingContributions.isNotEmpty()) {
                            // The spacer is inside the condition, so it separates the two rows
                            // only when the second row is actually drawn.
                            Spacer(modifier = Modifier.height(8.dp))
                            NavigationRow(
                                title = stringResource("settings_diag_pending"),
                                subtitle = stringResource("settings_items_count_fmt", settings.pendingContributions.size),
                                icon = Icons.Default.EditNote,
                                onClick = { navController.navigate(Screen.PendingContributions.route) },
                                modifier = Modifier.settingsAnchor(
                                    "pendingEdits"
                                )
                            )
                        }
                    }

                SettingsSection(
                    title = stringResource("settings_reset_defaults"),
                    icon = Icons.Default.Restore
                ) {
                    // This button only raises the dialog flag; nothing is reset until the dialog's
                    // confirm button is pressed, and the error colours mark the action as
                    // destructive.
                    OutlinedButton(
                        onClick = { showClearDataDialog = true },
                        modifier = Modifier
                            .settingsAnchor("clearData")
                            .fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
                    ) {
                        Text(stringResource("btn_confirm_reset"))
                    }
                }

                SettingsSection(
                    title = stringResource("settings_date_and_time"),
                    icon = Icons.Default.CalendarToday
                ) {
                    // Each preference row receives the current value and a view-model method
                    // reference. A selection updates the settings, the collected flow emits, and
                    // the row recomposes with the new selected value.
                    DateFormatPreferenceRow(
                        selected = settings.dateFormatPreference,
                        onSelected = settingsViewModel::updateDateFormatPreference,
                        modifier = Modifier.settingsAnchor("dateFormat")
                    )
                    Spacer(Modifier.height(12.dp))
                    TimeFormatPreferenceRow(
                        selected = settings.timeFormatPreference,
                        onSelected = settingsViewModel::updateTimeFormatPreference,
                        modifier = Modifier.settingsAnchor("timeFormat")
                    )
                    Spacer(Modifier.height(12.dp))
                    WeekStartPreferenceRow(
                        selected = settings.weekStartPreference,
                        onSelected = settingsViewModel::updateWeekStartPreference,
                        modifier = Modifier.settingsAnchor("weekStart")
                    )
                }

                // Diagnostics is reached only by navigating to its own route; this section holds
                // no diagnostic state itself.
                SettingsSection(
                    title = stringResource("settings_category_diagnostics"),
                    icon = Icons.Default.BugReport
                ) {
                    TextButton(
                        onClick = { navController.navigate(Screen.SettingsDiagnostics.route) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource("settings_diag_open"))
                    }
                }
            }
            }
        }
    )

    // The dialog is emitted after the scaffold rather than inside the scrolling column, so it
    // shows above the page for as long as the flag stays true.
    if (showClearDataDialog) {
        // Only the confirm button calls resetToDefaults, and it clears the flag afterwards. An
        // outside tap, the back gesture and the cancel button all just clear the flag.
        AlertDialog(
            onDismissRequest = { showClearDataDialog = false },
            title = { Text(stringResource("settings_reset_defaults")) },
            text = {
                Text(stringResource("settings_reset_notice"))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        settingsViewModel.resetToDefaults()
                        showClearDataDialog = false
                    }
                ) {
                    // The confirm button reuses the label of the page's reset button, so both
                    // actions read the same.
                    Text(stringResource("btn_confirm_reset"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDataDialog = false }) {
                    Text(stringResource("btn_cancel"))
                }
            }
        )
    }

}
