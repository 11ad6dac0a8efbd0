@file:JvmName("GooglePkceKt")

package com.draroren.librarian.domain.auth

import com.draroren.librarian.util.googleUrl

val GOOGLE_TOKEN_URL: String get() = googleUrl("https://oauth2.googleapis.com/token")

const val GOOGLE_DRIVE_READONLY_SCOPE = "https://www.googleapis.com/auth/drive.readonly"

const val GOOGLE_DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"

/**
 * Default scopes for authorizeUrl, joined in this order. "email" makes the token answer carry an
 * id_token naming the account.
 */
val GOOGLE_DRIVE_SCOPES = listOf(GOOGLE_DRIVE_READONLY_SCOPE, GOOGLE_DRIVE_FILE_SCOPE, "email")
