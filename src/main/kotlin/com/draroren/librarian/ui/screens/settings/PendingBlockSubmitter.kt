package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.data.repository.BlockRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits a pending block to the repository.
private class PendingBlockSubmitter(
    private val coroutineScope: CoroutineScope,
    private val blockRepository: BlockRepository,
    private val lastFailure: MutableState<String>,
) : (PendingBlock) -> Unit {
    override fun invoke(entry: PendingBlock) {
        // Runs on the caller's scope, so invoke returns before the repository call completes.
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
                // Only failures are reported, and a later success does not clear this message.
                // Falls back to "unknown error" when the exception has no message.
                lastFailure.value = "Block failed: ${result.exceptionOrNull()?.message ?: "unknown error"}"
            }
        }
    }
}
