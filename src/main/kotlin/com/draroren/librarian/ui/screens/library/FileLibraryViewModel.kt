/*
 * Drives a local file library screen, publishing a FileLibraryState through uiState that holds
 * either one folder's listing or a flat list of playable book folders. The init block reads the
 * saved browse mode, start chooses the first path, and load does all listing work; up, refresh,
 * setBrowseMode and toggleBrowseMode all go through load. Each load cancels the previous load job
 * before launching its own. Folder-mode root listings are kept in memory, and the browse mode and
 * last visited folder are written back to settings.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.local.LocalLibraryBrowser
import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.domain.settings.FileBrowseMode
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel

import io.github.aakira.napier.Napier

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class FileLibraryViewModel(
    private val libraryBrowser: LocalLibraryBrowser,
    private val settingsManager: SettingsManager,
) : ViewModel() {
    /**
     * Every update replaces the whole state with a copy, so readers of uiState see consistent
     * snapshots.
     */
    private val _uiState = MutableStateFlow(FileLibraryState())
    val uiState: StateFlow<FileLibraryState> = _uiState.asStateFlow()
    
    /**
     * Cache for root directory listing to avoid repeated scans.
     */
    private var cachedRootNodes: List<LocalNode>? = null
    /**
     * Paired with cachedRootNodes. A cache hit needs the requested path to equal this string
     * exactly, so null and "primary:Audiobooks" are separate entries even though both count as
     * root.
     */
    private var cachedRootPath: String? = null

    /**
     * Holds the running load so the next load can cancel it.
     */
    private var loadJob: Job? = null

    init {
        // Load persisted browse mode from settings
        viewModelScope.launch {
            try {
                val settings = settingsManager.settings.first()
                // Maps the settings enum onto the screen's own BrowseMode.
                val mode = when (settings.fileBrowseMode) {
                    FileBrowseMode.Flat -> BrowseMode.Flat
                    FileBrowseMode.Folder -> BrowseMode.Folder
                }
                _uiState.value = _uiState.value.copy(browseMode = mode)
            } catch (e: Exception) {
                Napier.w("Failed to read settings for browse mode: ${e.message}", tag = "FileLibraryVM")
            }
        }
    }
    
    /**
     * Checks if a path represents the root directory.
     * Root is defined as: null, empty after trimming, or the "Audiobooks" folder of a volume.
     */
    private fun isRootPath(path: String?): Boolean {
        // A null path means the top of the browser, so it counts as root.
        if (path == null) return true
        
        // Normalize: trim whitespace and trailing slashes
        val normalized = path.trim().trimEnd('/')
        if (normalized.isEmpty()) return true
        
        // Check for logical Audiobooks root on any volume (e.g., "primary:Audiobooks")
        if (normalized.contains(':')) {
            // For example "primary:Audiobooks/" normalizes to "primary:Audiobooks", leaves
            // "Audiobooks" here and returns true. "primary:Audiobooks/Fiction" leaves
            // "Audiobooks/Fiction" and returns false. A bare "Audiobooks" has no ':' and also
            // returns false.
            val afterVolume = normalized.substringAfter(':').trimStart('/').trimEnd('/')
            if (afterVolume == "Audiobooks") {
                return true
            }
        }
        
        return false
    }

    fun start() {
        viewModelScope.launch {
            // Load last folder path from settings if in Folder mode
            val settings = settingsManager.settings.first()
            val initialPath = when (_uiState.value.browseMode) {
                // A blank saved path, which load writes for root, becomes null so the browser
                // opens at its root.
                BrowseMode.Folder -> settings.lastFolderPath.takeIf { it.isNotBlank() }
                // Flat mode always scans from the root.
                BrowseMode.Flat -> null 
            }
            load(path = initialPath)
        }
    }

    fun load(path: String?, forceRefresh: Boolean = false, isBackgroundRefresh: Boolean = false) {
        // Cancelling here stops an older listing from landing after a newer one; the ensureActive
        // checks below make that cancellation take effect.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val startTime = PlatformTime.currentTimeMillis()
            Napier.i(
                "Loading path='$path' mode=${_uiState.value.browseMode} currentPath='${_uiState.value.currentPath}', forceRefresh=$forceRefresh",
                tag = "FileLibraryVM",
            )
            
            // Check cache for root directory in Folder mode
            if (!forceRefresh && 
                _uiState.value.browseMode == BrowseMode.Folder && 
                isRootPath(path) && 
                cachedRootPath == path &&
                cachedRootNodes != null) {
                // This early return skips the loading flags and the lastFolderPath write, so a
                // cache hit leaves settings unchanged.
                Napier.i("Using cached root directory listing for path='$path'", tag = "FileLibraryVM")
                // Only the same root path that was cached is answered from this cache, until a
                // forced refresh rescans it.
                _uiState.value = _uiState.value.copy(
                    currentPath = path,
                    nodes = cachedRootNodes ?: emptyList(),
                    error = null,
                    isLoading = false,
                    isRefreshing = false,
                )
                return@launch
            }
            
            // Set appropriate loading flags
            if (isBackgroundRefresh) {
                // A background refresh sets isRefreshing and leaves isLoading alone, so the
                // existing list can stay visible while it reloads.
                _uiState.value = _uiState.value.copy(isRefreshing = true, error = null)
            } else {
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            }
            
            try {
                val nodes = when (_uiState.value.browseMode) {
                    // Folder mode lists only the single directory at path.
                    BrowseMode.Folder -> libraryBrowser.listDirectory(path)
                    BrowseMode.Flat -> {
                        Napier.i("Scanning directories for playable books...", tag = "FileLibraryVM")
                        // Flat mode walks the whole tree under path, which can take much longer
                        // than a single listing.
                        val books = collectPlayableBooks(path)
                        Napier.i("Scan complete: found ${books.size} books", tag = "FileLibraryVM")
                        
                        // Report whether a library root is configured when the flat scan found books
                        if (books.isNotEmpty()) {
                            // This only logs; a failure to read settings here does not fail the
                            // load.
                            try {
                                val currentSettings = settingsManager.settings.first()
                                if (currentSettings.localLibraryPath.isBlank()) {
                                    Napier.w(
                                        "Found ${books.size} books but library path is empty - cannot set library root",
                                        tag = "FileLibraryVM",
                                    )
                                } else {
                                    Napier.i(
                                        "Library path already set: '${currentSettings.localLibraryPath}' (found ${books.size} books)",
                                        tag = "FileLibraryVM",
                                    )
                                }
                            } catch (e: Exception) {
                                Napier.w("Failed to check library path: ${e.message}", tag = "FileLibraryVM")
                            }
                        }
                        books
                    }
                }
                // If a newer load cancelled this one during the listing, this throws before the
                // stale nodes can overwrite the state.
                ensureActive()
                val loadTime = PlatformTime.currentTimeMillis() - startTime
                Napier.i("Load completed in ${loadTime}ms", tag = "FileLibraryVM")
                
                _uiState.value = _uiState.value.copy(
                    currentPath = path,
                    nodes = nodes,
                    error = null,
                    isLoading = false,
                    isRefreshing = false,
                )
                
                // Cache root directory listing
                if (_uiState.value.browseMode == BrowseMode.Folder && isRootPath(path)) {
                    // Filled only after a successful listing, so a failed root load never stores a
                    // cache entry.
                    cachedRootNodes = nodes
                    cachedRootPath = path
                    Napier.i("Cached root directory listing for path='$path' with ${nodes.size} nodes", tag = "FileLibraryVM")
                }
                
                // Persist last visited folder path when in Folder mode
                if (_uiState.value.browseMode == BrowseMode.Folder) {
                    // start turns this empty value back into null because it keeps only non-blank
                    // paths.
                    val pathToPersist = path ?: "" // Empty string represents root
                    try {
                        // A failed write is only logged; the listing already shown stays.
                        settingsManager.updateLastFolderPath(pathToPersist)
                    } catch (e: Exception) {
                        Napier.w("Failed to persist lastFolderPath '$pathToPersist': ${e.message}", tag = "FileLibraryVM")
                    }
                }
            } catch (e: Exception) {
                // Cancellation arrives as an Exception and is caught above, so this rethrows it
                // and a cancelled load never posts an error.
                ensureActive()
                Napier.e("Failed to load directory: ${e.message}", e, tag = "FileLibraryVM")
                // nodes and currentPath are left as they were, so the previous listing stays on
                // screen next to the error.
                _uiState.value = _uiState.value.copy(
                    error = UserErrors.message(e),
                    isLoading = false,
                    isRefreshing = false,
                )
            }
        }
    }

    /**
     * Refreshes the current directory, bypassing cache if at root.
     */
    fun refresh() {
        // forceRefresh skips the root cache, so a refresh at root always rescans.
        load(_uiState.value.currentPath, forceRefresh = true, isBackgroundRefresh = true)
    }

    fun up() {
        val path = _uiState.value.currentPath
        val parent = if (path.isNullOrBlank()) {
            null
        } else {
            // For example "primary:Audiobooks/Fiction" goes up to "primary:Audiobooks". A path
            // with no '/' gives an empty string, which becomes null, the root.
            path.substringBeforeLast('/', "").ifEmpty { null }
        }
        load(parent)
    }

    /**
     * Sets the browse mode and persists it to settings.
     */
    fun setBrowseMode(mode: BrowseMode) {
        // Choosing the current mode again does nothing, so no reload and no settings write happen.
        if (_uiState.value.browseMode == mode) return
        
        // The state is updated before the reload so that load reads the new mode. Flat mode then
        // reloads from the root, while Folder mode reloads the current path.
        _uiState.value = _uiState.value.copy(browseMode = mode)
        
        // Persist to settings
        viewModelScope.launch {
            try {
                val settingsMode = when (mode) {
                    BrowseMode.Flat -> FileBrowseMode.Flat
                    BrowseMode.Folder -> FileBrowseMode.Folder
                }
                settingsManager.updateFileBrowseMode(settingsMode)
            } catch (e: Exception) {
                Napier.w("Failed to persist browse mode: ${e.message}", tag = "FileLibraryVM")
            }
        }
        
        // Reload with appropriate path
        load(if (mode == BrowseMode.Flat) null else _uiState.value.currentPath)
    }

    fun toggleBrowseMode() {
        val newMode = when (_uiState.value.browseMode) {
            BrowseMode.Folder -> BrowseMode.Flat
            BrowseMode.Flat -> BrowseMode.Folder
        }
        // Flips between the two modes through setBrowseMode, so the change is saved and reloaded
        // the same way.
        setBrowseMode(newMode)
    }

    /**
     * Depth-first walk that collects PlayableFolder nodes and does not descend into them,
     * descending only into container and empty folders. A directory that cannot be listed is
     * logged and treated as empty, so one bad folder does not stop the scan.
     */
    private suspend fun collectPlayableBooks(path: String?): List<LocalNode> {
        val results = mutableListOf<LocalNode>()

        fun shouldRecurse(node: LocalNode): Boolean {
            return node.type == NodeType.ContainerFolder || node.type == NodeType.EmptyFolder
        }

        suspend fun dfs(dir: String?) {
            val children = try {
                libraryBrowser.listDirectory(dir)
            } catch (e: Exception) {
                Napier.e("Traversal error at '$dir': ${e.message}", e, tag = "FileLibraryVM")
                emptyList()
            }

            // Collect playable folders
            results += children.filter { it.type == NodeType.PlayableFolder }

            // Recurse into containers
            val toRecurse = children.filter { shouldRecurse(it) }
            for (c in toRecurse) {
                // No visited set is kept; duplicate paths are removed after the walk.
                dfs(c.path)
            }
        }

        dfs(path)
        // distinctBy keeps the first node for each path. Sorting is by author, then by title,
        // falling back to the folder name. A missing author sorts as "", so books with no author
        // come first.
        return results
            .distinctBy { it.path }
            .sortedWith(compareBy({ it.inferredBook?.author ?: "" }, { it.inferredBook?.title ?: it.name }))
    }
}
