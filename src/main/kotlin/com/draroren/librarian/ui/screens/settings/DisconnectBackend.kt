/*
 * Suspends while the backend manager disconnects the source by its id, then may end the auth
 * session.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType

/**
 * Disconnects the backend, then signs out only for DRAROREN_SERVER.
 */
internal suspend fun disconnectBackend(
  backendManager: BackendManager,
  existingBackend: BackendSource,
  type: BackendType,
  authViewModel: AuthViewModel,
) {
  backendManager.disconnect(existingBackend.id)
  // The type argument decides this, not existingBackend; if disconnect throws, sign-out never
  // runs.
  if (type == BackendType.DRAROREN_SERVER) authViewModel.signOut()
}
