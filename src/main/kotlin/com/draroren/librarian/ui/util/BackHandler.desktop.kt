/*
 * Does nothing: onBack is never called and enabled is ignored.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable

@Composable
fun BackHandler(enabled: Boolean, onBack: () -> Unit) { }
