/*
 * Builds a settings screen where the user blocks tags, books, authors and series and removes
 * existing blocks. Both adding cards only build `PendingBlock` values and pass them to the
 * screen-level `submit`, which launches a coroutine that calls the matching `BlockRepository`
 * method and keeps the latest failure in `lastError`. The active list is never edited locally: it
 * is collected from `observeBlocked()`, so adds and removals appear only when that flow emits
 * again. The search card keeps its own query, results, spinner and error state, and a
 * `LaunchedEffect` keyed on the query text restarts the search on every edit.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.BlockedEntityType
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.components.RenderTopBar
import com.draroren.librarian.ui.components.TopBarConfig
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Quiet period after the last keystroke before a search is sent; each edit restarts the effect and
 * cancels the pending delay, so typing "dune" quickly sends one search about 400 ms after the "e".
 */
private const val SEARCH_DEBOUNCE_MS = 400L
/**
 * Tag passed to every `Napier.w` call in this file so that all screen warnings group together.
 */
private const val LOG_TAG = "BlockedItemsScreen"

/**
 * Content rules screen.
 *
 * Three input affordances share one outer Column: tag input (text field +
 * button), debounced book search (up to 20 results), and a list of currently
 * active blocks grouped by entity type with per-entity remove buttons.
 *
 * The top bar is drawn via the [RenderTopBar] helper.
 */
@Composable
fun BlockedItemsScreen(
    onNavigateBack: () -> Unit,
    showTopBar: Boolean = true,
    blockRepository: BlockRepository = koinInject(),
    bookRepository: BookRepository = koinInject(),
) {
    // Scope tied to this composition; leaving the screen cancels block, unblock and search
    // coroutines that are still running.
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so the "nothing blocked" text can show briefly until the flow's
    // first emission replaces it.
    val activeBlocks by blockRepository.observeBlocked().collectAsState(initial = emptyList())

    // Last user-facing failure from a block call. Rendered above the cards so
    // the user knows the action didn't land.
    val lastError = remember { mutableStateOf<String?>(null) }

    // Shared sink for both adding cards. Each call launches an independent coroutine, so rapid
    // clicks can run concurrently, and whichever finishes last decides `lastError`.
    fun submit(block: PendingBlock) {
        scope.launch {
            try {
                // The `when` is exhaustive over the four `PendingBlock` kinds, and each kind maps
                // to exactly one repository call with its id and display label.
                when (block) {
                    is PendingBlock.OfBook -> blockRepository.blockBook(block.bookId, block.title)
                    is PendingBlock.OfAuthor -> blockRepository.blockAuthor(block.authorId, block.name)
                    is PendingBlock.OfSeries -> blockRepository.blockSeries(block.seriesId, block.name)
                    is PendingBlock.OfTag -> blockRepository.blockTag(block.tag)
                }
                // A successful block clears the banner, even when the error came from a different,
                // earlier action.
                lastError.value = null
            } catch (e: Exception) {
                // The full exception goes only to the log; the user sees the shorter text from
                // `UserErrors.message`.
                Napier.w("Failed to submit $block", e, LOG_TAG)
                // Only the most recent failure is shown.
                lastError.value = UserErrors.message(e)
            }
        }
    }

    // `LibrarianScaffold` supplies the insets that reach the body as `paddingValues`, which are
    // applied before the scroll and the 16 dp content padding.
    LibrarianScaffold(
        topBar = {
            if (showTopBar) {
                // When `showTopBar` is false the slot stays empty and the back callback is never
                // wired to any control on this screen.
                RenderTopBar(
                    TopBarConfig(
                        title = stringResource("blocked_items_title"),
                        onBackClick = onNavigateBack,
                    ),
                )
            }
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only present while `lastError` is non-null, so a later successful `submit` removes
            // the banner on recomposition.
            lastError.value?.let { message ->
                Text(
                    // Route through `stringResource` so the prefix is localized
                    // along with the underlying user-error message.
                    text = stringResource("blocked_action_failed", message),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A reference to the local `submit`; the tag card receives only this callback and
            // never sees a repository.
            AddByTagCard(onSubmit = ::submit)
            // The search card gets the repository directly because it runs its own queries;
            // blocking still goes through `submit`.
            AddByBookSearchCard(bookRepository = bookRepository, onSubmit = ::submit)
            // Removal bypasses `submit`: it calls `unblock` with the entry's id, and the row
            // disappears only when `activeBlocks` emits again.
            ActiveBlocksCard(activeBlocks = activeBlocks, onRemove = { entry ->
                scope.launch {
                    try {
                        // A failure here is only logged and leaves `lastError` untouched, so the
                        // banner does not report failed removals.
                        blockRepository.unblock(entry.id)
                    } catch (e: Exception) {
                        // The log line includes the type and id to identify which entry failed.
                        Napier.w("Failed to remove block ${entry.type}/${entry.id}", e, LOG_TAG)
                    }
                }
            })
        }
    }
}

/**
 * Card section header: icon + bold title row. Used by all three content-rule
 * cards.
 */
@Composable
private fun SectionHeader(
    icon: ImageVector,
    title: String,
    tint: Color,
) {
    // Shared layout for all three card headers, with an 8 dp gap between the icon and the title.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The null description makes the icon decorative; the title text beside it carries the
        // meaning for screen readers.
        Icon(imageVector = icon, contentDescription = null, tint = tint)
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = tint)
    }
}

