package com.draroren.librarian.ui.screens.library

/**
 * Browse mode for the local library.
 */
enum class BrowseMode { Folder, Flat }
