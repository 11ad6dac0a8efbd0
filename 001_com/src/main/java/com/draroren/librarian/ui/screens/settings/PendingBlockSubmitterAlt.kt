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
            val result = blockRepository.block(entry.entityType, entry.value)
            if (result.isFailure) {
                // Falls back to "unknown error" when the exception has no message.
                lastFailure.value = "Block failed: ${result.exceptionOrNull()?.message ?: "unknown error"}"
            }
        }
    }
}
