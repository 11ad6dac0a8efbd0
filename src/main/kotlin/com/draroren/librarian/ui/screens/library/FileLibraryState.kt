/*
 * Holds one immutable snapshot of local library browsing: current path, its nodes, loading and
 * refresh flags, any error message and browse mode.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.local.LocalNode

@Immutable
data class FileLibraryState(
    val currentPath: String? = null,
    val nodes: List<LocalNode> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val browseMode: BrowseMode = BrowseMode.Folder,
)
