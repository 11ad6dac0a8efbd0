package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.data.remote.dto.BookTagsResponseDto

// System, group and user tags in that order, without case-insensitive duplicates.
fun BookTagsResponseDto.visibleBookTags(): List<String> {
    // distinctBy keeps the first occurrence, so the system spelling wins over case variants.
    return (system + groups.flatMap { it.tags } + user).distinctBy { it.lowercase() }
}
