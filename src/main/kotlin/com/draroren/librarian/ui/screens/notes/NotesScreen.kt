/*
 * Shows the notes and characters of one book in two tabs, with a search field and add, edit and
 * delete dialogs. NotesScreen gets NotesViewModel, PlayerViewModel and SettingsViewModel from
 * Koin, asks the notes model to load the book, and collects their state flows. It then passes
 * those values and the view model's methods into NotesContent. NotesContent draws the scaffold,
 * the tab lists and the dialogs from NotesUiState, and every action goes back out through
 * callbacks. NotesTab, CharactersTab and NoteItem draw the lists and send card taps to the same
 * callbacks.
 */
package com.draroren.librarian.ui.screens.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.filled.Delete
import androidx.compose.foundation.layout.Row
import com.draroren.librarian.domain.model.NoteType
import com.draroren.librarian.ui.screens.notes.components.noteTagToColor
import com.draroren.librarian.ui.util.formatDuration
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.model.BookCharacter
import com.draroren.librarian.domain.model.BookNote
import com.draroren.librarian.domain.model.LinkedCharacter
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.fileviewer.supportsInAppFileViewer
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.details.BookFile
import com.draroren.librarian.ui.screens.details.toBookFileCategory
import com.draroren.librarian.ui.screens.notes.components.CharacterEditorDialog
import com.draroren.librarian.ui.screens.notes.components.CharacterListItem
import com.draroren.librarian.ui.screens.notes.components.NoteEditorDialog
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.util.openFileWith
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry point that connects the view models to NotesContent. When the caller passes a null
 * onJumpToPosition, each note's position button is disabled. Because onOpenFileViewer defaults to
 * a no-op, the in-app viewer branch only has an effect when the caller supplies its own callback.
 */
@Composable
fun NotesScreen(
  bookId: Int,
  onBackClick: () -> Unit,
  onJumpToPosition: ((Long) -> Unit)? = null,
  onOpenFileViewer: (filePath: String, fileName: String) -> Unit = { _, _ -> },
  viewModel: NotesViewModel = koinViewModel(),
  playerViewModel: PlayerViewModel = koinInject(),
  settingsViewModel: SettingsViewModel = koinInject(),
) {
  // Keyed on bookId, so the notes reload whenever the screen is reused for a different book, and
  // not on every recomposition.
  LaunchedEffect(bookId) {
    viewModel.loadForBook(bookId)
  }

  // Each of these three flows recomposes the screen when it emits. Notes, characters, search and
  // dialog flags come from uiState, while playback and settings only feed the position and the
  // choice of file opener.
  val uiState by viewModel.uiState.collectAsState()
  val playerState by playerViewModel.uiState.collectAsState()
  val settings by settingsViewModel.settings.collectAsState()

  // Derive the current playback position for the book whose notes are shown.
  val currentPositionMs =
    run {
      // For example, if the player holds this book at 125000 ms, the editor gets 125000. If it
      // holds another book, or sits at 0, the editor gets null.
      val info = playerState.playbackInfo
      // The player may be playing another book, so its position is only used when that book's id
      // matches. A position of 0 also counts as none, and the note editor then gets null.
      if (info.book?.id == bookId) info.totalBookPositionMs.takeIf { it > 0 } else null
    }

  // Most callbacks forward straight to NotesViewModel. Only opening a linked file is handled here,
  // because that needs both the settings and the platform file helpers.
  NotesContent(
    uiState = uiState,
    currentPositionMs = currentPositionMs,
    onBackClick = onBackClick,
    onJumpToPosition = onJumpToPosition,
    onOpenLinkedFile = { note ->
      note.linkedFilePath?.let { path ->
        val displayName = note.linkedFileName ?: note.content
        // The in-app viewer is used only when the setting is on and the name is supported.
        // Otherwise the file goes to an external app.
        if (settings.preferInAppFileViewer && supportsInAppFileViewer(displayName)) {
          // The display name is the stored linkedFileName, or the note's content when that is
          // null. That one string is used for the support check, for the name the viewer receives,
          // and for the external app's mime type. Notes without a linkedFilePath are ignored.
          onOpenFileViewer(path, displayName)
        } else {
          // This BookFile is built only to read its mimeType from the display name's category.
          openFileWith(path, BookFile(displayName, path, 0, displayName.toBookFileCategory()).mimeType)
        }
      }
    },
    onSearchQueryChange = viewModel::setSearchQuery,
    onAddNote = { viewModel.showAddNote() },
    onEditNote = { note -> viewModel.showEditNote(note) },
    onDeleteNote = viewModel::deleteNote,
    onSaveNote = { content, isPublic, playbackSeconds, chapterRef ->
      viewModel.saveNote(content, isPublic, playbackSeconds, chapterRef)
    },
    onDismissNoteEditor = viewModel::dismissNoteEditor,
    onAddCharacter = { viewModel.showAddCharacter() },
    onEditCharacter = { character -> viewModel.showEditCharacter(character) },
    onDeleteCharacter = viewModel::deleteCharacter,
    onSaveCharacter = viewModel::saveCharacter,
    onDismissCharacterEditor = viewModel::dismissCharacterEditor,
  )
}

