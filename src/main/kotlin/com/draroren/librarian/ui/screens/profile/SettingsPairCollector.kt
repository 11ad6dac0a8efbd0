/*
 * Narrows each AppSettings emission to its time and date format preferences and forwards them as a
 * pair to the downstream collector.
 */
package com.draroren.librarian.ui.screens.profile

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.DateFormatPreference
import com.draroren.librarian.domain.settings.TimeFormatPreference
import kotlinx.coroutines.flow.FlowCollector

/** Pairs the settings flow's format values. */
internal class SettingsPairCollector(
    private val downstream: FlowCollector<Pair<TimeFormatPreference, DateFormatPreference>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Forwarded on every settings emission, even when neither format changed; duplicates are
        // not filtered here.
        downstream.emit(value.timeFormatPreference to value.dateFormatPreference)
    }
}
