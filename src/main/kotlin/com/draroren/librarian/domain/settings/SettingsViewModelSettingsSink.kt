package com.draroren.librarian.domain.settings

/**
 * Thin sink that writes collected settings into the ViewModel's settings flow.
 */
internal class SettingsViewModelSettingsSink(
    private val viewModel: SettingsViewModel,
) {
    /**
     * Replaces the whole settings value and does not merge with the previous one.
     */
    suspend operator fun invoke(settings: AppSettings) {
        viewModel._settings.value = settings
    }
}
