/*
 * Supplies a Navigator to composables, which is null unless a provider sets one.
 */
@file:JvmName("NavigatorKt")

package com.draroren.librarian.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }
