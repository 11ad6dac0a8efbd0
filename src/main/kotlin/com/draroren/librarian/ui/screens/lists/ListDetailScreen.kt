/*
 * Shows the books of the list whose id is listId, with a top-bar menu to rename or delete that
 * list, a long-press action sheet for each book, and a rename dialog. The lists and the list's
 * books come from repository flows collected into Compose state, and the list itself is found
 * among all lists on every recomposition. Local state flags (menu open, dialog open, rename text,
 * long-pressed book) decide which overlays are drawn. Every write runs in a coroutine launched on
 * the remembered scope from a click handler, through updateBookAndMarkRead, removeBookFromList,
 * renameUserBookList or the list repository directly.
 */
package com.draroren.librarian.ui.screens.lists

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.components.BookActionSheet
import com.draroren.librarian.ui.components.BookCollection
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.rememberCoroutineScope

/**
 * The three repositories default to Koin injection, so callers normally pass only the id and the
 * two navigation callbacks.
 */
@Composable
fun ListDetailScreen(
    listId: String,
    onNavigateBack: () -> Unit,
    onBookClick: (Int) -> Unit,
    bookListRepository: BookListRepository = koinInject(),
    localBookRepository: BookRepository = koinInject(),
    remoteBookRepository: RemoteBookRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    // Both flows start from empty lists, so on the first frames list is null and books is empty
    // until the repository emits.
    val lists by bookListRepository.observeLists().collectAsState(initial = emptyList())
    // A null list, whether before the first emission or because no list has this id, makes the
    // title fall back to the "lists_title" string and hides the options menu.
    val list = lists.firstOrNull { it.id == listId }
    val books by bookListRepository.observeBooksInList(listId).collectAsState(initial = emptyList())
    var showMenu by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    // This initial value is read only on first composition, when list is usually still null, so
    // the text usually starts empty. That is why the rename menu item copies list.name into
    // renameText again before opening the dialog.
    var renameText by remember { mutableStateOf(list?.name ?: "") }
    // A non-null value means the action sheet below is shown for that book, and dismissing the
    // sheet resets it to null.
    var longPressBook by remember { mutableStateOf<Book?>(null) }

    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(list?.name ?: stringResource("lists_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource("books_filter_back"),
                        )
                    }
                },
                actions = {
                    if (list != null && !list.isDefault) {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = stringResource("common_more_options"),
                            )
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text(stringResource("books_rename_list")) },
                                onClick = {
                                    showMenu = false
                                    renameText = list.name
                                    showRenameDialog = true
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = null,
                                    )
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource("books_delete_list")) },
                                onClick = {
                                    showMenu = false
                                    scope.launch { bookListRepository.deleteList(list.id) }
                                    onNavigateBack()
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = null,
                                    )
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { paddingValues ->
        if (books.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource("list_detail_empty"))
            }
        } else {
            // Books are laid out as a list, not a grid. The top padding adds the scaffold's top
            // inset to 16dp, so a 64dp top bar gives 80dp above the first item.
            BookCollection(
                books = books,
                isGrid = false,
                onBookClick = { book -> onBookClick(book.id) },
                onBookLongClick = { book -> longPressBook = book },
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = paddingValues.calculateTopPadding() + 16.dp,
                    end = 16.dp,
                    bottom = 16.dp,
                ),
            )
        }
    }

    longPressBook?.let { book ->
        BookActionSheet(
            book = book,
            isRead = book.isRead,
            onDismiss = { longPressBook = null },
            onToggleRead = {
                val newIsRead = !book.isRead
                scope.launch {
                    // The local repository, the book and the new flag are handed to one helper
                    // together with the remote repository.
                    updateBookAndMarkRead(localBookRepository, book, newIsRead, remoteBookRepository)
                }
            },
            extraActions = listOf(
                stringResource("list_remove_from_list") to {
                    // Uses the listId parameter rather than list?.id, so removal works even while
                    // the list itself has not loaded.
                    scope.launch { removeBookFromList(bookListRepository, listId, book) }
                },
            ),
        )
    }

    // The dialog also needs a loaded list, because the rename helper receives the list object, not
    // just its id.
    if (showRenameDialog && list != null) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameText.trim()
                    if (name.isNotEmpty()) {
                        // Input is trimmed first, so "  Sci-fi " is saved as "Sci-fi", while "   "
                        // saves nothing but still closes the dialog.
                        scope.launch { renameUserBookList(bookListRepository, list, name) }
                    }
                    showRenameDialog = false
                }) {
                    Text(stringResource("common_confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false }) {
                    Text(stringResource("common_cancel"))
                }
            },
            title = { Text(stringResource("books_rename_list")) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    singleLine = true,
                )
            },
        )
    }
}
