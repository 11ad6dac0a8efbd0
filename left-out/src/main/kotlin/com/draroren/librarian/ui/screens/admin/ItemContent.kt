/*
 * Renders one row of a lazily built list of tag filters. Given an index, it looks up the matching
 * TagFilterDto, builds a delete callback for it, and passes both to AdminTagFilterRow. The
 * composer is told which inputs changed, so the whole body can be skipped when scope and index are
 * unchanged. The delete callback is kept in the composer's remembered slot and reused until the
 * view model, user id or filter changes.
 */
package com.draroren.librarian.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.domain.admin.AdminViewModel

/**
 * Item content of the tag filter list: one row per filter with a remembered delete callback.
 */
class ItemContent(
  private val items: List<TagFilterDto>,
  private val adminViewModel: AdminViewModel,
  private val userId: String,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // When the caller has not already reported whether scope changed, the composer is asked, and
    // dirty records 0x4 for changed or 0x2 for the same.
    if ((changed and 0x6) == 0) {
      dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
    }
    // This does the same for index, recording 0x20 for changed or 0x10 for the same.
    if ((changed and 0x30) == 0) {
      dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    }
    // The body runs unless the recorded bits show nothing changed and the composer permits
    // skipping; otherwise the else branch jumps to the group end.
    if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      // This throws IndexOutOfBoundsException when index is outside items, so the count given to
      // the lazy list must match items.size.
      val tf: TagFilterDto = items[index]
      val itemChanged = dirty and 0xe
      composer.startReplaceGroup(1945690794)
      sourceInformation(
        composer,
        "CN(tagFilter)*118@5412L60,116@5290L213:AdminUserTagFiltersScreen.kt#izy4dk"
      )
      sourceInformationMarkerStart(composer, 2140977952, "CC(remember):AdminUserTagFiltersScreen.kt#9igjgp")
      val invalid = composer.changedInstance(adminViewModel) or composer.changed(userId) or
        ((((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(tf)) ||
          (itemChanged and 0x30) == 32)
      val cached = composer.rememberedValue()
      val onDelete: () -> Unit
      // The stored lambda is reused only if nothing it captures changed and a value was stored
      // before; Composer.Empty marks a slot that was never filled.
      if (!invalid && cached !== Composer.Empty) {
        @Suppress("UNCHECKED_CAST")
        onDelete = cached as () -> Unit
      } else {
        // The lambda captures this row's filter id, so keeping an outdated one would delete the
        // previous filter.
        onDelete = { adminViewModel.deleteUserTagFilter(userId, tf.id) }
        composer.updateRememberedValue(onDelete)
      }
      sourceInformationMarkerEnd(composer)
      AdminTagFilterRow(
        tf,
        onDelete,
        null,
        composer,
        TagFilterDto.`$stable` or (0xe and (itemChanged shr 3)),
        4
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