/**
 * Free-text tag entry. The input is trimmed before submitting, so "  fantasy " becomes the tag
 * "fantasy", and whitespace-only input is dropped.
 */
@Composable
private fun AddByTagCard(onSubmit: (PendingBlock) -> Unit) {
    // Held with `remember`, so the typed text survives recomposition but not recreation of the
    // composition.
    val tagInput = remember { mutableStateOf("") }
    // Shared by the IME Done action and the button so both apply the same trim and empty check;
    // the Done key is not gated by `enabled`, which is why the check repeats here.
    val submitTag: () -> Unit = {
        val raw = tagInput.value.trim()
        if (raw.isNotEmpty()) {
            onSubmit(PendingBlock.OfTag(raw))
            // The field is cleared right after handing off the block, before the repository call
            // finishes, so a failed block leaves the field empty and shows only the screen banner.
            tagInput.value = ""
        }
    }
    // Secondary container colours visually separate this card from the search and active-list
    // cards.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionHeader(
                icon = Icons.Default.Sell,
                title = stringResource("blocked_add_tag_card_title"),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // `weight(1f)` lets the field take the row width that the button leaves over.
                OutlinedTextField(
                    value = tagInput.value,
                    onValueChange = { tagInput.value = it },
                    label = { Text(stringResource("blocked_tag_input_label")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submitTag() }),
                )
                // `isNotBlank` matches the trim-then-nonempty rule in `submitTag`, so the button
                // is enabled exactly when a click would submit.
                FilledTonalButton(
                    onClick = { submitTag() },
                    enabled = tagInput.value.isNotBlank(),
                ) {
                    Text(stringResource("block_tag"))
                }
            }
        }
    }
}

/**
 * Debounced book search whose result rows offer to block the book, its author or its series; the
 * state below lives only in this card.
 */
