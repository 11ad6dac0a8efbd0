/*
 * Renders one skin element as a three-page horizontal pager with a book cover, the book's notes
 * and the book's characters. `Render` picks the starting page from a saved per-book scroll
 * position, falling back to the element's themeable "initialPage". It calls `saveScrollPosition`
 * whenever the page or book changes, and `scrollToNotesPage` on each new notes jump request. On
 * the notes and characters pages a floating add button hands two per-book counters to
 * `onAddRequest`. Each panel opens an empty editor when its counter rises above the value it last
 * handled. Notes and characters are read and written through `NoteRepository`, and cover taps and
 * seeks leave as string actions through `onAction`.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.ui.screens.notes.components.CharacterEditorDialog
import com.draroren.librarian.ui.screens.notes.components.CharacterListItem
import com.draroren.librarian.ui.screens.notes.components.NoteEditorDialog
import com.draroren.librarian.ui.screens.notes.NotesTab
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.data.repository.NoteRepository
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.components.BookCover
import com.draroren.librarian.ui.screens.player.gallery.CoverImageGallery
import com.draroren.librarian.ui.screens.player.gallery.GalleryConfig
import com.draroren.librarian.ui.util.desktopDragScroll
import com.draroren.librarian.ui.util.stringResource
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * 3-page horizontal pager: Cover · Notes · Characters.
 * Notes/characters delegate to their respective panels.
 */
