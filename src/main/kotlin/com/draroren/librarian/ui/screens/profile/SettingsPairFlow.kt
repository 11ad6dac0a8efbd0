/*
 * Wraps a settings flow so that collectors receive time/date format pairs, routing each upstream
 * value through a SettingsPairCollector.
 */
package com.draroren.librarian.ui.screens.profile

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.TimeFormatPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow transform that emits time/date preferences as a pair.
 */
internal class SettingsPairFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Pair<TimeFormatPreference, DateFormatPreference>> {
    override suspend fun collect(collector: FlowCollector<Pair<TimeFormatPreference, DateFormatPreference>>) {
        // Each call to collect starts its own collection of the upstream and suspends until it
        // ends; upstream exceptions reach the caller.
        upstream.collect(SettingsPairCollector(collector))
    }
}
