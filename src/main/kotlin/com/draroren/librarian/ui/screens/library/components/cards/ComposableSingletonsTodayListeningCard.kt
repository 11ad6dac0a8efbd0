package com.draroren.librarian.ui.screens.library.components.cards

import androidx.compose.runtime.Composable

/** Composable lambdas that render listening cards with fixed sample durations. */
object ComposableSingletonsTodayListeningCard {
    internal val todayListeningCardLambda1: @Composable () -> Unit = { TodayListeningCard("2h 30m") }

    /**
     * "0m" covers the zero-duration case beside "2h 30m".
     */
    internal val todayListeningCardLambda2: @Composable () -> Unit = { TodayListeningCard("0m") }
}