/**
 * This is stateless content: all state comes in through uiState and every action goes out through
 * callbacks, which lets the preview drive it directly.
 */
@Composable
private fun NotesContent(
  uiState: NotesUiState,
  currentPositionMs: Long?,
  onBackClick: () -> Unit,
  onJumpToPosition: ((Long) -> Unit)?,
  onOpenLinkedFile: (BookNote) -> Unit,
  onSearchQueryChange: (String) -> Unit,
  onAddNote: () -> Unit,
  onEditNote: (BookNote) -> Unit,
  onDeleteNote: (BookNote) -> Unit,
  onSaveNote: (String, Boolean, Long?, String?) -> Unit,
  onDismissNoteEditor: () -> Unit,
  onAddCharacter: () -> Unit,
  onEditCharacter: (BookCharacter) -> Unit,
  onDeleteCharacter: (BookCharacter) -> Unit,
  onSaveCharacter: (String, String, Boolean, Boolean, String?, List<String>, List<LinkedCharacter>) -> Unit,
  onDismissCharacterEditor: () -> Unit,
) {
  // Index 0 is the notes tab, matching the order of tabs below and the when branches in the
  // content.
  var selectedTab by remember { mutableIntStateOf(0) }
  // The tab labels are read on every recomposition. Their order fixes which index belongs to which
  // tab.
  val tabs = listOf(stringResource("notes_panel_title"), stringResource("notes_panel_characters"))

  // The top bar, FAB and body all read the same uiState and selectedTab, so switching tabs changes
  // what the FAB adds without any other state.
  LibrarianScaffold(
    topBar = {
      ExpressivePrimaryTopAppBar(
        title = {
          if (uiState.bookTitle.isNotBlank()) {
            // A non-blank book title gets up to two lines, and the author line sits underneath it.
            Column {
              Text(
                text = uiState.bookTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
              )
              // The author line is left out when it is blank, which happens, for example, before
              // the book has loaded.
              if (uiState.bookAuthor.isNotBlank()) {
                Text(
                  text = uiState.bookAuthor,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
                  color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
                  style = MaterialTheme.typography.bodySmall,
                )
              }
            }
          } else {
            // Until a title is present, the bar shows the generic notes title instead.
            Text(stringResource("notes_panel_title"))
          }
        },
        navigationIcon = {
          IconButton(onClick = onBackClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("notes_back"))
          }
        },
      )
    },
    floatingActionButton = {
      FloatingActionButton(onClick = { if (selectedTab == 0) onAddNote() else onAddCharacter() }) {
        // Tab 0 opens the note editor, and any other index opens the character editor.
        Icon(Icons.Filled.Add, contentDescription = stringResource("notes_add_note"))
      }
    },
  ) { innerPadding ->
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
      // Search bar, always visible
      OutlinedTextField(
        value = uiState.searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        placeholder = {
          Text(stringResource("notes_search_placeholder"))
        },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = stringResource("notes_search_desc")) },
        singleLine = true,
      )

      // selectedTab is held with remember inside this composable and is not part of uiState, so
      // the view model never sees which tab is open.
      PrimaryTabRow(selectedTabIndex = selectedTab) {
        tabs.forEachIndexed { index, title ->
          Tab(
            selected = selectedTab == index,
            onClick = { selectedTab = index },
            text = { Text(title) },
          )
        }
      }

      // The box fills the remaining height, so the empty messages and the spinner can centre
      // themselves in it.
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While loading, neither tab is shown, whichever one is selected.
        if (uiState.isLoading) {
          CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
          // Any index other than 0 goes to the characters tab. The characters tab is handed the
          // book's characters followed by the series characters, and CharactersTab drops duplicate
          // ids.
          when (selectedTab) {
            0 -> NotesTab(
              notes = uiState.notes,
              onEditNote = onEditNote,
              onOpenLinkedFile = onOpenLinkedFile,
              onDeleteNote = onDeleteNote,
              onJumpToPosition = onJumpToPosition,
            )
            else -> CharactersTab(characters = uiState.characters + uiState.seriesCharacters, onEditCharacter = onEditCharacter)
          }
        }
      }
    }
  }

  // Note editor dialog
  if (uiState.showNoteEditor) {
    // onDelete is a lambda only when editingNote is non-null and its id is not -1. Otherwise it is
    // null, so a null editingNote or an id of -1 gives the dialog no delete action.
    NoteEditorDialog(
      editingNote = uiState.editingNote,
      currentPositionMs = currentPositionMs,
      onSave = onSaveNote,
      onDismiss = onDismissNoteEditor,
      onDelete = uiState.editingNote?.takeIf { it.id != -1 }?.let { n -> { onDeleteNote(n) } },
    )
  }

  // Character editor dialog
  if (uiState.showCharacterEditor) {
    // hasSeries is true only when seriesId is set. allCharacters uses the same dedupe as
    // CharactersTab, so the dialog sees the same list the tab shows. onDelete follows the same id
    // -1 rule as the note dialog.
    CharacterEditorDialog(
      character = uiState.editingCharacter,
      hasSeries = uiState.seriesId != null,
      allCharacters = (uiState.characters + uiState.seriesCharacters).distinctBy { it.id },
      onSave = onSaveCharacter,
      onDelete = uiState.editingCharacter?.takeIf { it.id != -1 }?.let { c -> { onDeleteCharacter(c) } },
      onDismiss = onDismissCharacterEditor,
    )
  }
}

