/*
 * Kinds of non-audio book files, chosen from the file extension.
 */
package com.draroren.librarian.ui.screens.details

enum class BookFileCategory {
    Image,
    Pdf,
    Ebook,
    Text,
    Other
}
