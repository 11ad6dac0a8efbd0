/*
 * Reloads the view model's statistics whenever a time/date format pair arrives; the pair's
 * contents are ignored.
 */
package com.draroren.librarian.ui.screens.profile

import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.TimeFormatPreference
import kotlinx.coroutines.flow.FlowCollector

/** Setting change handler - refresh stats if auth state allows. */
internal class ProfileFormatCollector(private val viewModel: ProfileViewModel) :
    FlowCollector<Pair<TimeFormatPreference, DateFormatPreference>> {
    override suspend fun emit(value: Pair<TimeFormatPreference, DateFormatPreference>) {
        // The flag is whether the auth state holds a user at the moment of emission.
        viewModel.loadStatistics(viewModel.authViewModel.state.value.user != null)
    }
}
