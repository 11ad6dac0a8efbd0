package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.util.normalizeApiBaseUrl

// Draroren backends sign in against the normalised API base URL; other backends use the URL as given.
private fun loginBaseUrl(
    type: BackendType,
    trimmedUrl: String,
): String =
    when (type) {
        BackendType.DRAROREN_SERVER,
        BackendType.DRAROREN_LITE,
        -> normalizeApiBaseUrl(trimmedUrl)

        else -> trimmedUrl
    }

/**
 * Selection is hoisted: a tap only reports the choice through onSelectedTabChange, and enabled
 * disables both buttons together.
 */
@Composable
private fun DrarorenSignInTabs(
    selectedTab: DrarorenSignInTab,
    onSelectedTabChange: (DrarorenSignInTab) -> Unit,
    enabled: Boolean,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // itemShape uses index and count to choose each button's corner rounding; adding a tab
        // means raising count on every button and keeping indices in order.
        SegmentedButton(
            selected = selectedTab == DrarorenSignInTab.USERNAME,
            onClick = { onSelectedTabChange(DrarorenSignInTab.USERNAME) },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            enabled = enabled,
        ) {
            Text("Username")
        }
        SegmentedButton(
            selected = selectedTab == DrarorenSignInTab.EMAIL,
            onClick = { onSelectedTabChange(DrarorenSignInTab.EMAIL) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            enabled = enabled,
        ) {
            Text("Email")
        }
    }
}

@Composable
private fun PasswordSignInFields(
    label: String,
    keyboardType: KeyboardType,
    credential: String,
    onCredentialChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isTesting: Boolean,
    onSubmit: () -> Unit,
) {
    // Visibility is held here rather than passed in, so it starts hidden each time these fields
    // enter composition and the caller cannot read or reset it.
    var passwordVisible: Boolean by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The caller supplies keyboardType and label so one field serves both the username and the
        // email tab.
        OutlinedTextField(
            value = credential,
            onValueChange = onCredentialChange,
            label = { Text(label) },
            singleLine = true,
            enabled = !isTesting,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Next,
                ),
        )
        // Done on this field calls onSubmit straight away; the credential field uses Next instead,
        // so only this field submits from the keyboard.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            enabled = !isTesting,
            visualTransformation =
                if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    Text(if (passwordVisible) "Hide" else "Show")
                }
            },
        )
    }
}
