/*
 * Adapts the settings view model into a function value that applies a global headset gesture
 * config.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.HeadsetGestureConfig
import com.draroren.librarian.domain.settings.SettingsViewModel

// Action to update the global headset config.
internal class GlobalHeadsetConfigUpdater(
    private val viewModel: SettingsViewModel,
) : (HeadsetGestureConfig) -> Unit {
    /**
     * Forwards the config unchanged to the view model.
     */
    override fun invoke(config: HeadsetGestureConfig) = viewModel.updateGlobalHeadsetConfig(config)
}
