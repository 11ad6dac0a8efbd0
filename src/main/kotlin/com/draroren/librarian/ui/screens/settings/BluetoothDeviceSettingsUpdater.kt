package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.BluetoothDeviceSettings
import com.draroren.librarian.domain.settings.SettingsViewModel

// Callback to update the settings of a Bluetooth device.
internal class BluetoothDeviceSettingsUpdater(
    private val viewModel: SettingsViewModel,
) : (BluetoothDeviceSettings) -> Unit {
    /**
     * Every call reaches the view model unchanged; no filtering or deduplication of settings
     * happens here.
     */
    override fun invoke(settings: BluetoothDeviceSettings) =
        viewModel.updateBluetoothDeviceSettings(settings)
}
