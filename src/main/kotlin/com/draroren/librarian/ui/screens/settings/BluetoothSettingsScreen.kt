package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.BluetoothDeviceSettings
import com.draroren.librarian.domain.settings.HeadsetAction
import com.draroren.librarian.domain.settings.HeadsetGestureConfig
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Headset buttons (what each press does) and per-device settings of known Bluetooth devices. */
@Composable
fun BluetoothSettingsScreen(
    onNavigateBack: () -> Unit,
    settingsViewModel: SettingsViewModel = koinInject(),
) {
    val settings by settingsViewModel.settings.collectAsState()
    val permission = rememberBluetoothConnectPermission()

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = BluetoothSettingsScreenComposables.titleLambda,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = BluetoothSettingsScreenComposables.backIconLambda) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (!permission.isGranted) BluetoothPermissionCard(onRequestPermission = BluetoothPermissionRequest(permission))
            BluetoothSettingsCard(title = stringResource("settings_bluetooth_headset_buttons")) {
                HeadsetButtonContent(settings.globalHeadsetConfig, GlobalHeadsetConfigUpdater(settingsViewModel))
            }
            BluetoothSettingsCard(title = stringResource("settings_bluetooth_devices")) {
                BluetoothDevicesContent(settings.knownBluetoothDevices, !permission.isGranted, BluetoothDeviceSettingsUpdater(settingsViewModel))
            }
        }
    }
}

@Composable
fun BluetoothSettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

@Composable
fun BluetoothPermissionCard(onRequestPermission: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource("settings_bluetooth_permission_needed"))
            Button(onClick = onRequestPermission, content = BluetoothSettingsScreenComposables.allowButtonTextLambda)
        }
    }
}

/** One row per headset gesture; a tap moves that gesture to the next action. */
@Composable
fun HeadsetButtonContent(config: HeadsetGestureConfig, onConfigChange: (HeadsetGestureConfig) -> Unit) {
    fun next(action: HeadsetAction) = HeadsetAction.entries[(action.ordinal + 1) % HeadsetAction.entries.size]
    listOf<Triple<String, HeadsetAction, (HeadsetAction) -> HeadsetGestureConfig>>(
        Triple("settings_headset_single_click", config.singleClick) { config.copy(singleClick = it) },
        Triple("settings_headset_double_click", config.doubleClick) { config.copy(doubleClick = it) },
        Triple("settings_headset_triple_click", config.tripleClick) { config.copy(tripleClick = it) },
        Triple("settings_headset_long_press", config.longPress) { config.copy(longPress = it) },
        Triple("settings_headset_next_button", config.nextButton) { config.copy(nextButton = it) },
        Triple("settings_headset_prev_button", config.prevButton) { config.copy(prevButton = it) },
    ).forEach { (labelKey, action, update) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(labelKey), modifier = Modifier.weight(1f))
            TextButton(onClick = { onConfigChange(update(next(action))) }) {
                // The settings_bluetooth_action_* keys name the sleep timer actions without "_timer".
                Text(stringResource("settings_bluetooth_action_${action.name.lowercase().removeSuffix("_timer")}"))
            }
        }
    }
}

/** Known devices with their autoplay choice (always, never, or the global default when unset). */
@Composable
fun BluetoothDevicesContent(
    devices: List<BluetoothDeviceSettings>,
    permissionRequired: Boolean,
    onDeviceChange: (BluetoothDeviceSettings) -> Unit,
) {
    if (devices.isEmpty() || permissionRequired) {
        Text(stringResource("settings_bluetooth_no_devices"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    devices.forEach { device ->
        Column {
            Text(device.displayName.ifBlank { device.address }, style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = device.autoPlay == true,
                    onClick = { onDeviceChange(device.copy(autoPlay = if (device.autoPlay == true) null else true)) },
                    label = BluetoothSettingsScreenComposables.alwaysAutoplayLabelLambda,
                )
                FilterChip(
                    selected = device.autoPlay == false,
                    onClick = { onDeviceChange(device.copy(autoPlay = if (device.autoPlay == false) null else false)) },
                    label = BluetoothSettingsScreenComposables.neverAutoplayLabelLambda,
                )
            }
            if (device.headsetConfig != null) {
                TextButton(onClick = { onDeviceChange(device.copy(headsetConfig = null)) }, content = BluetoothSettingsScreenComposables.resetButtonTextLambda)
            }
        }
    }
}
