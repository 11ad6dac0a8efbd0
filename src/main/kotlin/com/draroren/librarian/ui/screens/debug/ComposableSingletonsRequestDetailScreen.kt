/*
 * Keeps a request detail screen's title, back icon and copy icon as composable lambdas that are
 * created once and reused. Text comes from stringResource keys when the lambda composes.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.ui.util.stringResource

@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
internal object ComposableSingletonsRequestDetailScreenKt {
    /**
     * Takes its size and weight from the theme's titleLarge style rather than from fixed sp
     * values.
     */
    internal val requestDetailTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource("request_detail_title"),
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
        )
    }

    /**
     * The null description means accessibility services skip this icon, so any spoken label must
     * come from the control around it.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
        )
    }
}
