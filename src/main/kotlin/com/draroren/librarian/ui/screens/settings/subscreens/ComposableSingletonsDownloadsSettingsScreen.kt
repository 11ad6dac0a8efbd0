/*
 * Provides the downloads settings screen's heading and back-arrow icon as composable lambdas built
 * once at object initialization. Reusing these single instances means recomposing the screen never
 * allocates new lambdas for them.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsDownloadsSettingsScreenKt {
    /**
     * Shows the downloads category heading; tracked = false means no recompose scope is recorded,
     * since no outer state is captured.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        key = 385366378,
        tracked = false,
        block = @Composable {
            Text(
                stringResource("settings_category_downloads")
            )
        },
    ) as @Composable () -> Unit

    /**
     * Back-arrow icon described by the "back" string key; it flips automatically when the layout
     * direction is right-to-left.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -424154614,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
        },
    ) as @Composable () -> Unit
}
