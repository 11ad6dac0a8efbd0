/*
 * Gets a token from the auth view model, returning its nullable result unchanged.
 */
package com.draroren.librarian.ui.screens.profile

internal suspend fun ProfileViewModel.fetchValidToken(): String? = authViewModel.getValidToken()
