package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.data.repository.BlockRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits a pending block to the repository.
private class PendingBlockSubmitterAlt(
    private val coroutineScope: CoroutineScope,
    private val blockRepository: BlockRepository,
    private val lastFailure: MutableState<String>,
) : (PendingBlock) -> Unit {
    override fun invoke(entry: PendingBlock) {
        // Fire-and-forget: invoke returns at once, and the outcome arrives later on the given
        // scope.
        coroutineScope.launch {
            val result = runCatching {
                when (entry) {
                    is PendingBlock.OfBook -> blockRepository.blockBook(entry.bookId, entry.title)
                    is PendingBlock.OfAuthor -> blockRepository.blockAuthor(entry.authorId, entry.name)
                    is PendingBlock.OfSeries -> blockRepository.blockSeries(entry.seriesId, entry.name)
                    is PendingBlock.OfTag -> blockRepository.blockTag(entry.tag)
                }
            }
            if (result.isFailure) {
                // Falls back to "unknown error" when the exception has no message.
                lastFailure.value = "Block failed: ${result.exceptionOrNull()?.message ?: "unknown error"}"
            }
        }
    }
}
