/*
 * Always returns null, so no battery percentage is ever reported.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable

@Composable
fun rememberBatteryLevelPercent(): Int? = null
