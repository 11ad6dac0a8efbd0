/*
 * Defines four cover size constants; their ordinals follow declaration order, starting with Small.
 */
package com.draroren.librarian.ui.components

enum class BookCoverSize {
    Small,
    Medium,
    Large,
    ExtraLarge,
}
