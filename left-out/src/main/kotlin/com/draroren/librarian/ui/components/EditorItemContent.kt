/*
 * Renders one row of the color type list: given a lazy item scope and an index, it looks up the
 * ColorType at that index, reads that role's hex string from the editing palette, and passes the
 * color to ColorTypeSelector with three callbacks. The callbacks are action objects that write to
 * the shared MutableState fields, and the composer's remembered slots keep them so later passes
 * reuse them. Every group and marker opened in a pass is closed in that same pass. The body may be
 * skipped when neither scope nor index is reported as changed.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.draroren.librarian.domain.settings.CustomColorPalette

/**
 * Item content of the color type list in the palette editor.
 */
class EditorItemContent(
  private val items: List<*>,
  private val editingPalette: MutableState<CustomColorPalette>,
  private val selectedColorType: MutableState<ColorType>,
  private val editingColorType: MutableState<ColorType>,
  private val showHexEdit: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @Suppress("UNCHECKED_CAST")
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits the caller already set within 0x6 or 0x30 are kept, and otherwise the composer is
    // asked. For example, changed = 0 with an unchanged scope and index gives dirty = 0x12.
    if (changed and 0x6 == 0)
      dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
    if (changed and 0x30 == 0)
      dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    // dirty and 0x93 equals 0x92 only when the scope and index bits say unchanged and the caller
    // set 0x80. shouldExecute then gets false, and the else branch can skip the group.
    if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      // Every element of items must be a ColorType and index must be within the list, or the
      // lookup or cast throws.
      val colorType = items[index] as ColorType
      // Keeps only the scope bits, and the remember checks and the selector flags below are built
      // from this value.
      val itemChanged = 0xe and dirty
      composer.startReplaceGroup(-1259193757)
      sourceInformation(composer, "CN(colorType)*390@14677L33,402@15330L155,386@14438L1074:CustomPaletteDialog.kt#x36rva")
      // The when has no else, so each ColorType entry needs a branch here.
      val currentColor = when (colorType) {
        ColorType.LIGHT_PRIMARY -> parseHexColor(editingPalette.value.lightPrimary)
        ColorType.LIGHT_SECONDARY -> parseHexColor(editingPalette.value.lightSecondary)
        ColorType.LIGHT_BACKGROUND -> parseHexColor(editingPalette.value.lightBackground)
        ColorType.DARK_PRIMARY -> parseHexColor(editingPalette.value.darkPrimary)
        ColorType.DARK_SECONDARY -> parseHexColor(editingPalette.value.darkSecondary)
        ColorType.DARK_BACKGROUND -> parseHexColor(editingPalette.value.darkBackground)
      }
      val isSelected = selectedColorType.value == colorType

      // Selection callback, remembered per color type
      sourceInformationMarkerStart(composer, 1621978751, "CC(remember):CustomPaletteDialog.kt#9igjgp")
      // itemChanged holds only bits of 0xe, so itemChanged and 0x70 is 0, 0 xor 0x30 is 48 > 32,
      // and the right-hand test is false. The action is therefore rebuilt exactly when
      // composer.changed sees a new ordinal, and that call runs on every pass.
      val selectInvalid = ((itemChanged and 0x70) xor 0x30) > 32 && composer.changed(colorType.ordinal) ||
        (itemChanged and 0x30) == 32
      val cachedSelect = composer.rememberedValue()
      val onSelectColorType: () -> Unit
      // Composer.Empty marks a slot never written, so the first pass always creates and stores the
      // action.
      if (!selectInvalid && cachedSelect !== Composer.Empty) {
        onSelectColorType = cachedSelect as () -> Unit
      } else {
        val value = SelectColorTypeAction(colorType, selectedColorType)
        composer.updateRememberedValue(value)
        onSelectColorType = value
      }
      sourceInformationMarkerEnd(composer)

      // Only the light primary color can regenerate the whole palette
      val onRegeneratePalette: (() -> Unit)?
      if (colorType == ColorType.LIGHT_PRIMARY) {
        // Separate group keys keep the remembered regenerate action only in the LIGHT_PRIMARY
        // group. The other branch opens an empty group so groups stay paired.
        composer.startReplaceGroup(-1258106495)
        sourceInformation(composer, "393@14861L323")
        sourceInformationMarkerStart(composer, 1621984929, "CC(remember):CustomPaletteDialog.kt#9igjgp")
        val cachedRegenerate = composer.rememberedValue()
        val regenerate: () -> Unit
        // Created only when the slot is empty and never replaced, so it keeps the editingPalette
        // from its first creation.
        if (cachedRegenerate === Composer.Empty) {
          val value = RegeneratePaletteAction(editingPalette)
          composer.updateRememberedValue(value)
          regenerate = value
        } else {
          regenerate = cachedRegenerate as () -> Unit
        }
        sourceInformationMarkerEnd(composer)
        composer.endReplaceGroup()
        onRegeneratePalette = regenerate
      } else {
        composer.startReplaceGroup(-1257726528)
        composer.endReplaceGroup()
        onRegeneratePalette = null
      }

      // Hex edit callback, remembered per color type
      sourceInformationMarkerStart(composer, 1621999769, "CC(remember):CustomPaletteDialog.kt#9igjgp")
      // Same check as for selection, so the hex action is rebuilt only when the ordinal changes.
      val hexInvalid = ((itemChanged and 0x70) xor 0x30) > 32 && composer.changed(colorType.ordinal) ||
        (itemChanged and 0x30) == 32
      val cachedHex = composer.rememberedValue()
      val onHexColorConfirm: (String) -> Unit
      if (!hexInvalid && cachedHex !== Composer.Empty) {
        onHexColorConfirm = cachedHex as (String) -> Unit
      } else {
        val value = HexColorConfirmAction(colorType, editingColorType, showHexEdit)
        composer.updateRememberedValue(value)
        onHexColorConfirm = value
      }
      sourceInformationMarkerEnd(composer)

      ColorTypeSelector(
        colorType,
        currentColor,
        isSelected,
        onSelectColorType,
        onRegeneratePalette,
        onHexColorConfirm,
        null,
        composer,
        0xe and (itemChanged shr 3),
        64
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Leaves this item's slots untouched, so the remembered callbacks stay as they were.
      composer.skipToGroupEnd()
    }
  }
}
