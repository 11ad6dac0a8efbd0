/*
 * Carries the integrations settings screen's title and back-arrow icon as composable lambdas
 * created a single time when the object initializes. Every caller gets the same two instances, so
 * recomposition reuses them instead of allocating replacements.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsIntegrationsSettingsScreenKt {
    /**
     * Shows the integrations category heading; tracked = false means no recompose scope is
     * recorded, because the block depends on no captured values.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        key = 1929112508,
        tracked = false,
        block = @Composable {
            Text(
                stringResource("settings_category_integrations")
            )
        },
    ) as @Composable () -> Unit

    /**
     * Back-arrow icon with its content description from the "back" key; the auto-mirrored vector
     * reverses for right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1877171108,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
        },
    ) as @Composable () -> Unit
}
