package com.draroren.librarian.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.AuthEvent
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/** Sets the real password of an account that signed in with an initial one; leaves once the server accepts it. */
@Composable
fun ForcePasswordChangeScreen(
    onPasswordChanged: () -> Unit,
    authViewModel: AuthViewModel = koinInject(),
) {
    val state by authViewModel.state.collectAsState()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    LaunchedEffect(authViewModel) {
        // A SignInSuccess still waiting from an earlier sign-in arrives here too; only the one sent after
        // setInitialPassword lowered the flag means the new password is set.
        authViewModel.events.collect {
            if (it is AuthEvent.SignInSuccess && !authViewModel.state.value.mustChangePassword) onPasswordChanged()
        }
    }

    LibrarianScaffold(
        topBar = { ExpressivePrimaryTopAppBar(title = { Text(stringResource("auth_change_password")) }) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource("auth_must_change_password"), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(password, { password = it }, label = { Text(stringResource("auth_new_password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(confirm, { confirm = it }, label = { Text(stringResource("auth_confirm_password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                isError = confirm.isNotEmpty() && confirm != password, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = { authViewModel.setInitialPassword(password, confirm) },
                enabled = password.isNotBlank() && password == confirm && !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource("auth_change_password")) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
