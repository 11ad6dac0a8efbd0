/*
 * Renders one app run log group as a card body: a title, a horizontally scrollable row of two
 * actions, a divider, then every log line as monospace text. Both actions and the text body join
 * group.lines with newline separators, so the copied, dumped and displayed text match. Copying
 * goes through the injected callback, while dumping calls ServiceLogManager directly.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.debug.ServiceLogManager

/**
 * Card content showing the log lines of one app run group.
 *
 * @param copyToClipboard Callback that writes text to the clipboard.
 */
internal data class GroupCardContent(
    private val group: AppRunLogGroup,
    private val copyToClipboard: (String) -> Unit,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column scope; its own
     * layout still happens in the nested Column below.
     */
    @Composable
    public fun ColumnScope.Content() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        16.dp,
                    ),
        ) {
            Text(
                text = group.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )

            // horizontalScroll keeps both chips on one line and lets the user scroll sideways when
            // they are wider than the card, instead of wrapping them; the scroll position is
            // remembered across recompositions.
            Row(
                modifier =
                    Modifier
                        .padding(top = 8.dp)
                        .horizontalScroll(
                            rememberScrollState(),
                        ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The text is joined when the chip is clicked, so an empty group passes an empty
                // string to the callback.
                AssistChip(
                    onClick = { copyToClipboard(group.lines.joinToString("\n")) },
                    label = {
                        Text("Copy group")
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = "Copy group",
                        )
                    },
                )

                // Passes the fixed tag ServiceHeartbeat, the group title and the same
                // newline-joined text; unlike the copy chip it has no leading icon.
                AssistChip(
                    onClick = {
                        ServiceLogManager.dumpGroupToLog(
                            "ServiceHeartbeat",
                            group.title,
                            group.lines.joinToString(
                                "\n",
                            ),
                        )
                    },
                    label = {
                        Text(
                            text = "Dump to log",
                        )
                    },
                )
            }

            HorizontalDivider(
                modifier =
                    Modifier.padding(
                        vertical = 12.dp,
                    ),
            )

            // One Text holding embedded newlines, so every line is laid out at once rather than
            // lazily.
            Text(
                text = group.lines.joinToString("\n"),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
