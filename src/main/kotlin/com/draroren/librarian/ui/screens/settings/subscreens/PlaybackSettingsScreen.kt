package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.RewindBehaviorDialog
import com.draroren.librarian.ui.components.settings.NavigationRow
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

private val speedChoices = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
private val autoLockChoices = listOf(0L, 30_000L, 60_000L, 300_000L)

/** Playback & controls: default speed, start/resume behaviour, series order, jump-lock auto lock, headset. */
@Composable
fun PlaybackSettingsScreen(
    navController: NavController,
    initialFocus: String? = null,
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    val settings by settingsViewModel.settings.collectAsState()
    var showRewindRules by remember { mutableStateOf(false) }

    if (showRewindRules) {
        RewindBehaviorDialog(
            rewindToSilence = settings.rewindToSilence,
            rules = settings.rewindRules,
            onRewindToSilenceChange = { settingsViewModel.updateRewindToSilence(it) },
            onRulesChange = { settingsViewModel.updateRewindRules(it) },
            onDismiss = { showRewindRules = false },
        )
    }
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("settings_playback_section")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        SettingsFocusScope(focus = initialFocus) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SettingsSection(title = stringResource("settings_playback_section"), icon = Icons.Default.PlayCircle) {
                    Column(Modifier.settingsAnchor("defaultSpeed")) {
                        Text(stringResource("settings_default_speed"), style = MaterialTheme.typography.bodyLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            speedChoices.forEach { speed ->
                                FilterChip(
                                    selected = settings.defaultPlaybackSpeed == speed,
                                    onClick = { settingsViewModel.updateDefaultPlaybackSpeed(speed) },
                                    label = { Text("${speed}x") },
                                )
                            }
                        }
                    }
                    SwitchRow(
                        title = stringResource("settings_auto_start_playback"),
                        subtitle = stringResource("settings_auto_start_playback_desc"),
                        checked = settings.autoStartPlayback,
                        onCheckedChange = { settingsViewModel.updateAutoStartPlayback(it) },
                        modifier = Modifier.settingsAnchor("autoStart"),
                    )
                    SwitchRow(
                        title = stringResource("settings_rewind_on_resume"),
                        subtitle = stringResource("settings_rewind_on_resume_desc"),
                        checked = settings.rewindOnResume,
                        onCheckedChange = { settingsViewModel.updateRewindOnResume(it) },
                        modifier = Modifier.settingsAnchor("rewindResume"),
                    )
                    if (settings.rewindOnResume) {
                        NavigationRow(
                            title = stringResource("settings_rewind_rules"),
                            subtitle = stringResource("settings_rewind_rules_desc"),
                            icon = Icons.Default.FastRewind,
                            onClick = { showRewindRules = true },
                        )
                    }
                    SwitchRow(
                        title = stringResource("settings_random_series_progression"),
                        subtitle = stringResource("settings_random_series_progression_desc"),
                        checked = settings.randomSeriesProgressionOnly,
                        onCheckedChange = { settingsViewModel.updateRandomSeriesProgressionOnly(it) },
                        modifier = Modifier.settingsAnchor("randomFollowsSeries"),
                    )
                    SwitchRow(
                        title = stringResource("settings_prompt_auto_continue_series"),
                        checked = settings.promptAutoContinueSeries,
                        onCheckedChange = { settingsViewModel.updatePromptAutoContinueSeries(it) },
                    )
                    Column(Modifier.settingsAnchor("autoLock")) {
                        Text(stringResource("settings_jump_lock_auto_lock"), style = MaterialTheme.typography.bodyLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            autoLockChoices.forEach { ms ->
                                FilterChip(
                                    selected = settings.jumpLockAutoLockAfterMs == ms,
                                    onClick = { settingsViewModel.updateJumpLockAutoLockAfterMs(ms) },
                                    label = { Text(if (ms == 0L) stringResource("off") else "${ms / 1000} s") },
                                )
                            }
                        }
                    }
                }
                SettingsSection(title = stringResource("settings_bluetooth_title"), icon = Icons.Default.Bluetooth) {
                    NavigationRow(
                        title = stringResource("settings_bluetooth_title"),
                        subtitle = stringResource("settings_bluetooth_subtitle"),
                        icon = Icons.Default.Bluetooth,
                        onClick = { navController.navigate(Screen.BluetoothSettings.route) },
                        modifier = Modifier.settingsAnchor("bluetooth"),
                    )
                }
            }
        }
    }
}
