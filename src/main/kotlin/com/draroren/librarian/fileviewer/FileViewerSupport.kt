package com.draroren.librarian.fileviewer

/** File types Librarian can render in-app. */
fun supportsInAppFileViewer(name: String): Boolean {
    val extension = name.substringAfterLast('.', "").lowercase()
    // Ebook extensions are left to EbookFormat, which parses the name itself.
    return extension == "pdf" || EbookFormat.fromExtension(name) != null
}
