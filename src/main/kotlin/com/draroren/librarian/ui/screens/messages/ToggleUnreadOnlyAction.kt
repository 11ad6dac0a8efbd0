package com.draroren.librarian.ui.screens.messages

/**
 * Each call forwards to toggleUnreadOnly on the view model it was built with.
 */
private class ToggleUnreadOnlyAction(private val viewModel: MessagesViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleUnreadOnly()
}
