/*
 * Holds two composable lambdas as object fields: one draws a back-arrow icon described by the
 * "back" string, the other renders RenderTopBar with a fixed title and a back action that does
 * nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.ui.util.stringResource

object RenderTopBarComposableSingletons {
    /**
     * Created once when the object initializes, so every caller shares this same lambda instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back")
        )
    }

    /**
     * Passes a hardcoded title.
     */
    internal val topBarPreview: @Composable () -> Unit = {
        // No-op back action, cached across recompositions
        val onBack = remember {
            {}
        }

        RenderTopBar(TopBarConfig("Blocked Items", onBack))
    }
}
