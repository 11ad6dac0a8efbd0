/*
 * Identifies the kind of backend behind each BackendSource.
 */
package com.draroren.librarian.domain.backend

enum class BackendType {
    DRAROREN_SERVER,
    DRAROREN_LITE,
    AUDIOBOOKSHELF,
    PLEX,
    JELLYFIN,
    GOOGLE_DRIVE,
    DROPBOX,
    LOCAL_FOLDER,
}
