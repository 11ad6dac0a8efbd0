package com.draroren.librarian.ui.screens.debug

/**
 * Private, so only code in this file can create or read groups.
 */
private data class AppRunLogGroup(val title: String, val lines: List<String>)
