/*
 * Helpers for the file-based library screen. They route a tapped list node to the player or the
 * folder browser, and normalize a path before it is passed to the player. They also format byte
 * sizes, handle a leading number in titles, and choose the filter labels according to
 * AppConfig.enableBrowse. The functions are independent and keep no state.
 */
package com.draroren.librarian.ui.screens.library.utils

import androidx.navigation.NavController
import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.NodeType
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.library.BrowseMode
import com.draroren.librarian.ui.screens.library.FileLibraryState
import com.draroren.librarian.ui.screens.library.FileLibraryViewModel
import com.draroren.librarian.util.AppConfig
import com.draroren.librarian.util.filesystem.LibraryPaths
import kotlin.math.roundToInt

/**
 * If the node has an inferred book, the player opens for that book directly.
 * Otherwise the node is handled by browse mode and node type: the player opens
 * on a directory, or the folder is loaded for browsing.
 */
fun ListItemOnClick(
    fileState: FileLibraryState,
    navController: NavController,
    node: LocalNode,
    type: NodeType,
    fileVm: FileLibraryViewModel
) {
    val bookId = node.inferredBook?.id
    // An id of 0 is handled like having no book, so the node falls through to the folder handling
    // below.
    if (bookId != null && bookId != 0) {
        navController.navigate(Screen.player(bookId))
        return
    }
    // In flat mode every node opens the player on its own path, whatever its type.
    if (fileState.browseMode == BrowseMode.Flat) {
        navController.navigate(Screen.playerDir(node.path))
        return
    }

    when (type) {
        NodeType.PlayableFolder ->
            navController.navigate(Screen.playerDir(node.path))
        NodeType.ContainerFolder ->
            fileVm.load(node.path)
        NodeType.PlayableFile -> {
            // For a path with no '/', the path itself is used as the directory.
            val dirPath = node.path.substringBeforeLast('/', node.path)
            navController.navigate(Screen.playerDir(dirPath))
        }
        NodeType.EmptyFolder ->
            fileVm.load(node.path) // let user see empty folder
    }
}

fun directoryPathForPlayer(
    rawPath: String,
    asParentFolder: Boolean
): String {
    val basePath = if (asParentFolder) {
        rawPath.substringBeforeLast('/', rawPath)
    } else {
        rawPath
    }
    // A path that contains ':' but has no leading slash goes through LibraryPaths.relativePath
    // with an empty base. If that yields blank, the path is returned as is.
    if (
        !basePath.startsWith("/") &&
        basePath.contains(":")
    ) {
        val rel = LibraryPaths.relativePath("", basePath)
        return rel.ifBlank { basePath }
    }
    return basePath
}

/**
 * Helper to format size
 */
fun formatBytes(bytes: Long): String {
    return when {
        // Uses 1024-based units and rounds to the nearest whole number, so 1,572,864 bytes is 1.5
        // MB and shows as "2 MB".
        bytes >= 1_073_741_824L -> "${(bytes / 1_073_741_824.0).roundToInt()} GB"
        bytes >= 1_048_576L -> "${(bytes / 1_048_576.0).roundToInt()} MB"
        bytes >= 1024L -> "${(bytes / 1024.0).roundToInt()} KB"
        else -> "$bytes B"
    }
}

/**
 * Drops one leading number followed by whitespace, so "03 Chapter" becomes "Chapter". A title that
 * is only such a number is kept, because the blank result falls back to the original.
 */
fun String.removeSeriesNumberPrefix(): String =
    Regex("^\\s*([0-9]+(?:\\.[0-9]+)?)\\s+")
        .replace(this) { "" }
        .ifBlank { this }
        .trimStart()

fun Book.extractSeriesNumberPrefix(): String? {
    // Uses the same pattern as removeSeriesNumberPrefix but returns the digits, e.g. "2.5 Intro"
    // gives "2.5". A number with no whitespace after it gives null.
    val match = Regex("^\\s*([0-9]+(?:\\.[0-9]+)?)\\s+").find(title) ?: return null
    return match.groupValues.getOrNull(1)
}

fun getLibraryFilters(): List<String> {
    // Browsing adds the "Downloads" and "Folder" filters.
    return if (AppConfig.enableBrowse) {
        listOf("All", "Reading", "Finished", "Not Started", "Downloads", "Folder")
    } else {
        listOf("All", "Reading", "Finished", "Not Started")
    }
}
