package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.repository.LibraryPage

/** Combine the current library page with the block list, returning null while updates are suppressed. */
internal fun combinePageWithBlocked(
    page: LibraryPage,
    suppressed: Boolean,
    blocked: List<BlockedEntity>,
): Pair<LibraryPage, List<BlockedEntity>>? =
    if (suppressed) {
        // A null result tells downstream collectors to skip this emission and keep their current
        // books.
        null
    } else {
        page to blocked
    }
