package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder shown for a book without a cover: a tinted, rounded box with the
// title's first letter centred, or "?" when the title is blank.
@Composable
private fun BookCoverPlaceholder(
    title: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
    fontSize: TextUnit = 14.sp,
) {
    // Colours follow the system dark setting rather than MaterialTheme's colour scheme, so an app
    // theme that overrides dark mode leaves this placeholder unchanged.
    val bg = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color(0xFFEEEEEE)
    val fg = if (isSystemInDarkTheme()) Color(0xFF87CEEB) else Color(0xFF1A237E)
    // The caller's modifier comes first, so its size constraints bound fillMaxSize and the rounded
    // background.
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(cornerRadius))
            .fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Char.uppercase() returns a String, so one letter may render as two, as 'ß' becomes "SS".
        Text(
            text = title.takeIf { it.isNotBlank() }?.firstOrNull()?.uppercase() ?: "?",
            color = fg,
            style = MaterialTheme.typography.displayMedium,
        )
    }
}
