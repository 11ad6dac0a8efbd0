/*
 * Carries one earned badge together with its definition's display text, tier name, category name
 * and points.
 */
package com.draroren.librarian.ui.notifications

import com.draroren.librarian.badges.EarnedBadge

data class BadgeNotification(
    val badge: EarnedBadge,
    val title: String,
    val description: String,
    val tier: String,
    val category: String,
    val points: Int
)
