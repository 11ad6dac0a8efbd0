package com.draroren.librarian.ui.screens.debug

/** One app run of the service log: its marker line as title and the lines logged during it. */
internal data class AppRunLogGroup(val title: String, val lines: List<String>)
