/*
 * Gives the app one place to style its icon buttons. It also holds two small building blocks for
 * the voice help dialog: HelpCommandItem stacks a bold heading over whatever lines its content
 * lambda emits, and CommandText draws one such line.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The app's icon button: a Material 3 IconButton. */
@Composable
fun ExpressiveIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    content: @Composable () -> Unit,
) {
    // Every argument is passed straight through, and the default colours are the standard unfilled
    // icon-button colours.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}

/** The app's filled icon button: a Material 3 FilledIconButton. */
@Composable
fun ExpressiveFilledIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = IconButtonDefaults.filledShape,
    colors: IconButtonColors = IconButtonDefaults.filledIconButtonColors(),
    content: @Composable () -> Unit,
) {
    // The shape and colours default to the Material filled ones, so callers pass them only to
    // override.
    FilledIconButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = shape, colors = colors, content = content)
}

/** One group of the voice help dialog: a heading over its command lines. */
@Composable
fun HelpCommandItem(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // content runs in the Column's scope, so the lines it emits stack under the heading.
        content()
    }
}

/** One command line of the voice help dialog. */
@Composable
fun CommandText(text: String) {
    // The bullet is part of the text itself, and the 8 dp start padding indents each line under
    // its group heading.
    Text("• $text", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp, top = 2.dp))
}
