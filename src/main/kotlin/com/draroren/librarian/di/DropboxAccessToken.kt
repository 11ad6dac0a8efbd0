/*
 * Passes the call to the backend's ensureFreshAccessToken and returns its nullable token
 * unchanged.
 */
package com.draroren.librarian.di

import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend

internal suspend fun ensureFreshDropboxAccessToken(connectedDropboxBackend: DropboxBackend): String? =
    connectedDropboxBackend.ensureFreshAccessToken()
