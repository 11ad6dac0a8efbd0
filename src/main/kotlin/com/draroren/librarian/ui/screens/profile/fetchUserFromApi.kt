package com.draroren.librarian.ui.screens.profile

/** Fetch user data from the API. */
internal suspend fun ProfileViewModel.fetchUserFromApi() = authRepository.getCurrentUser()
