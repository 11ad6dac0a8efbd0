package com.draroren.librarian.ui.screens.messages

/**
 * Each call forwards to refresh on the view model it was built with.
 */
private class RefreshAction(private val viewModel: MessagesViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
