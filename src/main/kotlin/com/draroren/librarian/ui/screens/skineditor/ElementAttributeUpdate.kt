package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.FlexibleInt

/**
 * Attribute values for the skin element identified by [id]. Position and size
 * are always present; the remaining attributes are optional.
 */
data class ElementAttributeUpdate(
    val id: String,
    val x: FlexibleInt,
    val y: FlexibleInt,
    val width: FlexibleInt,
    val height: FlexibleInt,
    val buttonText: String?,
    // Plain String rather than an enum so any action key can be carried.
    val action: String?,
    val dataBinding: String?,
    val textFormat: String?,
    val fontSize: Int?,
    val textAlign: String?,
    val layoutDirection: String?,
    val gap: Int?,
    val padding: Int?,
    val buttonShape: String?,
    val interactive: Boolean?,
    // Element styling tokens.
    val themeable: Map<String, String>?,
    val background: BackgroundUpdate?,
    val foregroundImage: String?,
)