class SwipeableCoverNotesRenderer(private val theme: ColorTheme) : ElementRenderer {

    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?,
    ) {
        // Settings are collected as state, so the saved scroll positions are read from the latest
        // settings snapshot on each recomposition.
        val settingsManager = koinInject<SettingsManager>()
        val settings by settingsManager.settings.collectAsState()
        // With no `bookId` the key is null, so no saved page is looked up and the configured page
        // is used.
        val swipeableStateKey = playbackState.bookId?.let { "skin-cover-notes:$it" }
        // Only an index in 0..2 is accepted; a stored index of 5 is discarded and `configuredPage`
        // is used instead.
        val restoredPage = swipeableStateKey
            ?.let { settings.scrollPositions.get(it)?.index }
            ?.takeIf { it in 0..2 }
        // The themeable "initialPage" is matched case-insensitively, so "Notes" gives 1 and
        // "CHARACTERS" gives 2. A missing or unknown value gives the cover page, 0.
        val configuredPage = when (
            element.themeable
                ?.get("initialPage")
                ?.lowercase()
        ) {
            "notes" -> 1
            "characters" -> 2
            else -> 0
        }
        // A restored page beats the configured one. The page count is fixed at 3, and the initial
        // page only matters when the pager state is first created.
        val pagerState = rememberPagerState(initialPage = restoredPage ?: configuredPage) { 3 }
        val coroutineScope = rememberCoroutineScope()
        // Both counters are keyed on `bookId`, so switching books starts them again from 0.
        // `rememberSaveable` keeps them across recreation of the screen.
        val notesAddRequestId = rememberSaveable(playbackState.bookId) { mutableIntStateOf(0) }
        val charactersAddRequestId = rememberSaveable(playbackState.bookId) { mutableIntStateOf(0) }

        // The default peek of 0.07 is used when the value is missing or not a number.
        val peekFraction = element.themeable?.get("peekFraction")?.toFloatOrNull() ?: 0.07f
        // "circle" uses 50 percent corners, "square" uses no rounding, and any other value or null
        // gets 8dp corners.
        val imageShape =
            when (element.imageShape?.lowercase()) {
                "circle" -> RoundedCornerShape(50)
                "square" -> RoundedCornerShape(0.dp)
                else -> RoundedCornerShape(8.dp)
            }

        // Restarts whenever the settled page or the book key changes, so each page switch and each
        // book switch triggers `saveScrollPosition`.
        LaunchedEffect(pagerState.currentPage, swipeableStateKey) {
            saveScrollPosition(swipeableStateKey, settingsManager, pagerState)
        }

        val notesJumpRequest = LocalNotesJumpRequest.current
        // Keyed on the request id, so every request with a fresh id runs again even on the same
        // page. While there is no request the key is null.
        LaunchedEffect(notesJumpRequest?.requestId) {
            scrollToNotesPage(notesJumpRequest, pagerState)
        }

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val widthDp = maxWidth
            // For example, a 400dp box with peek 0.07 gives pages 428dp wide and 14dp of content
            // padding on each side.
            val pageWidthDp = widthDp * (1f + peekFraction)
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.desktopDragScroll(pagerState, Orientation.Horizontal),
                contentPadding = PaddingValues(horizontal = (pageWidthDp - widthDp) / 2),
                pageSpacing = 0.dp,
            ) { page ->
                val pageModifier =
                    Modifier
                        .width(pageWidthDp)
                        .fillMaxHeight()
                        .clip(imageShape)
                // Page 0 is the cover, 1 is notes, and anything else, in practice 2, is
                // characters.
                when (page) {
                    0 -> CoverPage(element, playbackState, onAction, pageModifier, imageShape)
                    // A missing `bookId` becomes -1, and both panels skip inserting when the id is
                    // negative.
                    1 ->
                        SwipeableNotesPanel(
                            bookId = playbackState.bookId ?: -1,
                            onSeek =
                                androidx.compose.runtime.remember(playbackState, onAction) {
                                    { positionMs: Long ->
                                        val total = playbackState.totalDurationMs
                                        if (total > 0) {
                                            onAction(
                                                "seek:${(
                                                    positionMs.toFloat() /
                                                        total
                                                ).coerceIn(
                                                    0f,
                                                    1f,
                                                )}",
                                            )
                                        }
                                    }
                                },
                            onOpenLinkedNote = { note -> onAction("open-linked-file:${note.id}") },
                            addRequestId = notesAddRequestId.intValue,
                            modifier = pageModifier,
                        )

                    else ->
                        SwipeableCharactersPanel(
                            bookId = playbackState.bookId ?: -1,
                            addRequestId = charactersAddRequestId.intValue,
                            modifier = pageModifier,
                        )
                }
            }
            // The add button appears only on the notes and characters pages, never on the cover.
            if (pagerState.currentPage != 0) {
                androidx.compose.material3.FloatingActionButton(
                    onClick = {
                        coroutineScope.launch {
                            // Both counters are passed along with the pager state, and the panels
                            // react only to a counter rising above what they last handled.
                            onAddRequest(
                                pagerState,
                                notesAddRequestId,
                                charactersAddRequestId,
                            )
                        }
                    },
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(12.dp),
                ) {
                    Icon(
                        Icons.Default.Add,
                        if (pagerState.currentPage == 1) {
                            com.draroren.librarian.ui.util.stringResource("character_editor_add_note_cd")
                        } else {
                            com.draroren.librarian.ui.util.stringResource("character_editor_add_character_label")
                        },
                    )
                }
            }
        }
    }

    /**
     * Shows a swipeable gallery when `GalleryConfig.parse` yields a config and the book has a
     * content path. Otherwise it shows a single `BookCover` whose taps go to `CoverPageTapHandler`
     * and can show a play/pause overlay. The overlay flag is shared between the tap handler, the
     * overlay and `hideOverlayAfterDelay`.
     */
    @Composable
    private fun CoverPage(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        modifier: Modifier,
        imageShape: androidx.compose.ui.graphics.Shape,
    ) {
        // Plain `remember`, so the overlay flag is lost when the page leaves composition.
        val showOverlay = remember { mutableStateOf(false) }
        val galleryConfig = GalleryConfig.parse(element)
        // Both a parsed gallery config and a content path are required; otherwise the plain cover
        // branch below runs.
        if (galleryConfig != null && playbackState.contentPath != null) {
            // The "text" theme color is passed as the gallery's info text color.
            val textColor = getThemeColor("text", theme)
            // The fallback cover repeats the plain branch's corner rule, and the gallery swipes
            // vertically so it does not compete with the horizontal pager.
            CoverImageGallery(
                element = element,
                config = galleryConfig,
                playbackState = playbackState,
                contentScale = ContentScale.Fit,
                shape = imageShape,
                modifier = modifier,
                onAction = onAction,
                fallback = {
                    BookCover(
                        localCoverPath = playbackState.localCoverPath,
                        title = playbackState.bookTitle,
                        modifier = Modifier.fillMaxSize(),
                        cornerRadius = if (imageShape == RoundedCornerShape(0.dp)) 0.dp else 8.dp,
                        remoteCoverUrl = playbackState.remoteCoverUrl,
                    )
                },
                swipeOrientation = Orientation.Vertical,
                indexAlignment = Alignment.TopStart,
                infoTextColor = textColor,
            )
        } else {
            // The tap handler is recreated only when `onAction` changes, and it shares
            // `showOverlay` with the overlay drawn below.
            val onTap = remember(onAction) { CoverPageTapHandler(onAction, showOverlay) }
            // `pointerInput` is keyed on `onAction` and `onTap`, so gesture handling restarts with
            // a new handler.
            Box(
                modifier = modifier
                    .pointerInput(onAction, onTap)
                    .clip(imageShape)
                    .background(Color.Transparent),
                contentAlignment = Alignment.TopStart,
            ) {
                // Corner radius is 0 only when the shape equals the square shape; circle and
                // default shapes both pass 8dp.
                BookCover(
                    localCoverPath = playbackState.localCoverPath,
                    title = playbackState.bookTitle,
                    modifier = Modifier.fillMaxSize(),
                    cornerRadius = if (imageShape == RoundedCornerShape(0.dp)) 0.dp else 8.dp,
                    remoteCoverUrl = playbackState.remoteCoverUrl,
                )
                if (showOverlay.value) {
                    // The icon is read from the current `isPlaying` value: Pause while playing,
                    // PlayArrow otherwise.
                    val overlayIcon = if (playbackState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A large white icon at 40 percent opacity is drawn over the cover.
                        Icon(
                            imageVector = overlayIcon,
                            contentDescription = stringResource("element_renderer_playback_state_cd"),
                            tint = Color.White,
                            modifier = Modifier
                                .size(88.dp)
                                .alpha(0.4f),
                        )
                    }
                    // Keyed on the flag's value, so the effect starts each time the overlay turns
                    // on and is cancelled if the overlay leaves composition first.
                    LaunchedEffect(showOverlay.value) {
                        hideOverlayAfterDelay(showOverlay)
                    }
                }
            }
        }
    }
}

