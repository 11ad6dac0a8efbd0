package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.DriveBrowseableBackend
import com.draroren.librarian.domain.backend.drive.DriveBookBrowser
import com.draroren.librarian.domain.backend.drive.DriveBookSourceCodec
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.library.AddToLibraryUseCase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DriveLibraryViewModel(
    val backendId: String,
    private val backendManager: BackendManager,
    private val addToLibraryUseCase: AddToLibraryUseCase,
    private val downloadManager: DownloadManager,
) {
    /**
     * SupervisorJob keeps one failed load or add from cancelling the others in this scope. Nothing
     * shown here cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _items = MutableStateFlow<List<DriveItem>>(emptyList())
    val items: StateFlow<List<DriveItem>> = _items.asStateFlow()

    /**
     * Per-source map (keyed by DriveBookSourceCodec) of the local [Book] created when
     * an item from this Drive was added.
     */
    private val _addedBooks = MutableStateFlow<Map<String, Book>>(emptyMap())
    val addedBooks: StateFlow<Map<String, Book>> = _addedBooks.asStateFlow()

    private var loadJob: Job? = null

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Last add-to-library failure.
    private val _addError = MutableStateFlow<String?>(null)
    val addError: StateFlow<String?> = _addError.asStateFlow()

    // Result of the last folder import: (succeeded, failed) counts.
    // Null when there is no import result pending acknowledgement.
    private val _importResult = MutableStateFlow<Pair<Int, Int>?>(null)
    val importResult: StateFlow<Pair<Int, Int>?> = _importResult.asStateFlow()

    // Navigation path from the backend root to the current folder, and the resolved folder
    // currently being browsed (null = backend root).
    private val _folderStack = MutableStateFlow<List<DriveItem.Folder>>(emptyList())
    val folderStack: StateFlow<List<DriveItem.Folder>> = _folderStack.asStateFlow()

    private val _currentFolder = MutableStateFlow<DriveItem.Folder?>(null)
    val currentFolder: StateFlow<DriveItem.Folder?> = _currentFolder.asStateFlow()

    // The folder/file-browsing strategy for this backend, or null when the backend is not
    // connected or cannot browse folders.
    private fun browser(): DriveBookBrowser? =
        (backendManager.connectedBackends.value.firstOrNull { it.id == backendId } as? DriveBrowseableBackend)?.browser

    /**
     * Load the contents of [folder] (or the backend root when null) via the backend's
     * DriveBookBrowser. Sets loading/error state; populates [items] on success.
     */
    fun loadFolder(folder: DriveItem.Folder? = null) {
        loadJob?.cancel()
        loadJob = scope.launch {
            _isLoading.value = true
            _error.value = null
            val b = browser()
            if (b == null) {
                _items.value = emptyList()
                // The stale listing is cleared so the old folder's items are not shown beside this
                // error.
                _error.value = "$backendDisplayName is not configured for folder browsing."
                _isLoading.value = false
                return@launch
            }
            // On failure, items keep the previous listing and only error changes. runCatching also
            // catches cancellation of this coroutine, so cancellation is rethrown before any state changes.
            runCatching { if (folder == null) b.listRoot() else b.listChildren(folder) }
                .also { ensureActive() }
                .onSuccess { _items.value = it }
                .onFailure { _error.value = UserErrors.message(it) }
            _isLoading.value = false
        }
    }

    /**
     * Navigate into a folder: push it onto the navigation stack and load its contents. The tapped
     * folder becomes the current folder.
     */
    fun enterFolder(folder: DriveItem.Folder) {
        // The stack and current folder change at once, before the load finishes. Each call
        // cancels the previous load, so with rapid taps only the latest load sets items.
        _folderStack.value = _folderStack.value + folder
        _currentFolder.value = folder
        loadFolder(folder)
    }

    /** Navigate up to the parent folder, or back to the backend root. */
    fun navigateUp() {
        // At the root the stack is empty, so dropLast gives an empty list and parent is null,
        // which reloads the root.
        val parentStack = _folderStack.value.dropLast(1)
        _folderStack.value = parentStack
        val parent = parentStack.lastOrNull()
        _currentFolder.value = parent
        loadFolder(parent)
    }

    /** Display name of this backend, for empty/error messaging. */
    val backendDisplayName: String
        get() = backendManager.connectedBackends.value.firstOrNull { it.id == backendId }?.displayName ?: "Drive"

    /** Whether this backend's account is still connected. */
    val isAccountConnected: Boolean
        get() =
            (backendManager.connectedBackends.value.firstOrNull { it.id == backendId } as? DriveBrowseableBackend)
                ?.isConnected
                ?.value == true

    /**
     * Add an audio file to the library as a Book. The library holds downloaded books, so the book
     * is handed to the download manager.
     */
    fun addToLibrary(file: DriveItem.AudioFile) {
        scope.launch {
            // The key uses the same codec as sourceKey, so UI lookups by item find this book.
            // Adding the same file again replaces the earlier entry.
            addToLibraryUseCase
                .addDriveAudioFile(backendId, file)
                .onSuccess { book ->
                    _addedBooks.update { it + (DriveBookSourceCodec.file(file.remotePath) to book) }
                    downloadManager.startDownload(book).onFailure { _addError.value = UserErrors.message(it) }
                }
                .onFailure { error ->
                    Napier.e("Failed to add '${file.name}' to library", error)
                    // Only the latest failure is kept, and a later failure overwrites it until
                    // clearAddError.
                    _addError.value = UserErrors.message(error)
                }
        }
    }

    /**
     * Import the contents of [folder] as library Books via
     * AddToLibraryUseCase.importDriveFolderContents. The outcome is surfaced via
     * [importResult] or [addError].
     */
    fun importFolderContents(folder: DriveItem.Folder) {
        scope.launch {
            val b = browser()
            if (b == null) {
                // A missing browser is reported through addError, not error, and importResult is
                // left unchanged.
                _addError.value = "$backendDisplayName is not configured for folder browsing."
                return@launch
            }
            // The browser captured above lists the folder inside the use case. Books from the
            // summary are merged into addedBooks, and a repeated source key takes the newest book.
            addToLibraryUseCase
                .importDriveFolderContents(backendId, folder) { b.listChildren(folder) }
                .onSuccess { summary ->
                    if (summary.added.isNotEmpty()) _addedBooks.update { it + summary.added }
                    // Holds (added count, failed count), for example 5 added and 2 failed gives
                    // (5, 2). It stays set until consumeImportResult clears it.
                    _importResult.value = summary.added.size to summary.failed
                }.onFailure { error -> _addError.value = UserErrors.message(error) }
        }
    }

    /** Dismiss the pending import result. */
    fun consumeImportResult() {
        _importResult.value = null
    }

    /**
     * Add a folder to the library as a single Book whose source is this folder's path on
     * the backend, and download its audio files into that book.
     */
    fun addToLibrary(folder: DriveItem.Folder) {
        scope.launch {
            // The folder is keyed with the folder codec, so its key is distinct from the key of a
            // file with the same remote path.
            addToLibraryUseCase
                .addDriveFolder(backendId, folder)
                .onSuccess { book ->
                    _addedBooks.update { it + (DriveBookSourceCodec.folder(folder.remotePath) to book) }
                    downloadManager.startDownload(book).onFailure { _addError.value = UserErrors.message(it) }
                }
                .onFailure { error ->
                    Napier.e("Failed to add '${folder.name}' to library", error)
                    _addError.value = UserErrors.message(error)
                }
        }
    }

    /** Dismiss the add-to-library error. */
    fun clearAddError() {
        _addError.value = null
    }

    /** The source-key for [item] (same scheme [addedBooks] is keyed by). */
    fun sourceKey(item: DriveItem): String =
        when (item) {
            is DriveItem.AudioFile -> DriveBookSourceCodec.file(item.remotePath)
            is DriveItem.Folder -> DriveBookSourceCodec.folder(item.remotePath)
        }
}
