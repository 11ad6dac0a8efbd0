/*
 * Wraps the auth view model's sign-out as a no-argument callback object.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.auth.AuthViewModel

internal class BackendDetailSignOut(private val viewModel: AuthViewModel) : Function0<Unit> {
  public override fun invoke() {
    viewModel.signOut()
  }
}
