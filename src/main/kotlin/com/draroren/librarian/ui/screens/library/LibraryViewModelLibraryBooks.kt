package com.draroren.librarian.ui.screens.library

import kotlin.Triple

/** Composite source: flow selection + search + limit. */
internal fun libraryQuery(
    selection: Triple<String, BookSort, SortDirection>,
    search: String,
    limit: Int,
): LibraryViewModel.LibraryQuery = LibraryViewModel.LibraryQuery(
    selection.first,
    selection.second,
    selection.third,
    search,
    limit,
)
