/*
 * Stacks two previews of PlayerSecondaryControls, each given a list of rewind buttons, a list of
 * forward buttons and true, with every click handler empty.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Preview
@Composable
fun PlayerSecondaryControlsPreview() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The rewind list runs from the largest step down to the smallest, and the forward list
        // from the smallest step up to the largest.
        PlayerSecondaryControls(listOf(PlayerButtons.rewind10m(onClick = {}), PlayerButtons.rewind1m(onClick = {}), PlayerButtons.rewind10s(onClick = {})), listOf(PlayerButtons.forward10s(onClick = {}), PlayerButtons.forward1m(onClick = {}), PlayerButtons.forward10m(onClick = {})), true)
        Spacer(modifier = Modifier.height(16.dp))
        // One button per side shows the smaller variant next to the full set above.
        PlayerSecondaryControls(listOf(PlayerButtons.rewind1m(onClick = {})), listOf(PlayerButtons.forward1m(onClick = {})), true)
    }
}
