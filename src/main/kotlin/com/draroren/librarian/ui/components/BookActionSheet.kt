package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.integrity.BookIntegrityReconciler
import com.draroren.librarian.domain.integrity.IntegritySyncState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.community.RecommendDialog
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Bottom sheet of per-book actions. Only one sheet shows at a time, and the integrity dialog shows
 * on its own once the sheet has closed; onDismiss then waits for that dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookActionSheet(
    book: Book,
    isRead: Boolean,
    onDismiss: () -> Unit,
    onToggleRead: () -> Unit,
    onBlocked: (Book) -> Unit = {},
    extraActions: List<Pair<String, () -> Unit>> = emptyList(),
    blockRepository: BlockRepository = koinInject(),
    bookListRepository: BookListRepository = koinInject(),
    authViewModel: AuthViewModel = koinInject(),
    backendManager: BackendManager = koinInject(),
    integrityReconciler: BookIntegrityReconciler = koinInject(),
) {
    val scope = rememberCoroutineScope()
    var showAddToList by remember { mutableStateOf(false) }
    var showRecommend by remember { mutableStateOf(false) }
    var showIntegritySync by remember { mutableStateOf(false) }
    var sentText by remember { mutableStateOf<String?>(null) }
    val authState by authViewModel.state.collectAsState()
    val integrityStates by integrityReconciler.states.collectAsState()

    // "Add to list" swaps this sheet for AddToListSheet. Closing that sheet also calls onDismiss,
    // so the caller closes both.
    // "Sync fix" swaps this sheet for the integrity dialog below.
    if (!showAddToList && !showRecommend && !showIntegritySync && sentText == null) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                Text(
                    text = book.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Most rows run their action and then close the sheet. "Add to list" instead
                // switches sheets.
                SheetActionRow(markAsReadLabel(isRead)) { onToggleRead(); onDismiss() }
                SheetActionRow(stringResource("list_add_to_list")) { showAddToList = true }
                SheetActionRow(stringResource("book_details_recommend")) { showRecommend = true }
                extraActions.forEach { (label, action) -> SheetActionRow(label) { action(); onDismiss() } }
                // Only a signed-in user on an DraroRen server counts for the integrity check
                val authReconciler = authState.isAuthenticated && authState.user != null &&
                    backendManager.primaryBackend()?.type == BackendType.DRAROREN_SERVER
                if (integrityReconciler.isEligible(book, authReconciler)) {
                    SheetActionRow(stringResource("library_menu_sync_fix")) {
                        // The sheet closes first, and the dialog below then follows the sync's
                        // progress. The sync runs in this composable's scope, which stays until
                        // the dialog is dismissed and onDismiss is called.
                        showIntegritySync = true; scope.launch { integrityReconciler.sync(book) }
                    }
                }
                SheetActionRow(stringResource("block_book")) {
                    // onBlocked and onDismiss run only after blockBook returns. If it throws,
                    // neither is called.
                    scope.launch { blockRepository.blockBook(book.id, book.title); onBlocked(book); onDismiss() }
                }
                // The author row is shown only when the author name is non-blank. The series row
                // follows the same rule.
                book.author?.takeIf { it.isNotBlank() }?.let { author ->
                    SheetActionRow(stringResource("block_author", author)) {
                        scope.launch { blockRepository.blockAuthor(book.authorId, author); onBlocked(book); onDismiss() }
                    }
                }
                book.series?.takeIf { it.isNotBlank() }?.let { series ->
                    SheetActionRow(stringResource("block_series", series)) {
                        scope.launch { blockRepository.blockSeries(book.seriesId, series); onBlocked(book); onDismiss() }
                    }
                }
            }
        }
    } else if (showAddToList) {
        AddToListSheet(
            book = book,
            onDismiss = { showAddToList = false; onDismiss() },
            bookListRepository = bookListRepository,
        )
    }

    // Like "Add to list", "Recommend" swaps this sheet for its dialog; closing it closes both.
    if (showRecommend) {
        RecommendDialog(
            shareBookId = book.apiId ?: book.id,
            serverBookId = book.apiId,
            onDismiss = { showRecommend = false; onDismiss() },
            onSent = { showRecommend = false; sentText = it },
        )
    }

    // After a send the dialog gives way to the "sent to N people" text; closing that closes both.
    sentText?.let { text ->
        AlertDialog(
            onDismissRequest = { sentText = null; onDismiss() },
            confirmButton = { TextButton(onClick = { sentText = null; onDismiss() }) { Text(stringResource("ok")) } },
            text = { Text(text) },
        )
    }

    if (showIntegritySync) {
        IntegritySyncDialog(
            state = integrityStates[book.id] ?: IntegritySyncState.Idle,
            onDismiss = { showIntegritySync = false; onDismiss() },
        )
    }
}

@Composable
fun SheetActionRow(label: String, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The label fills the button's width, so it aligns to the start instead of being centred.
        Text(label, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun markAsReadLabel(isRead: Boolean): String =
    stringResource(if (isRead) "book_details_unmark_read" else "book_details_mark_read")
