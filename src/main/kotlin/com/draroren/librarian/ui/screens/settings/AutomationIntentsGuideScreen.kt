/*
 * Renders the automation-intents guide screen as one text line, looked up by its resource key,
 * with no other controls.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draroren.librarian.ui.util.stringResource

// ---------------------------------------------------------------------------
// AutomationIntentsGuideScreen
// ---------------------------------------------------------------------------

@Composable
fun AutomationIntentsGuideScreen(onNavigateBack: () -> Unit) {
    Text(stringResource("automation_intents_android_only"))
}
