/*
 * Wraps toggling alpha backends as a Boolean callback that forwards the flag unchanged to the
 * settings view model.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.settings.SettingsViewModel

private class BackendPickerUpdateAlphaBackendsEnabled(private final val viewModel: SettingsViewModel) : Function1<Boolean, Unit> {
  public override fun invoke(enabled: Boolean) {
    viewModel.updateAlphaBackendsEnabled(enabled)
  }
}
