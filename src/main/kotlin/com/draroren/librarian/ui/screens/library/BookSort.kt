/*
 * Lists the ways books can be sorted, each with the label shown to the user.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable

@Immutable
enum class BookSort(val displayName: String) {
    SERIES("Series"),
    TITLE("Title"),
    AUTHOR("Author"),
    DOWNLOAD_DATE("Download Date"),
    PROGRESS("Progress"),
    FOLDER("Folder")
}
