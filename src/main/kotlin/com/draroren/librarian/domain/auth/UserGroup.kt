/*
 * Pairs a numeric group id with its name, as listed on a User.
 */
package com.draroren.librarian.domain.auth

data class UserGroup(val id: Int, val name: String)
