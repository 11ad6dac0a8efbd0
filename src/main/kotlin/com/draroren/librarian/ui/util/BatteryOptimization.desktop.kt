/*
 * Reports optimizations as always ignored; the remembered requester lambda does nothing when
 * called.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberBatteryOptimizationsIgnored(): Boolean = true

@Composable
fun rememberBatteryOptimizationRequester(): (() -> Unit) = remember { {} }
