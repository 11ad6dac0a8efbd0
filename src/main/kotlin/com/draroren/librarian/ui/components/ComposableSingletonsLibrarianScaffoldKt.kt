package com.draroren.librarian.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLibrarianScaffoldKt {

  /** Empty scaffold slot content. */
  @JvmField
  val scaffoldContentOne: @Composable () -> Unit = { }

  /** Empty scaffold slot content. */
  @JvmField
  val scaffoldContentTwo: @Composable () -> Unit = { }

  /** Empty scaffold slot content. */
  @JvmField
  val scaffoldContentThree: @Composable () -> Unit = { }

  /** Empty scaffold slot content. */
  @JvmField
  val scaffoldContentFour: @Composable () -> Unit = { }
}
