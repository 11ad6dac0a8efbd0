package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

// Submits the entered tag as a pending block and clears the input.
private class AddByTagSubmitAction(
    private val onSubmit: (PendingBlock) -> Unit,
    private val tagInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val value = tagInput.value.trim()
        // Whitespace-only input is ignored and left in the field; the field is cleared only after
        // a real submit.
        if (value.isNotBlank()) {
            onSubmit(PendingBlock.OfTag(value))
            tagInput.value = ""
        }
    }
}
