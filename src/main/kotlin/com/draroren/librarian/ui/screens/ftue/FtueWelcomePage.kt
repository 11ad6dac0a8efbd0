/*
 * Shows a welcome page with no parameters or state: a centered column holding the large logo with
 * its text, a bold title and a muted subtitle. Both strings are looked up by key through the app's
 * stringResource helper.
 */
package com.draroren.librarian.ui.screens.ftue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.draroren.librarian.ui.components.LibrarianLogo
import com.draroren.librarian.ui.components.LogoSize
import com.draroren.librarian.ui.components.LogoVariant
import com.draroren.librarian.ui.util.stringResource

@Composable
fun FtueWelcomePage() {
    // Filling the whole space and arranging children at the center keeps the group vertically
    // centered whatever height the parent gives; the padding keeps centered text off the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LibrarianLogo(showText = true, variant = LogoVariant.Auto, size = LogoSize.ExtraLarge)
        // This 32dp gap is double the 16dp one below, so the title and subtitle read as a pair
        // apart from the logo.
        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text = stringResource("ftue_welcome_title"),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The onSurfaceVariant color gives the subtitle lower emphasis than the bold title above
        // it.
        Text(
            text = stringResource("ftue_welcome_subtitle"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
    }
}
