/*
 * Renders the account part of a server settings screen: a profile block, and a danger zone whose
 * sign-out and account-deletion actions are gated behind dialogs. ServerAccountProfile stacks the
 * name/email header above an admin navigation card, which appears only for admin users.
 * ServerAccountDangerZone keeps three visibility flags and the typed code in local remembered
 * state and reports actions only through its callbacks. Deletion is a fixed two-step flow: a
 * confirmation dialog requests a code, then a verification dialog collects a six-digit code and
 * schedules deletion with it.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.ui.components.settings.NavigationRow
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.auth.User
import com.draroren.librarian.ui.components.settings.SettingsSection
import com.draroren.librarian.ui.util.stringResource

/**
 * Used both to cap the code field's input and to enable the final delete button, so the two can
 * never disagree on what counts as a complete code.
 */
private const val DELETION_CODE_LENGTH = 6

/**
 * Places the header and the optional admin card in a full-width column with 16dp between them; it
 * holds no state of its own.
 */
@Composable
fun ServerAccountProfile(
    user: User,
    onEditProfile: () -> Unit,
    onOpenAdminUsers: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ProfileSettingsHeader(
            user = user,
            onEditProfile = onEditProfile
        )
        // Non-admin users see only the header; the admin callback is then never wired to any
        // control.
        if (user.isAdmin) {
            AdminLoginLinksCard(onOpenAdminUsers = onOpenAdminUsers)
        }
    }
}

/**
 * Owns the whole dialog flow itself; callers only learn of sign-out, code requests and the final
 * code, never of opened or cancelled dialogs.
 */
@Composable
fun ServerAccountDangerZone(
    onSignOut: () -> Unit,
    onRequestDeletionCode: () -> Unit,
    onScheduleDeletion: (String) -> Unit
) {
    // Held with remember rather than rememberSaveable, so all flags and the typed code reset
    // whenever this composable leaves the composition.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeletionConfirmation by remember { mutableStateOf(false) }
    var showDeletionVerification by remember { mutableStateOf(false) }
    // Kept to digits only and at most DELETION_CODE_LENGTH characters by the field's change
    // handler.
    var deletionCode by remember { mutableStateOf("") }

    SettingsSection(
        title = stringResource("settings_danger_zone"),
        icon = Icons.Default.Warning
    ) {
        OutlinedButton(
            onClick = { showLogoutDialog = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource("settings_logout"))
        }
        OutlinedButton(
            onClick = { showDeletionConfirmation = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Text(stringResource("settings_delete_account"))
        }
    }

    // Confirming signs out, then closes the dialog; cancel or a dismiss request only closes it.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSignOut()
                        showLogoutDialog = false
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(stringResource("settings_logout"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(stringResource("dialog_cancel_button"))
                }
            },
            title = {
                Text(stringResource("settings_logout"))
            },
            text = {
                Text(stringResource("settings_logout_confirmation"))
            }
        )
    }

    // Confirming hides this dialog, fires the code request and opens the verification dialog in
    // the same click; the verification step opens without waiting for the request to finish or
    // succeed.
    if (showDeletionConfirmation) {
        AlertDialog(
            onDismissRequest = { showDeletionConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeletionConfirmation = false
                        onRequestDeletionCode()
                        showDeletionVerification = true
                    }
                ) {
                    Text(stringResource("settings_send_code"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeletionConfirmation = false }) {
                    Text(stringResource("dialog_cancel_button"))
                }
            },
            icon = {
                Icon(Icons.Default.Warning, contentDescription = null)
            },
            title = {
                Text(stringResource("settings_delete_account"))
            },
            text = {
                Text(stringResource("settings_delete_account_confirmation"))
            }
        )
    }

    if (showDeletionVerification) {
        // Remembered so the same lambda instance is reused across recompositions; clearing the
        // code here means a reopened verification dialog always starts empty. It is shared by the
        // dismiss request, the cancel button and the post-confirm cleanup.
        val resetDeletionVerification: () -> Unit = remember {
            {
                showDeletionVerification = false
                deletionCode = ""
            }
        }
        // The confirm button is enabled only at exactly six digits, e.g. "12345" leaves it
        // disabled and "123456" enables it. On click, the current code is passed to
        // onScheduleDeletion before reset clears it.
        AlertDialog(
            onDismissRequest = resetDeletionVerification,
            confirmButton = {
                TextButton(
                    onClick = {
                        onScheduleDeletion(deletionCode)
                        resetDeletionVerification()
                    },
                    enabled = deletionCode.length == DELETION_CODE_LENGTH
                ) {
                    Text(stringResource("settings_delete_account_permanently"))
                }
            },
            dismissButton = {
                TextButton(onClick = resetDeletionVerification) {
                    Text(stringResource("dialog_cancel_button"))
                }
            },
            title = {
                Text(stringResource("settings_delete_account_verify_title"))
            },
            text = {
                Column {
                    Text(stringResource("settings_delete_account_code_message"))
                    // Each change is filtered, then truncated: pasting "12-34 567" keeps the
                    // digits "1234567" and take(6) stores "123456". A non-digit keystroke leaves
                    // the value unchanged.
                    OutlinedTextField(
                        value = deletionCode,
                        onValueChange = { input ->
                            deletionCode = input.filter(Char::isDigit).take(DELETION_CODE_LENGTH)
                        },
                        label = {
                            Text(stringResource("settings_delete_account_code_label"))
                        },
                        singleLine = true
                    )
                }
            }
        )
    }
}

/**
 * Preview uses a sample user with role "admin" and name "administrator", with no-op callbacks.
 */
@Preview
@Composable
private fun ServerAccountProfilePreview() {
    MaterialTheme {
        ServerAccountProfile(
            user = User(
                id = "user1",
                email = "admin@library.example",
                name = "administrator",
                role = "admin"
            ),
            onEditProfile = { },
            onOpenAdminUsers = { }
        )
    }
}

/**
 * All dialog flags start false, so this preview shows only the two danger-zone buttons.
 */
@Preview
@Composable
private fun ServerAccountDangerZonePreview() {
    MaterialTheme {
        ServerAccountDangerZone(
            onSignOut = { },
            onRequestDeletionCode = { },
            onScheduleDeletion = { }
        )
    }
}

/** The signed-in user's name and email with an edit button. */
@Composable
private fun ProfileSettingsHeader(user: User, onEditProfile: () -> Unit) {
    // ifBlank treats both an empty and an all-whitespace name as missing, so a name of "  " shows
    // the email as the title and again as the body line.
    SettingsSection(title = user.name.ifBlank { user.email }, icon = Icons.Default.Person) {
        Text(user.email, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onEditProfile) { Text(stringResource("profile_edit_title")) }
    }
}

/** Admin entry: opens user management (login codes, login QR links, verification, tag filters). */
@Composable
private fun AdminLoginLinksCard(onOpenAdminUsers: () -> Unit) {
    // The click goes straight to onOpenAdminUsers; this card keeps no state.
    SettingsSection(title = stringResource("admin_title"), icon = Icons.Default.AdminPanelSettings) {
        NavigationRow(
            title = stringResource("admin_users_title"),
            subtitle = stringResource("admin_users_subtitle"),
            icon = Icons.Default.People,
            onClick = onOpenAdminUsers,
        )
    }
}
