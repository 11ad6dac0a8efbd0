package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draroren.librarian.ui.util.stringResource

// This part of the file holds the composables and keyboard actions for the sign-in tabs,
// the password field's visibility toggle, and the magic-link OTP actions. The helpers
// below are declared elsewhere in the file and are only referenced here:
//   private fun isPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean
//   private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean)
@Composable
private fun SingleChoiceSegmentedButtonRowScope.SignInTabButtons(
    selectedTab: DrarorenSignInTab,
    onSelectedTabChange: (DrarorenSignInTab) -> Unit,
    enabled: Boolean,
) {
    DrarorenSignInTab.entries.forEachIndexed { index, tab ->
        val onClick = remember(onSelectedTabChange, tab) { { onSelectedTabChange(tab) } }
        SegmentedButton(
            selected = selectedTab == tab,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index, DrarorenSignInTab.entries.size),
            enabled = enabled,
            label = { Text(tab.label) },
        )
    }
}

@Composable
private fun PasswordSignInFieldsLabel(label: String) {
    Text(label)
}

private fun submitOnDone(
    onSubmit: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onSubmit()
}

@Composable
private fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    // No remember keys, so this lambda keeps the first MutableState passed in. It reads the
    // current value at click time, so each click flips whatever is shown now.
    val onClick = remember { { setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible)) } }
    IconButton(
        onClick = onClick,
        content = {
            Icon(
                if (isPasswordVisible(passwordVisible)) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
                contentDescription =
                    stringResource(
                        if (isPasswordVisible(passwordVisible)) {
                            "backend_auth_hide_password_cd"
                        } else {
                            "backend_auth_show_password_cd"
                        },
                    ),
            )
        },
    )
}

private fun requestOtpOnDone(
    otpRequested: Boolean,
    onRequestOtp: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    // Once a code has been requested, Done does nothing here, so pressing it again never sends a
    // second OTP request.
    if (otpRequested) return
    onRequestOtp()
}

private fun verifyOtpOnDone(
    onVerifyOtp: () -> Unit,
    @Suppress("UNUSED_PARAMETER") keyboardActionScope: KeyboardActionScope,
) {
    onVerifyOtp()
}
