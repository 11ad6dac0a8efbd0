package com.draroren.librarian.data.database

import com.draroren.librarian.domain.model.HistoryEventInfo

// Orders history events by timestamp, oldest first
internal class BookDatabaseImplEncodeCappedHistoryComparator : Comparator<HistoryEventInfo> {
    /**
     * Equal timestamps return 0, so their relative order is left to the sort.
     */
    override fun compare(a: HistoryEventInfo, b: HistoryEventInfo): Int = compareValues(a.timestamp, b.timestamp)
}
