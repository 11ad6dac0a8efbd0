package com.draroren.librarian.domain.community

/** Which side of the conversation a history item sits on. */
enum class HistoryDirection { RECEIVED, SENT }
