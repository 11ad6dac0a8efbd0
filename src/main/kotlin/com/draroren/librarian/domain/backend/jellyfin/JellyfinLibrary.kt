package com.draroren.librarian.domain.backend.jellyfin

/**
 * One library ("view") of a Jellyfin user; a blank name is shown as its id.
 */
data class JellyfinLibrary(
    val id: String,
    val name: String,
)
