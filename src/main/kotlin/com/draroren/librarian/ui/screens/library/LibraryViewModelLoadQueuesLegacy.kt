package com.draroren.librarian.ui.screens.library

/**
 * Legacy queue loader; does nothing.
 */
@Suppress("EmptyFunctionBlock", "unused")
private suspend fun loadQueuesLegacy() {}
