/*
 * Holds composable content blocks for the rewind behavior dialog as object fields, each built once
 * through composableLambdaInstance with a fixed integer key, so callers share one instance. The
 * blocks cover label text, icons, row contents and two full RewindBehaviorDialog calls whose
 * callbacks do nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.settings.defaultRewindRules
import com.draroren.librarian.ui.util.stringResource

import kotlin.collections.emptyList

@Suppress("ktlint", "detekt")
internal object `ComposableSingletons$RewindBehaviorDialogKt` {
  /**
   * Label text for the rewind-on-resume setting, looked up by key through stringResource.
   */
  internal var `lambda$492549102`: @Composable () -> Unit =
      composableLambdaInstance(
          492549102,
          false) { ->
        Text(text = stringResource("settings_rewind_on_resume"))

      }


  /**
   * Renders the dialog with the first argument true and the defaultRewindRules list.
   */
  internal var `lambda$29218012`: @Composable () -> Unit =
      composableLambdaInstance(
          29218012,
          false) { ->
        RewindBehaviorDialog(true, defaultRewindRules, {}, {}, {}) }


  /**
   * Same dialog with the first argument false and an empty rule list, covering the case with no
   * rules.
   */
  internal var `lambda$424417144`: @Composable () -> Unit =
      composableLambdaInstance(
          424417144,
          false) { ->
        RewindBehaviorDialog(false, emptyList(), {}, {}, {}) }


  /**
   * A null contentDescription marks this rewind icon as decorative for accessibility services.
   */
  internal var `lambda$1354853263`: @Composable () -> Unit =
      composableLambdaInstance(
          1354853263,
          false) { ->
        Icon(imageVector = Icons.Default.FastRewind, contentDescription = null) }


  /**
   * Unlike the other icons here, this 20dp delete icon carries a description, since it identifies
   * the remove-rule action.
   */
  internal var `lambda$535281526`: @Composable () -> Unit =
      composableLambdaInstance(
          535281526,
          false) { ->
        Icon(
          imageVector = Icons.Default.Delete,
          contentDescription = stringResource("rewind_remove_rule_cd"),
          modifier = Modifier.size(size = 20.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )

      }


  /**
   * The RowScope receiver lets this block fill a slot whose content is laid out in a row.
   */
  internal var `lambda$888283711`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      888283711,
      false) {
    Icon(imageVector = Icons.Default.Add, contentDescription =
        null, modifier = Modifier.size(size = 18.dp))
    // A 4dp gap separates the 18dp add icon from its label.
    Spacer(modifier = Modifier.width(width = 4.dp))
    Text(text = stringResource("rewind_add_rule"))
  }


  /**
   * Row content showing only the "done" string.
   */
  internal var `lambda$1445885397`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1445885397,
      false) {
    Text(text = stringResource("done"))
  }


  /**
   * Label for the last-silence rewind option.
   */
  internal var `lambda$-1289101706`: @Composable () -> Unit =
      composableLambdaInstance(
          -1289101706,
          false) { ->
        Text(text = stringResource("rewind_last_silence")) }

}
