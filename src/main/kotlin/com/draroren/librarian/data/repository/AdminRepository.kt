/*
 * Declares the suspending admin operations on users: listing, creating, OTP sending, verification,
 * login QR generation and per-user tag filters. Every call must run inside a coroutine, and each
 * is addressed by a userId string.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AdminCreateUserRequest
import com.draroren.librarian.data.remote.dto.AdminCreateUserResponse
import com.draroren.librarian.data.remote.dto.AdminLoginQrResponse
import com.draroren.librarian.data.remote.dto.AdminUsersResponse
import com.draroren.librarian.data.remote.dto.AdminVerifyUserResponse
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.TagFilterDto

interface AdminRepository {
    /**
     * Both parameters have defaults, so a bare call asks for page 1 with no search filter.
     */
    suspend fun getUsers(search: String? = null, page: Int = 1): AdminUsersResponse
    suspend fun createUser(request: AdminCreateUserRequest): AdminCreateUserResponse
    suspend fun sendOtpToUser(userId: String): MessageResponse
    /**
     * The role is "user" unless the caller passes another value.
     */
    suspend fun verifyUser(userId: String, role: String = "user"): AdminVerifyUserResponse
    suspend fun generateLoginQr(userId: String): AdminLoginQrResponse
    suspend fun getUserTagFilters(userId: String): List<TagFilterDto>
    suspend fun addUserTagFilter(userId: String, tag: String, mode: String): TagFilterDto
    /**
     * Filters are removed by an Int id, and the call returns nothing.
     */
    suspend fun deleteUserTagFilter(userId: String, filterId: Int)
}
