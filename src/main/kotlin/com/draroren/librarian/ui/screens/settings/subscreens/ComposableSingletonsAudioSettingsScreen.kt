/*
 * Keeps the audio settings screen's title and back-arrow icon as composable lambdas created once
 * at object initialization. Every use shares the same instances, so recomposition does not
 * allocate a fresh lambda for either piece.
 */
package com.draroren.librarian.ui.screens.settings.subscreens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.draroren.librarian.ui.util.stringResource

object ComposableSingletonsAudioSettingsScreenKt {
    /**
     * Shows the audio category heading; tracked = false means no recompose scope is recorded,
     * since the block reads no captured state.
     */
    internal val titleText: @Composable () -> Unit = composableLambdaInstance(
        key = -888302956,
        tracked = false,
        block = @Composable {
            Text(
                stringResource("settings_category_audio")
            )
        },
    ) as @Composable () -> Unit

    /**
     * Back-arrow icon whose content description comes from the "back" key; it mirrors itself under
     * right-to-left layout direction.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 2002248500,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource("back"))
        },
    ) as @Composable () -> Unit
}
