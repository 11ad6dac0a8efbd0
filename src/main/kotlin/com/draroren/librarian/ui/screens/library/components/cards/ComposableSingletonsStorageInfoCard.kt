/*
 * Holds four preset composable lambdas, each calling StorageInfoCard with fixed arguments; they
 * share no state and run in any order.
 */
package com.draroren.librarian.ui.screens.library.components.cards

import androidx.compose.runtime.Composable

/** Composable lambdas that render storage cards with fixed sample byte counts. */
object ComposableSingletonsStorageInfoCard {
    internal val storageInfoCardLambda1: @Composable () -> Unit = { StorageInfoCard(5_368_709_120L, 10_737_418_240L) }

    /**
     * The first count (15 GiB) here exceeds the second (1 GiB), the reverse of the first lambda.
     */
    internal val storageInfoCardLambda2: @Composable () -> Unit = { StorageInfoCard(16_106_127_360L, 1_073_741_824L) }

    internal val storageInfoCardLambda3: @Composable () -> Unit = { StorageInfoCard(104_857_600L, 53_687_091_200L) }

    /**
     * This passes the first lambda's counts again, so showRemaining is the only difference.
     */
    internal val storageInfoCardLambda4: @Composable () -> Unit = { StorageInfoCard(5_368_709_120L, 10_737_418_240L, showRemaining = true) }
}
