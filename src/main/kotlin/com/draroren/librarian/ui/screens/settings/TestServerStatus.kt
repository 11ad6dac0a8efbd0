package com.draroren.librarian.ui.screens.settings

/** Outcome of the last server URL test on the server selection screen. */
enum class TestServerStatus { UNTESTED, TESTING, SUCCESS, FAILURE }
