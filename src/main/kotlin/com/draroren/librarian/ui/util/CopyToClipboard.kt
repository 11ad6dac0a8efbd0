package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Returns a function that puts text on the system clipboard. */
@Composable
fun rememberCopyToClipboard(): (String) -> Unit = remember {
    { text -> Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/** Text style whose line box is trimmed to the glyphs, with no extra padding above or below. */
val noPaddingTextStyle = TextStyle(
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)
