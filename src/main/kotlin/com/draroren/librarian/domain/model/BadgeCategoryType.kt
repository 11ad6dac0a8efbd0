/*
 * Fixed set of badge categories, each holding a display label and an emoji icon, with a lenient
 * lookup from text.
 */
package com.draroren.librarian.domain.model

enum class BadgeCategoryType(val displayName: String, val icon: String) {
    LISTENING("Listening", "🎧"),
    MILESTONE("Milestone", "🎯"),
    STREAK("Streak", "🔥"),
    VARIETY("Variety", "🌈"),
    SOCIAL("Social", "👥"),
    COMPLETION("Completion", "✅"),
    SPEED("Speed", "⚡"),
    EXPLORATION("Exploration", "🗺️"),
    DEDICATION("Dedication", "💪"),
    DISCOVERY("Discovery", "🔍"),
    SEASONAL("Seasonal", "🗓️"),
    COLLECTION("Collection", "📚"),
    CHALLENGE("Challenge", "🏆"),
    TIME_BASED("Time Based", "⏰"),
    QUALITY("Quality", "⭐"),
    COMMUNITY("Community", "🌟"),
    SPECIAL("Special", "🎁"),
    HABIT("Habit", "📅"),
    MASTERY("Mastery", "👑");
    
    companion object {
        fun fromString(category: String): BadgeCategoryType {
            // Matches the constant name, not displayName, ignoring case: "streak" gives STREAK,
            // but "Time Based" matches nothing. Unmatched or empty input falls back to LISTENING
            // instead of throwing.
            return entries.find { it.name.equals(category, ignoreCase = true) }
                ?: LISTENING
        }
    }
}
