package com.draroren.librarian.domain.player2

/**
 * Represents the path to an element in the hierarchy.
 * Used for identifying elements, including dynamically generated ones.
 * 
 * Examples:
 * - ["cover"] - top-level element with id "cover"
 * - ["swipeableCoverNotes", "notes", "audioNote_0"] - generated item inside a list
 * - ["container", "child1"] - nested element
 */
data class ElementPath(val ids: List<String>) {
    
    val isEmpty: Boolean get() = ids.isEmpty()
    
    /**
     * Throws NoSuchElementException on an empty path such as ROOT, so check isEmpty first.
     */
    val leaf: String get() = ids.last()
    
    /**
     * ROOT's parent is ROOT again, because dropLast on an empty list yields an empty list.
     */
    val parent: ElementPath get() = ElementPath(ids.dropLast(1))
    
    fun child(id: String): ElementPath = ElementPath(ids + id)
    
    /**
     * Compares whole ids, not characters: ["a", "b"] starts with ["a"] but not with ["a", "b",
     * "c"]. Every path starts with ROOT.
     */
    fun startsWith(other: ElementPath): Boolean =
        other.ids.size <= ids.size && ids.subList(0, other.ids.size) == other.ids
    
    companion object {
        val ROOT: ElementPath = ElementPath(emptyList())
        
        fun of(vararg ids: String): ElementPath = ElementPath(ids.toList())
    }
}
