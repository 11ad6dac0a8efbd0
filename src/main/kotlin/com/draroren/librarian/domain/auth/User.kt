/*
 * Holds a user's profile, optional role and group memberships.
 */
package com.draroren.librarian.domain.auth

data class User(
    val id: String,
    val email: String,
    val name: String,
    val photoUrl: String? = null,
    val role: String? = null,
    val groups: List<UserGroup> = emptyList()
) {
    /**
     * A null role gives false, and "ADMIN" or "Admin" gives true.
     */
    val isAdmin: Boolean get() = role?.lowercase() == "admin"
}