/**
 * Notes page of the cover/notes pane: the book's notes (tap to edit, jump to a note's position,
 * open its linked file); each [addRequestId] above the one it was composed with opens the editor for
 * a new note at the current position.
 */
@Composable
private fun SwipeableNotesPanel(
    bookId: Int,
    onSeek: (Long) -> Unit,
    onOpenLinkedNote: (BookNote) -> Unit,
    addRequestId: Int,
    modifier: Modifier = Modifier,
) {
    val noteRepository = koinInject<NoteRepository>()
    // The query flow is remembered per `bookId`, so a new book gets a new query. The list is empty
    // until the flow's first emission.
    val notes by remember(bookId) { noteRepository.getNotesByBook(bookId) }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Null means the editor is creating a new note rather than editing one.
    var editing by remember { mutableStateOf<BookNote?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    // Requests made before the panel was composed have been handled, so coming back to it opens nothing.
    var handledAddRequestId by remember(bookId) { mutableIntStateOf(addRequestId) }
    // If `handledAddRequestId` is 2 and `addRequestId` becomes 3, the counter is recorded and the
    // editor opens empty. A recomposition with 3 again does nothing.
    LaunchedEffect(addRequestId) { if (addRequestId > handledAddRequestId) { handledAddRequestId = addRequestId; editing = null; showEditor = true } }
    Box(modifier) {
        // Deletes from the list run in this panel's scope, so they are cancelled if the panel
        // leaves composition mid-call.
        NotesTab(
            notes = notes,
            onEditNote = { editing = it; showEditor = true },
            onOpenLinkedFile = onOpenLinkedNote,
            onDeleteNote = { note -> scope.launch { noteRepository.deleteNote(note.id) } },
            onJumpToPosition = onSeek,
        )
    }
    // The dialog sits outside the `Box`, so it depends only on `showEditor` and not on the list
    // layout.
    if (showEditor) {
        // Captured once, so save and delete act on the note the dialog opened with, even if
        // `editing` changes later.
        val existing = editing
        NoteEditorDialog(
            editingNote = existing,
            onSave = { content, isPublic, positionMs, colorTag ->
                showEditor = false
                scope.launch {
                    // An update passes no position, so a note's position only comes from
                    // insertion. Without a valid book id, a new note is not inserted.
                    if (existing != null) noteRepository.updateNote(existing.id, content, isPublic, colorTag)
                    else if (bookId >= 0) noteRepository.insertNote(bookId, content, isPublic, positionMs, colorTag)
                }
            },
            onDismiss = { showEditor = false },
            onDelete = existing?.let { { showEditor = false; scope.launch { noteRepository.deleteNote(it.id) } } },
        )
    }
}

/**
 * Characters page of the cover/notes pane: the book's characters (tap to edit); each [addRequestId]
 * above the one it was composed with opens the editor for a new character.
 */
@Composable
private fun SwipeableCharactersPanel(
    bookId: Int,
    addRequestId: Int,
    modifier: Modifier = Modifier,
) {
    val noteRepository = koinInject<NoteRepository>()
    // Same per-book flow pattern as the notes panel, starting from an empty list.
    val characters by remember(bookId) { noteRepository.getCharactersByBook(bookId) }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<BookCharacter?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    // Requests made before the panel was composed have been handled, so coming back to it opens nothing.
    var handledAddRequestId by remember(bookId) { mutableIntStateOf(addRequestId) }
    LaunchedEffect(addRequestId) { if (addRequestId > handledAddRequestId) { handledAddRequestId = addRequestId; editing = null; showEditor = true } }
    // Items are addressed by index, and the full list is passed to each item along with the
    // character.
    LazyColumn(modifier) {
        items(characters.size) { i ->
            val character = characters[i]
            CharacterListItem(character = character, allCharacters = characters, onEdit = { editing = character; showEditor = true })
        }
    }
    if (showEditor) {
        val existing = editing
        // `hasSeries` is always false here, and the whole character list is offered for linking.
        CharacterEditorDialog(
            character = existing,
            hasSeries = false,
            allCharacters = characters,
            onSave = { name, summary, isPublic, _, colorTag, bulletPoints, linkedCharacters ->
                showEditor = false
                scope.launch {
                    // An insert passes null as the second argument and is skipped when `bookId` is
                    // negative; an update targets the character the dialog opened with.
                    if (existing != null) noteRepository.updateCharacter(existing.id, name, summary, isPublic, colorTag, bulletPoints, linkedCharacters)
                    else if (bookId >= 0) noteRepository.insertCharacter(bookId, null, name, summary, isPublic, colorTag, bulletPoints, linkedCharacters)
                }
            },
            onDelete = existing?.let { { showEditor = false; scope.launch { noteRepository.deleteCharacter(it.id) } } },
            onDismiss = { showEditor = false },
        )
    }
}
