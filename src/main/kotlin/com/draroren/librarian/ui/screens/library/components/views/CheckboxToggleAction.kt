package com.draroren.librarian.ui.screens.library.components.views

import com.draroren.librarian.domain.model.Book

/** Checkbox toggle action that ignores the checked flag. */
internal class CheckboxToggleAction(
    private val onSelectionToggle: (Book) -> Unit,
    private val book: Book
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so every change flips selection rather than setting it.
     */
    override fun invoke(checked: Boolean) {
        onSelectionToggle(book)
    }
}
