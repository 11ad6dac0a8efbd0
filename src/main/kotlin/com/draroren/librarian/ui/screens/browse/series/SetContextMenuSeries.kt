/*
 * Click callback that marks one series as the context-menu target. It writes that series' id and
 * name into two shared mutable states, which code watching those states then reads.
 */
package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.remote.dto.SeriesDto

class SetContextMenuSeries(
    private val series: SeriesDto,
    private val contextMenuSeriesIdDelegate: MutableState<Int?>,
    private val contextMenuSeriesNameDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        contextMenuSeriesIdDelegate.value = series.id
        contextMenuSeriesNameDelegate.value = series.name
    }
}
