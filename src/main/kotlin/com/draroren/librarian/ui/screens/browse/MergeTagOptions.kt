@file:JvmName("BrowseFilterStateKt")

package com.draroren.librarian.ui.screens.browse

// Options are keyed by lowercased id; book tags become "tag:<lowercased tag>" options, sorted by label.
fun mergeTagOptions(existing: List<BrowseFilterOption>, bookTags: List<String>): List<BrowseFilterOption> {
    val map = mutableMapOf<String, BrowseFilterOption>()
    // Existing options win over book tags with the same lowercased id, and the first duplicate is
    // kept.
    existing.forEach { map.putIfAbsent(it.id.lowercase(), it) }
    bookTags.forEach { tag ->
        val clean = tag.trim()
        if (clean.isNotBlank()) {
            val id = "tag:${clean.lowercase()}"
            // Tags differing only in case merge, keeping the first spelling as label.
            map.putIfAbsent(id, BrowseFilterOption(id, clean))
        }
    }
    return map.values.sortedBy { it.label.lowercase() }
}
