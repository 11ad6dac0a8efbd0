/*
 * Names four failure categories, as enum constants, for a Google font load.
 */
package com.draroren.librarian.ui.screens.player

enum class GoogleFontLoadFailureReason {
    EMPTY_NAME,
    NOT_FOUND,
    NETWORK_ERROR,
    PARSE_ERROR,
}
