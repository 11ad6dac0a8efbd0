package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.VoiceInputTrigger
import com.draroren.librarian.domain.ui.CoverImageMode
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Player UI: cover mode, visual style, progress display, secondary controls and the voice trigger. */
@Composable
fun UIConfigurationScreen(
    navController: NavController,
    settingsManager: SettingsManager = koinInject(),
) {
    val settings by settingsManager.settings.collectAsState()
    val ui = settings.playerUIConfiguration
    val scope = rememberCoroutineScope()
    // Each flag row is named by its label key, which the update helpers match on.
    val flag: @Composable (String, Boolean) -> Unit = { key, checked ->
        SwitchRow(title = stringResource(key), checked = checked, onCheckedChange = { value ->
            scope.launch {
                updateUiConfigurationFlag(key, "ui_config_secondary_controls", ui, value, "ui_config_progress_bar",
                    "ui_config_chapter_progress", "ui_config_large_buttons", "ui_config_rounded_corners",
                    "ui_config_compact_layout", settingsManager)
            }
        })
    }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("ui_config_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsSection(title = stringResource("ui_config_cover"), icon = Icons.Default.Palette) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CoverImageMode.entries.forEach { mode ->
                        FilterChip(
                            selected = ui.coverImageMode == mode.name,
                            onClick = { scope.launch { setCoverImageMode(ui, mode, settingsManager) } },
                            label = { Text(stringResource("ui_config_${mode.name.lowercase()}")) },
                        )
                    }
                }
                flag("ui_config_large_buttons", ui.largeButtons)
                flag("ui_config_rounded_corners", ui.useRoundedCorners)
                flag("ui_config_compact_layout", ui.compactLayout)
                // Where the navigation bar sits in landscape (LibrarianScaffold reads it).
                Text(stringResource("ui_config_nav_position"), style = MaterialTheme.typography.bodyLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        LandscapeNavPosition.LEFT to "ui_config_left_side",
                        LandscapeNavPosition.RIGHT to "ui_config_right_side",
                        LandscapeNavPosition.BOTTOM to "ui_config_bottom",
                        LandscapeNavPosition.HIDDEN to "ui_config_hidden",
                    ).forEach { (position, key) ->
                        FilterChip(
                            selected = ui.landscapeNavPosition == position.name,
                            onClick = { scope.launch { settingsManager.updatePlayerUIConfiguration(ui.copy(landscapeNavPosition = position.name)) } },
                            label = { Text(stringResource(key)) },
                        )
                    }
                }
            }
            SettingsSection(title = stringResource("ui_config_controls"), icon = Icons.Default.Tune) {
                flag("ui_config_secondary_controls", ui.showSecondaryControls)
                flag("ui_config_progress_bar", ui.showProgressBar)
                flag("ui_config_chapter_progress", ui.showChapterProgress)
                Text(stringResource("settings_voice_input_trigger"), style = MaterialTheme.typography.bodyLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VoiceInputTrigger.entries.forEach { trigger ->
                        FilterChip(
                            selected = settings.voiceInputTrigger == trigger,
                            onClick = { scope.launch { updateVoiceInputTrigger(settingsManager, trigger) } },
                            label = { Text(stringResource("ui_config_voice_input_${trigger.name.lowercase()}")) },
                        )
                    }
                }
            }
        }
    }
}
