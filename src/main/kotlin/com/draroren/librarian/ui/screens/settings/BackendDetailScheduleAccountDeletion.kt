/*
 * Wraps account-deletion scheduling as a String callback that forwards the verification code
 * unchanged to the auth view model.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.auth.AuthViewModel

internal class BackendDetailScheduleAccountDeletion(private val viewModel: AuthViewModel) : Function1<String, Unit> {
  public override fun invoke(verificationCode: String) {
    viewModel.scheduleAccountDeletion(verificationCode)
  }
}
