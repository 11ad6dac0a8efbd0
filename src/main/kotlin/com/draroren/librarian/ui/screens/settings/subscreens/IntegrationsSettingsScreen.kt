/*
 * Renders the Integrations settings subscreen as a scrollable column of settings sections. It
 * reads settings from the injected SettingsViewModel and writes changes back through it. One row
 * navigates to the automation intents screen. An Android-only switch toggles the media controls
 * handoff setting. The optional initialFocus string goes to SettingsFocusScope, and each row is
 * tagged with a settingsAnchor key.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.IntegrationInstructions
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.domain.settings.mediaControlsHandoffEnabled
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.Platform
import com.draroren.librarian.util.PlatformType
import org.koin.compose.koinInject

/**
 * Integrations settings subscreen.
 * Contains: Automation intents navigation row, Keep media controls available (Android).
 */
@Composable
fun IntegrationsSettingsScreen(
    navController: NavController,
    settingsViewModel: SettingsViewModel = koinInject(),
    initialFocus: String? = null
) {
    // Collected as Compose state, so the screen recomposes whenever the view model emits new
    // settings, and the switch below reads its checked value from here.
    val settings by settingsViewModel.settings.collectAsState()

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = {
                    Text(
                        stringResource("settings_assistant_settings"),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // The auto-mirrored arrow flips direction in right-to-left layouts; the
                        // button pops back to the previous destination through navigateUp.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("label_back")
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        SettingsFocusScope(focus = initialFocus) {
            // Modifier order matters: the scaffold insets are applied before verticalScroll, so
            // they stay fixed outside the scrolling area, while the 16.dp padding comes after it
            // and scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsSection(
                    title = stringResource("settings_automation_intents"),
                    icon = Icons.Default.IntegrationInstructions
                ) {
                    // Tapping navigates to Screen.AutomationIntents by its route string; the
                    // anchor key "automationIntents" tags this row for the surrounding focus
                    // scope.
                    NavigationRow(
                        title = stringResource("settings_automation_intents"),
                        subtitle = stringResource("settings_automation_intents_desc"),
                        icon = Icons.Default.Extension,
                        onClick = { navController.navigate(Screen.AutomationIntents.route) },
                        modifier = Modifier.settingsAnchor("automationIntents")
                    )
                }

                // On any platform other than Android, this whole section is skipped and the screen
                // shows only the automation intents section.
                if (Platform.current == PlatformType.ANDROID) {
                    SettingsSection(
                        title = stringResource("settings_keep_media_controls"),
                        icon = Icons.Default.NotificationsActive
                    ) {
                        // The switch holds no state of its own. Tapping it calls the view model,
                        // and the new position shows only after settings emits the updated
                        // mediaControlsHandoffEnabled value and the screen recomposes.
                        SwitchRow(
                            title = stringResource("settings_keep_media_controls"),
                            subtitle = stringResource("settings_keep_media_controls_desc"),
                            checked = settings.mediaControlsHandoffEnabled,
                            onCheckedChange = { settingsViewModel.updateHandOffPausedMediaControls(it) },
                            modifier = Modifier.settingsAnchor("keepMediaControls")
                        )
                    }
                }
            }
        }
    }
}
