/*
 * Shows a book's title above its author in a centered, full-width column. The title is bold and
 * the author line uses a muted theme color. Callers can override both font sizes, and a preview
 * renders sample values.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlayerBookTitleAuthorInfo(
    title: String,
    author: String,
    modifier: Modifier = Modifier,
    titleFontSize: TextUnit = 18.sp,
    authorFontSize: TextUnit = 12.sp,
) {
    // The caller's modifier comes before fillMaxWidth, so the column always spans the available
    // width and centers both lines within it, with a 4.dp gap between them.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Line height equals the font size, for example 18.sp lines for an 18.sp title, so wrapped
        // titles stack tightly with no extra leading.
        Text(
            text = title,
            fontSize = titleFontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = titleFontSize
        )
        // The onSurfaceVariant color ties the author line to the active color scheme and keeps it
        // visually secondary to the title.
        Text(
            text = author,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = authorFontSize,
            lineHeight = authorFontSize
        )
    }
}

@Preview
@Composable
private fun PlayerBookTitleAuthorInfoPreview() {
    // The theme wrapper gives the preview a theme, as it would have in the app.
    MaterialTheme {
        PlayerBookTitleAuthorInfo(
            title = "The Shepherd's Crown",
            author = "Terry Pratchett",
            titleFontSize = 20.sp,
            authorFontSize = 13.sp
        )
    }
}
