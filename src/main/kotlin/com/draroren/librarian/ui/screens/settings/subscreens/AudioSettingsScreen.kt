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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.components.settings.SwitchRow
import com.draroren.librarian.ui.screens.settings.EqualizerSection
import com.draroren.librarian.ui.screens.settings.SettingsFocusScope
import com.draroren.librarian.ui.screens.settings.VoiceBoostRow
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.domain.settings.SettingsViewModel
import org.koin.compose.koinInject

/**
 * AudioSettingsScreen — two groups:
 *
 *  1. Sound Enhancements — Skip Silences + Voice Boost in one [SettingsSection] card.
 *  2. Equalizer — reuses [EqualizerSection].
 */
@Composable
fun AudioSettingsScreen(
    navController : NavController,
    settingsViewModel: SettingsViewModel = koinInject(),
    initialFocus  : String? = null,
) {
    // Every row reads this one snapshot, and the whole screen recomposes whenever the settings
    // flow emits.
    val settings by settingsViewModel.settings.collectAsState()

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("settings_audio")) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        SettingsFocusScope(focus = initialFocus) {
            // Order matters: scaffold padding comes before verticalScroll so content never scrolls
            // under the top bar, while the 16.dp added after it scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Sound Enhancements — Skip Silences + Voice Boost
                SettingsSection(
                    title = stringResource("settings_sound_enhancements"),
                    icon  = Icons.Default.Tune,
                ) {
                    // State flows one way: the switch shows settings.skipSilences and only flips
                    // once the view model emits the updated value.
                    SwitchRow(
                        title    = stringResource("settings_skip_silences"),
                        subtitle = stringResource("settings_skip_silences_desc"),
                        checked  = settings.skipSilences,
                        onCheckedChange = settingsViewModel::updateSkipSilences,
                        modifier = Modifier.settingsAnchor("skipSilences"),
                    )

                    // The outer 16.dp spacedBy separates only the two sections, not rows inside a
                    // section, so this gap is set by hand.
                    Spacer(Modifier.height(8.dp))

                    VoiceBoostRow(
                        value         = settings.voiceBoost,
                        onValueChange = settingsViewModel::updateVoiceBoost,
                        modifier      = Modifier.settingsAnchor("voiceBoost"),
                    )
                }

                // Equalizer
                SettingsSection(title = stringResource("settings_eq"), icon = Icons.Default.GraphicEq) {
                    // Edits return through updateEqualizerSettings; the displayed curve comes back
                    // only through settings.equalizerSettings.
                    EqualizerSection(
                        eq          = settings.equalizerSettings,
                        onUpdate    = settingsViewModel::updateEqualizerSettings,
                        modifier    = Modifier.settingsAnchor("equalizer"),
                    )
                }
            }
        }
    }
}
