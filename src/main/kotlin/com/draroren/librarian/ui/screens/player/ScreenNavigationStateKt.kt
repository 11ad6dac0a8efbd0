@file:JvmName("ScreenNavigationStateKt")

package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.compositionLocalOf

/**
 * CompositionLocal to provide navigation state down the composable tree.
 * Default is null.
 */
val LocalScreenNavigation = compositionLocalOf<ScreenNavigationState?> { null }
