/*
 * Supplies the diagnostics settings screen with a prebuilt title lambda and a prebuilt back-arrow
 * icon lambda. Both are constructed once with the object, so each screen composition passes these
 * same instances rather than creating new ones.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsDiagnosticsSettingsScreenKt {
    /**
     * Shows the diagnostics category heading; tracked = false means no recompose scope is
     * recorded, because nothing outside the block is captured.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        key = 448383858,
        tracked = false,
        block = @Composable {
            Text(
                stringResource("settings_category_diagnostics")
            )
        },
    ) as @Composable () -> Unit

    /**
     * Back-arrow icon using the "back" string key as its accessibility label; the auto-mirrored
     * vector reverses in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1410323438,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
        },
    ) as @Composable () -> Unit
}
