/*
 * Holds the account settings screen's two fixed composable pieces, a title and a back-arrow icon,
 * each built once when the object initializes. Callers can reuse the same lambda instances, so no
 * new lambda is allocated on each recomposition.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsAccountSettingsScreenKt {
    /**
     * Shows the account category heading; tracked = false means no recompose scope is recorded,
     * which fits a block that captures no state.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        key = 776946591,
        tracked = false,
        block = @Composable {
            Text(
                stringResource("settings_category_account")
            )
        },
    ) as @Composable () -> Unit

    /**
     * Back-arrow icon labelled by the "back" string key; the auto-mirrored vector flips in
     * right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 609758271,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
        },
    ) as @Composable () -> Unit
}
