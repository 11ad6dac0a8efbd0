package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.auth.UserGroup
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

/**
 * Tags a book for one scope: "user" for the user's own tags, or "group" for one of the admin's groups.
 * onSave gets the scope, the chosen group id (null for personal) and the comma-separated tags.
 * Choosing a group fills the field with that group's tags from the server; Save waits for them.
 * Callers name the admin flag isAdmin or isAdminUser and the group list lockedGroups or adminGroups.
 */
@Composable
fun ScopedBookTagDialog(
    book: Book,
    onDismiss: () -> Unit,
    onSave: (String, String?, List<String>) -> Unit,
    isAdmin: Boolean = false,
    isAdminUser: Boolean = isAdmin,
    lockedGroups: List<UserGroup> = emptyList(),
    adminGroups: List<UserGroup> = lockedGroups,
    bookApi: BookApi = koinInject(),
) {
    // Saving replaces the scope's tags, so the field starts with the ones it has.
    var tags by remember { mutableStateOf(book.userTags.joinToString(", ")) }
    var groupId by remember { mutableStateOf<String?>(null) }
    // The group whose tags the field holds (null: the personal ones); until it is the chosen one, the
    // field and Save wait, so an untouched field never replaces a group's tags with other ones.
    var shownGroupId by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(groupId) {
        val id = groupId
        if (id == null) {
            tags = book.userTags.joinToString(", ")
            shownGroupId = null
        } else bookApi.getBookTags(book.apiId ?: book.id, book.title, book.author).onSuccess { found ->
            tags = found.groups.firstOrNull { it.groupId.toString() == id }?.tags.orEmpty().joinToString(", ")
            shownGroupId = id
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(book.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = tags,
                    onValueChange = { tags = it },
                    enabled = shownGroupId == groupId,
                    label = { Text(stringResource("tags")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isAdminUser && adminGroups.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        adminGroups.forEach { group ->
                            val id = group.id.toString()
                            FilterChip(selected = groupId == id, onClick = { groupId = if (groupId == id) null else id }, label = { Text(group.name) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = shownGroupId == groupId, onClick = {
                val names = tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                onSave(if (groupId == null) "user" else "group", groupId, names)
                onDismiss()
            }) { Text(stringResource("save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource("common_cancel")) } },
    )
}
