package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/** How a file list is presented. */
@Serializable
enum class FileBrowseMode { Folder, Flat }
