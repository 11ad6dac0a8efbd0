/*
 * Lets the user write and send a message to one chosen person. Recipient, subject and body live in
 * local Compose state, while the list of people, the sending flag and errors come from the view
 * model's uiState flow. The send button stays disabled until a recipient is chosen and the body
 * has non-blank text within the length cap. Sending hands the recipient id, subject, body and the
 * onMessageSent callback to the view model. Errors are shown once in a snackbar and then cleared
 * through the view model.
 */
package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource

/**
 * The initial recipient and subject only seed the remembered state on first composition, so later
 * changes to these parameters do not reset fields the user has already edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeMessageScreen(
    viewModel: MessagesViewModel,
    initialRecipientId: Int? = null,
    initialRecipientName: String? = null,
    initialSubject: String? = null,
    onNavigateBack: () -> Unit,
    onMessageSent: () -> Unit
) {
    // Collecting the flow as state recomposes the screen whenever people, the error or isSending
    // change.
    val uiState by viewModel.uiState.collectAsState()
    // The id decides whether sending is possible, while the name is only what the To field
    // displays.
    var recipientId by remember { mutableStateOf(initialRecipientId) }
    var recipientName by remember { mutableStateOf(initialRecipientName) }
    var subject by remember { mutableStateOf(initialSubject.orEmpty()) }
    var body by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the people list is requested once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadPeople()
    }
    // Restarts whenever the error value changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, so clearError runs only after the message has been seen. A new error
    // arriving meanwhile cancels this run and starts another with the new text.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    val maxBodyLength = 5000
    // isSending blocks a second tap while a send is in progress. The length check holds because
    // the body field already trims input to maxBodyLength.
    val canSend = recipientId != null &&
        body.isNotBlank() &&
        body.length <= maxBodyLength &&
        !uiState.isSending

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("compose_message_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            recipientId?.let { viewModel.send(it, subject, body, onMessageSent) }
                        },
                        enabled = canSend
                    ) {
                        // The click handler re-checks recipientId for null because the value is
                        // read from mutable state at click time rather than from the canSend
                        // snapshot.
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource("compose_message_send"))
                    }
                }
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        content = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Recipient picker
                Box {
                    // The field cannot be typed into: onValueChange ignores input, and the only
                    // way to change it is the clickable modifier that opens the menu.
                    OutlinedTextField(
                        value = recipientName.orEmpty(),
                        onValueChange = {},
                        label = { Text(stringResource("compose_message_to_label")) },
                        placeholder = { Text(stringResource("compose_message_choose_recipient")) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { menuOpen = true },
                        enabled = false,
                        readOnly = true,
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) }
                    )
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // Shown as a disabled row so an open menu with no people still displays an
                        // explanation instead of appearing empty.
                        if (uiState.people.isEmpty()) {
                            DropdownMenuItem(
                                text = { Text(stringResource("compose_message_no_people")) },
                                onClick = {},
                                enabled = false
                            )
                        }
                        // A person with a null name is listed under a fallback label, but choosing
                        // them stores null as recipientName, so the To field shows its placeholder
                        // while recipientId is still set.
                        uiState.people.forEach { person ->
                            DropdownMenuItem(
                                text = { Text(person.name ?: stringResource("community_someone")) },
                                onClick = {
                                    recipientId = person.id
                                    recipientName = person.name
                                    menuOpen = false
                                }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The subject is optional and capped by take(255). For example, pasting 300
                // characters keeps only the first 255.
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it.take(255) },
                    label = { Text(stringResource("compose_message_subject_optional")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Over-long input is truncated rather than rejected. Pasting 5,200 characters
                // keeps the first 5,000, and the counter then reads 5000.
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it.take(maxBodyLength) },
                    label = { Text(stringResource("compose_message_body_label")) },
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = {
                        Text(stringResource("compose_message_char_count_fmt", body.length))
                    },
                    minLines = 6
                )
            }
        }
    )
}
