package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.domain.model.BlockedEntity

// Removes the given entry from the block list.
private suspend fun unblockEntry(blockRepository: BlockRepository, entry: BlockedEntity) {
    // Only the id is passed; the entry's other fields are ignored.
    blockRepository.unblock(entry.id)
}
