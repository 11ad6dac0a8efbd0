package com.draroren.librarian.domain.community

/** Which kind of item a [HistoryEntry] represents. */
enum class HistoryKind { MESSAGE, RECOMMENDATION }
