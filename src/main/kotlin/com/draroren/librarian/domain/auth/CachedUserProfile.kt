/*
 * Profile record: id is required; email, name and role are nullable.
 */
package com.draroren.librarian.domain.auth

data class CachedUserProfile(
    val id: String,
    val email: String?,
    val name: String?,
    val role: String?,
)
