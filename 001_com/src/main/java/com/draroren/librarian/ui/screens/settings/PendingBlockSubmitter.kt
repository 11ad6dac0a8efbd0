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
            val result = blockRepository.block(entry.entityType, entry.value)
            if (result.isFailure) {
                // Only failures are reported, and a later success does not clear this message.
                lastFailure.value = "Block failed: ${result.exceptionOrNull()?.message ?: "unknown error"}"
            }
        }
    }
}
