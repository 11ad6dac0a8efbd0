/*
 * Names the features a backend may offer, letting callers check which ones a given backend
 * supports.
 */
package com.draroren.librarian.domain.backend

/**
 * Capabilities a backend may support.
 */
enum class BackendCapability {
    BROWSE,
    DOWNLOAD,
    HISTORY_SYNC,
    STATS,
    BOOKMARKS_SYNC,
    RECOMMENDATIONS,
    METADATA_MATCH,
    SKINS_GALLERY,
    PLAYLISTS,
    BADGES,
    MESSAGING,
    DIRECT_MESSAGING,
}