@Composable
private fun AddByBookSearchCard(
    bookRepository: BookRepository,
    onSubmit: (PendingBlock) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    // Replaced as a whole on each completed search and on clearing; rows are never appended.
    val results = remember { mutableStateOf<List<Book>>(emptyList()) }
    // Drives the trailing spinner and holds back the "no matches" hint while a request is in
    // flight.
    val searching = remember { mutableStateOf(false) }
    // User-facing search failure. Surfaced inline under the text field so the
    // user knows the empty result set means "error", not "no matches".
    val searchError = remember { mutableStateOf<String?>(null) }

    // Reading the value here makes the effect key change on every edit, which cancels and restarts
    // the effect below.
    val queryText = query.value

    // Debounced server-side search.
    LaunchedEffect(queryText) {
        // The blank check runs before the delay, so emptying the field clears results and error at
        // once instead of after 400 ms.
        if (query.value.isBlank()) {
            results.value = emptyList()
            searchError.value = null
            return@LaunchedEffect
        }
        // If the query changes during this wait, the effect is cancelled here and no request is
        // made for the older text.
        delay(SEARCH_DEBOUNCE_MS)
        // Set only after the debounce, so the spinner appears when the request starts, not while
        // the user is still typing.
        searching.value = true
        // Clears a previous failure before the new attempt, so an error shown under the field
        // always belongs to the latest search.
        searchError.value = null
        try {
            // Only page 1 with 20 entries is requested, so a broad query shows at most 20 books
            // and offers no further pages.
            val response = bookRepository.searchBooks(
                SearchRequest(
                    query = query.value,
                    perPage = 20,
                    page = 1,
                ),
            )
            // Each DTO from `allBooks` is mapped to a domain `Book` before it reaches the rows.
            results.value = response.allBooks.map { it.toDomainModel() }
        } catch (e: CancellationException) {
            // A superseded search is cancelled through this path; rethrowing keeps it from writing
            // an error or clearing the results of the newer query.
            throw e
        } catch (e: Exception) {
            Napier.w("Search failed for '${query.value}'", e, LOG_TAG)
            // Surface the error and clear stale results.
            searchError.value = UserErrors.message(e)
            // Emptying the results removes rows that belong to an earlier query, so they are not
            // shown next to the error.
            results.value = emptyList()
        } finally {
            // Runs on success, failure and cancellation, so a cancelled search cannot leave the
            // spinner stuck on.
            searching.value = false
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionHeader(
                icon = Icons.AutoMirrored.Filled.MenuBook,
                title = stringResource("blocked_add_book_card_title"),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text(stringResource("blocked_book_search_label")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    if (searching.value) {
                        // The spinner sits inside the field's trailing slot with 8 dp padding.
                        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                    }
                },
            )
            // Inline error surface for transient search failures. Once the user
            // edits the query the next debounced search clears the error via the
            // LaunchedEffect above.
            searchError.value?.let { message ->
                Text(
                    text = stringResource("blocked_search_failed", message),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // All four conditions must hold. Because `searching` is still false during the
            // debounce, typing "d" into an empty field shows "no matches" for about 400 ms before
            // the first request starts.
            if (query.value.isNotBlank() && !searching.value && results.value.isEmpty() && searchError.value == null) {
                Text(
                    text = stringResource("blocked_no_matches"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Dividers go only between rows (index > 0), so three books give two dividers and
            // nothing above the first row.
            results.value.forEachIndexed { index, book ->
                if (index > 0) HorizontalDivider(
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.2f),
                )
                // Each row receives the same `onSubmit`, so its buttons feed the screen-level
                // `submit`.
                BookBlockRow(book = book, onSubmit = onSubmit)
            }
        }
    }
}

/**
 * Accent action button used inside the content-rule cards. The container is
 * tinted with the `surface` color and the label uses the `primary` role.
 */
@Composable
private fun BlockActionButton(label: String, onClick: () -> Unit) {
    // Surface container with primary-coloured text, so these buttons stand out against the
    // primary-container card behind them.
    FilledTonalButton(
        onClick = onClick,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text = label, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * One row in the book-search results list. Shows title + author and a wrapping
 * row of block buttons: by book always, by author if author is non-blank, by
 * series if present. The buttons wrap to a second line in narrow tiles instead
 * of truncating their labels.
 */
@Composable
private fun BookBlockRow(book: Book, onSubmit: (PendingBlock) -> Unit) {
    // Vertical padding on each row keeps space around the dividers drawn between rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is always shown; it is also the label stored with a book-level block.
        Text(text = book.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        // Author is optional on `Book`; the line is omitted when missing or blank.
        val author = book.author
        // One blank check controls both the author line and the author button below, so they
        // always appear together.
        if (!author.isNullOrBlank()) {
            Text(
                text = author,
                style = MaterialTheme.typography.bodySmall,
                color = LocalContentColor.current.copy(alpha = 0.75f),
            )
        }
        // Book-level block is always available.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Uses `book.id` with the title as the display label for the stored entry.
            BlockActionButton(
                label = stringResource("block_book"),
                onClick = { onSubmit(PendingBlock.OfBook(book.id, book.title)) },
            )
            // The displayed author name is stored as the label, paired with `book.authorId`.
            if (!author.isNullOrBlank()) {
                BlockActionButton(
                    label = stringResource("block_author", author),
                    onClick = {
                        onSubmit(PendingBlock.OfAuthor(book.authorId, author))
                    },
                )
            }
            // Copied into a local so the null/blank check smart-casts the value used in the label
            // and `PendingBlock.OfSeries`.
            val series = book.series
            if (!series.isNullOrBlank()) {
                BlockActionButton(
                    label = stringResource("block_series", series),
                    onClick = { onSubmit(PendingBlock.OfSeries(book.seriesId, series)) },
                )
            }
        }
    }
}

/**
 * Active-blocks list. Groups by entity type with section headers,
 * each row has the entity's label + a "Remove" tonal button that calls
 * [onRemove].
 */
@Composable
private fun ActiveBlocksCard(activeBlocks: List<BlockedEntity>, onRemove: (BlockedEntity) -> Unit) {
    // Lists current blocks from the observed flow; each row's remove button hands the entity to
    // `onRemove` without changing any state here.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(
                icon = Icons.Default.Block,
                title = stringResource("blocked_currently_blocked_title"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This message also shows before the flow's first emission, because `activeBlocks`
            // starts as an empty list.
            if (activeBlocks.isEmpty()) {
                Text(stringResource("blocked_items_empty"), style = MaterialTheme.typography.bodySmall)
            } else {
                // Groups are built in a fixed order (books, authors, series, tags), each by
                // filtering the full list, so entries keep their incoming order within a group.
                // Any type other than these four is not shown. The middle `Triple` value is
                // ignored when destructured.
                listOf(
                    Triple("blocked_books_section", BlockedEntityType.BOOK, activeBlocks.filter { it.type == BlockedEntityType.BOOK }),
                    Triple("blocked_authors_section", BlockedEntityType.AUTHOR, activeBlocks.filter { it.type == BlockedEntityType.AUTHOR }),
                    Triple("blocked_series_section", BlockedEntityType.SERIES, activeBlocks.filter { it.type == BlockedEntityType.SERIES }),
                    Triple("blocked_tags_section", BlockedEntityType.TAG, activeBlocks.filter { it.type == BlockedEntityType.TAG }),
                ).forEach { (titleKey, _, group) ->
                    if (group.isNotEmpty()) {
                        // Each section title is looked up from the key in the group's `Triple`.
                        Text(
                            text = stringResource(titleKey),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // The label comes straight from the stored entity, so it is the text
                        // captured when the block was created.
                        group.forEach { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // `weight(1f)` lets long labels wrap inside the remaining width
                                // and keeps the remove button at the row end.
                                Text(text = row.label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                // `errorContainer` marks the remove action as destructive.
                                FilledTonalButton(
                                    onClick = { onRemove(row) },
                                    colors = ButtonDefaults.filledTonalButtonColors(
                                        containerColor = MaterialTheme.colorScheme.errorContainer,
                                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                                    ),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                                ) {
                                    // The button only reports the row; any confirmation or error
                                    // handling belongs to the caller's `onRemove`.
                                    Text(stringResource("remove_full"))
                                }
                            }
                            // Drawn after every row, including the last one in a group, so each
                            // group ends with a divider.
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}
