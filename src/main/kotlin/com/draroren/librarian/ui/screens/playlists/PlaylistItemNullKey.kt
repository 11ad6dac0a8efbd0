package com.draroren.librarian.ui.screens.playlists

/** Default content type for playlist list items: always null. */
internal fun PlaylistItemNullKey() : (Any?) -> Nothing? {
    // Giving every item the same null type lets any item reuse any slot.
    return { null }
}
