/*
 * Shows a registration form whose five field values live in local Compose state, and sends the
 * trimmed name, email and username with the untrimmed password to the auth view model's register
 * call. Loading and error come back through the view model's state flow and drive the button and
 * the error text. One-off events are collected separately and routed to the success and login
 * callbacks and to a snackbar host. The view model comes from the caller when one is given,
 * otherwise from Koin.
 */
package com.draroren.librarian.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Account creation: name, email, username and a password typed twice. */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onNavigateToLogin: () -> Unit,
    externalViewModel: AuthViewModel? = null,
) {
    // A passed-in view model wins, and Koin is asked only when externalViewModel is null, so state
    // and register calls both go to the instance the caller holds.
    val authViewModel = externalViewModel ?: koinInject<AuthViewModel>()
    // Each new state recomposes the screen, which updates the button's spinner, its enabled flag
    // and the error line.
    val state by authViewModel.state.collectAsState()
    val focusManager = LocalFocusManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Values are kept with remember, so they survive recomposition but are lost when the screen
    // leaves the composition.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // The collector gets the success and login callbacks and the snackbar host. The effect is
    // keyed on the view model, so collection restarts only for a different instance and stops when
    // the screen leaves composition.
    LaunchedEffect(authViewModel) {
        authViewModel.events.collect(RegisterEventCollector(onRegisterSuccess, snackbarHostState, onNavigateToLogin))
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each field builds its own key handler from the focus manager, and onPreviewKeyEvent lets
        // it see key events before the text field handles them.
        OutlinedTextField(name, { name = it }, label = { Text(stringResource("profile_name")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(RegisterFocusKeyHandler(focusManager)))
        OutlinedTextField(email, { email = it }, label = { Text(stringResource("auth_email")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(RegisterFocusKeyHandler(focusManager)))
        OutlinedTextField(username, { username = it }, label = { Text(stringResource("auth_username")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(RegisterFocusKeyHandler(focusManager)))
        OutlinedTextField(password, { password = it }, label = { Text(stringResource("auth_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(RegisterFocusKeyHandler(focusManager)))
        // The error look appears only once something is typed and it differs from the password, so
        // an empty confirmation is not flagged. The button still stays disabled in that case.
        OutlinedTextField(confirm, { confirm = it }, label = { Text(stringResource("auth_confirm_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), isError = confirm.isNotEmpty() && confirm != password,
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(RegisterFocusKeyHandler(focusManager)))
        // The button needs a non-blank email, username and password, an exact match with confirm,
        // and no load in progress, while name may be blank. With password "abc" and confirm "abc "
        // it stays disabled, because passwords are compared and sent untrimmed.
        Button(
            onClick = { authViewModel.register(email.trim(), username.trim(), password, name.trim()) },
            enabled = email.isNotBlank() && username.isNotBlank() && password.isNotBlank() && password == confirm && !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While loading, the spinner replaces the label and the button is disabled, so a
            // second tap cannot send another register call.
            if (state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(stringResource("auth_create_account"))
        }
        TextButton(onClick = onNavigateToLogin) { Text(stringResource("auth_have_account")) }
        // This line shows only while the state carries a non-null error.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SnackbarHost(snackbarHostState)
    }
}
