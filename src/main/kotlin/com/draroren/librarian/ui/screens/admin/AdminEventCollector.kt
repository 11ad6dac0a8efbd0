/*
 * Turns admin events into UI effects: snackbar messages, plus writes to two Compose states that
 * the caller owns and passes in. Passed to a flow's collect, emit runs once per event, one at a
 * time. showSnackbar suspends until the snackbar is dismissed or times out, so each event is
 * handled only after the previous message is gone.
 */
package com.draroren.librarian.ui.screens.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.remote.dto.AdminLoginQrResponse
import com.draroren.librarian.domain.admin.AdminEvent
import com.draroren.librarian.ui.util.getString
import kotlinx.coroutines.flow.FlowCollector

internal class AdminEventCollector(
    private val snackbarHostState: SnackbarHostState,
    private val showCreateDialogState: MutableState<Boolean>,
    private val loginQrState: MutableState<AdminLoginQrResponse?>
) : FlowCollector<AdminEvent> {
    override suspend fun emit(event: AdminEvent) {
        when (event) {
            is AdminEvent.UserCreated -> {
                snackbarHostState.showSnackbar(getString("admin_users_created_fallback"))
                // The create dialog closes only after the success snackbar ends, because
                // showSnackbar suspends before this line runs.
                setShowCreateDialog(showCreateDialogState,false)
            }
            is AdminEvent.OtpSent -> {
               snackbarHostState.showSnackbar(getString("admin_users_otp_sent"))
            }
            is AdminEvent.UserVerified -> {
                snackbarHostState.showSnackbar(getString("admin_users_verified_fallback"))
            }
            is AdminEvent.LoginQrReady -> {
                // Shows no message; storing the QR response in the shared state is what lets the
                // screen display it.
                setLoginQr(loginQrState,event.qr)
            }
            is AdminEvent.Error -> snackbarHostState.showSnackbar(event.message)
        }
    }
}

private fun setShowCreateDialog(showCreateDialogState: MutableState<Boolean>, value: Boolean) {
    showCreateDialogState.value = value
}

private fun setLoginQr(loginQrState: MutableState<AdminLoginQrResponse?>, value: AdminLoginQrResponse?) {
    loginQrState.value = value
}
