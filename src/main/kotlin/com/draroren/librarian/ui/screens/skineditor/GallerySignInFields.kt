package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.draroren.librarian.ui.util.stringResource

/** The gallery sign-in fields: login or register, account name (register only), e-mail, password and the last error. */
@Composable
internal fun GallerySignInFields(
    authMode: MutableState<String?>,
    accountName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    authError: MutableState<String?>,
) {
    Row {
        FilterChip(authMode.value == "login", { authMode.value = "login" }, { Text(stringResource("skin_editor_gallery_login")) })
        FilterChip(authMode.value == "register", { authMode.value = "register" }, { Text(stringResource("skin_editor_gallery_register")) })
    }
    if (authMode.value == "register") {
        OutlinedTextField(accountName.value, { accountName.value = it }, label = { Text(stringResource("skin_editor_gallery_account_name")) })
    }
    OutlinedTextField(email.value, { email.value = it }, label = { Text(stringResource("email")) })
    OutlinedTextField(
        password.value,
        { password.value = it },
        label = { Text(stringResource("password")) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    authError.value?.let { Text(it) }
}
