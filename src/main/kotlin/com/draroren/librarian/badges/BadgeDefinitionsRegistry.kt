/*
 * Serves the CanonicalDefinitions catalog; get scans it linearly, returning the first entry with a
 * matching id or null.
 */
package com.draroren.librarian.badges

object BadgeDefinitionsRegistry {
    // Current catalog source.
    val all: List<BadgeDefinition> = CanonicalDefinitions.items

    fun get(id: BadgeId): BadgeDefinition? = all.firstOrNull { it.id == id }
}
