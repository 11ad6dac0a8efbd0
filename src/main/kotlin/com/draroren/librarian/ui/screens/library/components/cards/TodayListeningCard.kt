/*
 * Shows one row in a card: a headphones icon, a localized label and the listening time exactly as
 * the caller formatted it, so the card does no time arithmetic itself.
 */
package com.draroren.librarian.ui.screens.library.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.util.stringResource

/**
 * Card with today's listening time, already formatted (e.g. "2h 30m").
 */
@Composable
fun TodayListeningCard(
    listeningTime: String,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, because the label next to it
            // already says what the row is.
            Icon(Icons.Default.Headphones, contentDescription = null)
            Text(stringResource("library_today_listening"), style = MaterialTheme.typography.labelMedium)
            // The value uses a larger style than the label, so it stands out.
            Text(listeningTime, style = MaterialTheme.typography.titleMedium)
        }
    }
}
