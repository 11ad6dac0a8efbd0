/*
 * Shows a modal bottom sheet that lists the user's custom lists and lets one or more books be
 * added to them, or a new list be created and filled. The single-book entry point wraps its book
 * in a one-item list and delegates to the multi-book sheet. The sheet collects two repository
 * flows as Compose state: every list, and the ids of the lists that contain the first book. Taps
 * start suspend repository calls on a composition-scoped coroutine scope. Checkbox state is read
 * only from the membership flow, so it changes only when that flow emits again. Local state
 * controls whether the new-list field is shown and holds its text.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Bottom sheet for adding a single [book] to custom lists.
 */
@Composable
fun AddToListSheet(
    book: Book,
    onDismiss: () -> Unit,
    bookListRepository: BookListRepository = koinInject()
) {
    // The repository is passed through, so an injected or test repository reaches the shared sheet
    // unchanged.
    AddBooksToListSheet(books = listOf(book), onDismiss = onDismiss, bookListRepository = bookListRepository)
}

/**
 * Bottom sheet for adding [books] (1+) to custom lists. With one book the checkboxes
 * toggle membership; with several the rows are plain "add to this list" actions (a
 * multi-book checkbox has no meaningful on/off state).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddBooksToListSheet(
    books: List<Book>,
    onDismiss: () -> Unit,
    bookListRepository: BookListRepository = koinInject()
) {
    // An empty input draws nothing, not even the sheet, so onDismiss is never called from here.
    // The books.first() calls below depend on this guard.
    if (books.isEmpty()) return
    val scope = rememberCoroutineScope()
    // Until the first emission the sheet shows no list rows, and until the membership flow emits
    // no box is checked.
    val lists by bookListRepository.observeLists().collectAsState(initial = emptyList())
    // Membership is tracked only for the first book. With several books the flow is still
    // collected, but its value is ignored because isMember also requires exactly one book.
    val memberOf by bookListRepository.observeListIdsForBook(books.first().id).collectAsState(initial = emptySet())
    var showNewListField by remember { mutableStateOf(false) }
    var newListName by remember { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(
                text = stringResource("list_add_to_list"),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // The rows follow the order in which observeLists emits the lists.
            lists.forEach { list ->
                val isMember = books.size == 1 && memberOf.contains(list.id)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The launched work runs in the remembered scope, which is cancelled
                            // when the sheet leaves composition.
                            scope.launch {
                                // With one book, a tap toggles membership: remove if the book is
                                // already in the list, otherwise add. With several books isMember
                                // is always false, so every tap adds all of them, for example
                                // three book ids in one call.
                                if (books.size == 1 && isMember) {
                                    bookListRepository.removeBookFromList(list.id, books.first().id)
                                } else {
                                    bookListRepository.addBooksToList(list.id, books.map { it.id })
                                }
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (books.size == 1) {
                        // A null onCheckedChange makes the checkbox display-only, so the row's
                        // clickable is the single tap handler.
                        Checkbox(checked = isMember, onCheckedChange = null)
                    } else {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                    Text(list.name, modifier = Modifier.padding(start = 8.dp))
                }
            }
            if (showNewListField) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = newListName,
                        onValueChange = { newListName = it },
                        placeholder = { Text(stringResource("list_new_name")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // The created list is filled with every book being added.
                    TextButton(
                        onClick = {
                            val name = newListName.trim()
                            if (name.isNotEmpty()) {
                                // The name is trimmed before the check, so a blank or
                                // whitespace-only entry closes the field without creating a list.
                                scope.launch {
                                    // Creation must finish first, because the new list's id is
                                    // needed to add the books.
                                    val created = bookListRepository.createList(name)
                                    // The field is cleared and hidden right away, without waiting
                                    // for this coroutine to finish.
                                    bookListRepository.addBooksToList(created.id, books.map { it.id })
                                }
                            }
                            newListName = ""
                            showNewListField = false
                        },
                        modifier = Modifier.width(96.dp)
                    ) {
                        Text(stringResource("list_create"))
                    }
                }
            } else {
                // This button only reveals the name field. Nothing is created until the create
                // button is pressed.
                TextButton(
                    onClick = { showNewListField = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Default.Add, contentDescription = stringResource("list_new"))
                    Text(stringResource("list_new"), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
