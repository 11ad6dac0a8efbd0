package com.draroren.librarian.domain.player2

/**
 * Element types supported by the layout engine.
 */
enum class ElementType {
    COVER_IMAGE,      // Book cover image
    TEXT,             // Static or dynamic text
    BUTTON,           // Tappable button
    PROGRESS_BAR,     // Visual progress indicator
    IMAGE,            // Arbitrary image
    VISUALIZER,       // Audio visualizer
    CONTAINER,        // Grouping element
    RECTANGLE,        // Filled rectangle shape
    CIRCLE,           // Filled circle shape
    SWIPEABLE_COVER_NOTES, // Swipeable cover/notes
    CHAPTER_LIST,     // Chapter list
    NOTES_LIST;       // User notes list
    
    companion object {
        /**
         * Parse element type from XML tag name.
         * Supports both camelCase and snake_case.
         * Returns null for unknown element types.
         */
        fun fromString(value: String): ElementType? {
            // Normalize: lowercase and convert hyphens to underscores for consistent matching
            val normalized = value.lowercase().replace("-", "_")
            // Matching ignores case and treats hyphens as underscores, so "coverImage",
            // "cover-image" and "COVER_IMAGE" all give COVER_IMAGE. Other separators are not
            // normalized, so "cover image" returns null. New types need both the joined and the
            // underscored spelling listed here.
            return when (normalized) {
                "coverimage", "cover_image" -> COVER_IMAGE
                "text" -> TEXT
                "button" -> BUTTON
                "progressbar", "progress_bar" -> PROGRESS_BAR
                "image" -> IMAGE
                "visualizer" -> VISUALIZER
                "container" -> CONTAINER
                "rectangle" -> RECTANGLE
                "circle" -> CIRCLE
                "swipeablecovernotes", "swipeable_cover_notes" -> SWIPEABLE_COVER_NOTES
                "chapterlist", "chapter_list" -> CHAPTER_LIST
                "noteslist", "notes_list" -> NOTES_LIST
                else -> null
            }
        }
    }
}
