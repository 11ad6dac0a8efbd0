/*
 * Holds ready-made composable lambdas for the Bluetooth settings screen as values of one object,
 * so each lambda is created once and reused. Most wrap a single localized string or icon. The rest
 * fill cards with fixed inputs and callbacks that do nothing. The final column lambda nests the
 * headset-button and device content lambdas inside two cards.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.BluetoothDeviceSettings
import com.draroren.librarian.domain.settings.HeadsetGestureConfig
import com.draroren.librarian.ui.util.stringResource

internal object BluetoothSettingsScreenComposables {
    val titleLambda: @Composable () -> Unit = { Text(stringResource("settings_bluetooth_title")) }
    val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back")) }
    val allowButtonTextLambda: @Composable RowScope.() -> Unit = { Text(stringResource("settings_bluetooth_permission_allow")) }
    /**
     * The permission request handler is empty, so the card's request action changes nothing here.
     */
    val permissionCardLambda: @Composable () -> Unit = {
        BluetoothPermissionCard(onRequestPermission = {}, modifier = Modifier.padding(16.dp))
    }
    val alwaysAutoplayLabelLambda: @Composable () -> Unit = { Text(stringResource("settings_bluetooth_always_autoplay")) }
    val neverAutoplayLabelLambda: @Composable () -> Unit = { Text(stringResource("settings_bluetooth_never_autoplay")) }
    val resetButtonTextLambda: @Composable RowScope.() -> Unit = { Text(stringResource("settings_bluetooth_reset_to_global_buttons")) }

    /**
     * Uses a default-constructed gesture config, and the change callback discards its argument, so
     * gesture edits are not kept.
     */
    val headsetButtonsContentLambda: @Composable ColumnScope.() -> Unit = {
        HeadsetButtonContent(HeadsetGestureConfig(), { _ -> })
    }

    val devicesContentLambda: @Composable ColumnScope.() -> Unit = {
        // Sample devices shown in the preview
        val devices = listOf(
            BluetoothDeviceSettings("AA:BB:CC:DD:EE:FF", "My Headphones"),
            BluetoothDeviceSettings("11:22:33:44:55:66", "Car Speaker", true)
        )
        BluetoothDevicesContent(devices, false, { _ -> })
    }

    /**
     * Stacks the headset-buttons card above the devices card, with 16 dp padding and 16 dp gaps.
     * Each card reuses the content lambda defined above rather than a new one.
     */
    val settingsColumnLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {

            BluetoothSettingsCard(
                title = stringResource("settings_bluetooth_headset_buttons"),
                content = headsetButtonsContentLambda,
            )
            BluetoothSettingsCard(
                title = stringResource("settings_bluetooth_devices"),
                content = devicesContentLambda,
            )
        }
    }
}
