/*
 * Carries optional user, device, app, backend and book details plus session errors and recent
 * activity as a kotlinx-serializable record.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only the two lists are non-nullable, so they can be empty but not null; every other field may be
 * null.
 */
@Serializable
data class FeedbackRelatedData(
    val userId: String?,
    val userEmail: String?,
    val deviceId: String?,
    val deviceName: String?,
    val appVersion: String?,
    val platformOs: String?,
    val backendType: String?,
    val backendUrl: String?,
    val bookSnapshot: BookSnapshot?,
    val sessionErrors: List<SessionError>,
    val recentActivity: List<String>,
)
