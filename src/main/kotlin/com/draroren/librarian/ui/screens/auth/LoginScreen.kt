package com.draroren.librarian.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.AuthViewModel
// The checked reset (input checks, then a PasswordResetSuccess/Error event) is shadowed by the
// member of the same name, so it is imported under its own name.
import com.draroren.librarian.domain.auth.resetPassword as resetPasswordWithCode
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Sign-in form: username or email with password, or a code sent by email; after "forgot
 * password" the emailed code and a new password reset the password. [externalViewModel]
 * lets a host page share its AuthViewModel; [hideHeader] drops the title when the host draws one.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    externalViewModel: AuthViewModel? = null,
    hideHeader: Boolean = false,
) {
    val authViewModel = externalViewModel ?: koinInject<AuthViewModel>()
    val state by authViewModel.state.collectAsState()
    val focusManager = LocalFocusManager.current
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val useEmailLogin = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Set by "Forgot password": the emailed code then resets the password instead of signing in.
    val resetRequested = remember { mutableStateOf(false) }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(authViewModel) {
        authViewModel.events.collect(AuthEventCollector(onLoginSuccess, snackbarHostState))
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!hideHeader) Text(stringResource("auth_sign_in"), style = MaterialTheme.typography.headlineMedium)
        val otpEmail = state.otpRequestedForEmail
        if (otpEmail != null) {
            Text(stringResource("auth_code_sent_to", otpEmail), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                label = { Text(stringResource("auth_code")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            if (resetRequested.value) {
                OutlinedTextField(newPassword.value, { newPassword.value = it }, label = { Text(stringResource("auth_new_password")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                OutlinedTextField(confirmPassword.value, { confirmPassword.value = it }, label = { Text(stringResource("auth_confirm_password")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = {
                        scope.launch {
                            authViewModel.resetPasswordWithCode(otpEmail, code.value.trim(), newPassword.value, confirmPassword.value)
                        }
                    },
                    enabled = code.value.isNotBlank() && newPassword.value.isNotBlank() && !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource("auth_reset_password_title")) }
            } else {
                Button(
                    onClick = { authViewModel.verifyOtp(otpEmail, code.value.trim()) },
                    enabled = code.value.isNotBlank() && !state.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource("auth_verify_code")) }
            }
            TextButton(onClick = { resetRequested.value = false; authViewModel.resetOtpState() }) { Text(stringResource("back")) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(checked = useEmailLogin.value, onCheckedChange = { useEmailLogin.value = it })
                Text(stringResource("auth_use_email"))
            }
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(stringResource(if (useEmailLogin.value) "auth_email" else "auth_username")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(FocusKeyHandler(focusManager)),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource("auth_password")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(
                    LoginKeyHandler(focusManager, authViewModel, username, password, useEmailLogin)
                ),
            )
            Button(
                onClick = {
                    if (useEmailLogin.value) authViewModel.signInWithEmailPassword(username.value, password.value)
                    else authViewModel.signInWithUsernamePassword(username.value, password.value)
                },
                enabled = username.value.isNotBlank() && password.value.isNotBlank() && !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(stringResource("auth_sign_in"))
            }
            if (useEmailLogin.value) {
                Row {
                    TextButton(onClick = { authViewModel.requestOtp(username.value.trim()) }, enabled = username.value.isNotBlank()) {
                        Text(stringResource("auth_email_me_code"))
                    }
                    TextButton(onClick = { resetRequested.value = true; authViewModel.requestPasswordReset(username.value.trim()) }, enabled = username.value.isNotBlank()) {
                        Text(stringResource("auth_forgot_password"))
                    }
                }
            }
            TextButton(onClick = onNavigateToRegister) { Text(stringResource("auth_create_account")) }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SnackbarHost(snackbarHostState)
    }
}
