/*
 * Keeps one shared lambda that draws SurpriseMeButton with isLoading false and a click handler
 * that does nothing.
 */
package com.draroren.librarian.ui.screens.browse

import androidx.compose.runtime.Composable

@Suppress("UnusedReceiverParameter")
object ComposableSingletonsBrowseDashboardContent {
    internal val surpriseMeButtonLambda: @Composable () -> Unit = {
        SurpriseMeButton(isLoading = false, onClick = {})
    }
}
