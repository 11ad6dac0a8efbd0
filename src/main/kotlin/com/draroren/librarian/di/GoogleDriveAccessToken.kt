/*
 * Returns the Google Drive backend's getAccessToken result unchanged, so a null token reaches the
 * caller.
 */
package com.draroren.librarian.di

import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend

internal suspend fun fetchGoogleDriveAccessToken(connectedDriveBackend: GoogleDriveBackend): String? =
    connectedDriveBackend.getAccessToken()