/**
 * This tab is public and takes horizontalPadding, so it can be used outside this screen with other
 * side margins. It draws exactly the list it is given, and any search filtering has already been
 * applied.
 */
@Composable
fun NotesTab(
  notes: List<BookNote>,
  onEditNote: (BookNote) -> Unit,
  onOpenLinkedFile: (BookNote) -> Unit,
  onDeleteNote: (BookNote) -> Unit,
  onJumpToPosition: ((Long) -> Unit)?,
  horizontalPadding: androidx.compose.ui.unit.Dp = 8.dp,
) {
  // An empty list, such as a search that matches nothing, shows a centred message in place of the
  // list.
  if (notes.isEmpty()) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(
        stringResource("notes_empty_notes"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  } else {
    // The 88 dp bottom padding lets the last card scroll above the floating action button.
    LazyColumn(
      contentPadding = PaddingValues(start = horizontalPadding, top = 16.dp, end = horizontalPadding, bottom = 88.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Note ids serve as item keys and must be unique within the list.
      items(notes, key = { it.id }) { note ->
        NoteItem(
          note = note,
          onEdit = { onEditNote(note) },
          onOpenLinkedFile = { onOpenLinkedFile(note) },
          onDelete = { onDeleteNote(note) },
          onJumpToPosition = onJumpToPosition,
        )
      }
    }
  }
}

/**
 * Takes book and series characters as one list. Every row gets the full deduped list, so each item
 * can look up the other characters it refers to.
 */
@Composable
private fun CharactersTab(characters: List<BookCharacter>, onEditCharacter: (BookCharacter) -> Unit) {
  // LazyColumn keys must be unique, so duplicate ids would fail at runtime. distinctBy keeps the
  // first entry, so a book character beats a series character with the same id.
  val unique = characters.distinctBy { it.id }
  // The emptiness check runs after the dedupe, but only entries with a shared id are removed, so a
  // non-empty input always stays non-empty.
  if (unique.isEmpty()) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(
        stringResource("notes_empty_characters"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  } else {
    LazyColumn(
      contentPadding = PaddingValues(horizontal = 8.dp, vertical = 16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // CharacterListItem receives the deduped list, the same one the editor dialog gets, rather
      // than the raw input.
      items(unique, key = { it.id }) { character ->
        CharacterListItem(character = character, allCharacters = unique, onEdit = { onEditCharacter(character) })
      }
    }
  }
}

/**
 * One note card: its text on its colour tag, the position it was taken at (tap to jump there when
 * the player can), and edit/delete. A linked-file note opens its file on tap; the synthetic
 * description and file notes (negative ids) cannot be deleted.
 */
@Composable
private fun NoteItem(
  note: BookNote,
  onEdit: () -> Unit,
  onOpenLinkedFile: () -> Unit,
  onDelete: () -> Unit,
  onJumpToPosition: ((Long) -> Unit)?,
) {
  // A tap on a FILE_LINK note opens its file, and a tap on any other type opens the editor. The
  // card colour comes from noteTagToColor when colorTag is set, and falls back to surfaceVariant
  // when colorTag is null.
  Card(
    onClick = if (note.noteType == NoteType.FILE_LINK) onOpenLinkedFile else onEdit,
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(
      containerColor = note.colorTag?.let { noteTagToColor(it) } ?: MaterialTheme.colorScheme.surfaceVariant,
    ),
  ) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(note.content, style = MaterialTheme.typography.bodyMedium)
        // The position button appears only when positionMs is non-null. Without a jump callback it
        // still shows the formatted time, but it is disabled.
        note.positionMs?.let { positionMs ->
          TextButton(onClick = { onJumpToPosition?.invoke(positionMs) }, enabled = onJumpToPosition != null) {
            Text(formatDuration(positionMs))
          }
        }
      }
      // The delete icon needs both a non-negative id and a type other than DESCRIPTION. For
      // example, id -2 shows no icon, id 5 of type DESCRIPTION shows none, and id 5 of any other
      // type shows it.
      if (note.id >= 0 && note.noteType != NoteType.DESCRIPTION) {
        IconButton(onClick = onDelete) {
          Icon(Icons.Filled.Delete, contentDescription = stringResource("note_editor_delete"))
        }
      }
    }
  }
}

/**
 * Renders NotesContent with one note and loading switched off, so the notes tab list appears
 * instead of the spinner. No view model is involved, every callback is a no-op, and both dialog
 * flags keep their defaults from NotesUiState.
 */
@Preview
@Composable
private fun NotesScreenPreview() {
  NotesContent(
    uiState =
      NotesUiState(
        notes =
          listOf(
            BookNote(
              id = 1,
              "a",
              bookId = 1,
              content = "Powerful courtroom scene. Scout's perspective makes it even more poignant.",
              isPublic = false,
              null,
              null,
              0,
              createdAt = 1_700_000_000,
              updatedAt = 1_700_000_000,
            ),
          ),
        isLoading = false,
        bookTitle = "To Kill a Mockingbird",
      ),
    onBackClick = {},
    currentPositionMs = null,
    onJumpToPosition = null,
    onOpenLinkedFile = {},
    onSearchQueryChange = {},
    onAddNote = {},
    onEditNote = {},
    onDeleteNote = {},
    onSaveNote = { _, _, _, _ -> },
    onDismissNoteEditor = {},
    onAddCharacter = {},
    onEditCharacter = {},
    onDeleteCharacter = {},
    onSaveCharacter = { _, _, _, _, _, _, _ -> },
    onDismissCharacterEditor = {},
  )
}
