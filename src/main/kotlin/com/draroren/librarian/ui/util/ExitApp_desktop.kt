/*
 * Gives composables one remembered callback that ends the JVM with status 0.
 */
package com.draroren.librarian.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.system.exitProcess

@Composable
fun rememberExitApp(): () -> Unit =
  remember {
    {
      exitProcess(0)
    }
  }
