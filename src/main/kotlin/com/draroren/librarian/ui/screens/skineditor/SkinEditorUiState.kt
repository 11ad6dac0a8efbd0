/*
 * Carries everything the skin editor screen draws in one data class, whose defaults describe a
 * screen still loading with nothing selected. Two getters derive values from stored fields on
 * every read: the layout mode from the drive and portrait flags, and whether skinName counts as a
 * placeholder.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.WorkingTitleGenerator

/** Top-level state driving the editor screen. */
data class SkinEditorUiState(
    val loading: Boolean = true,
    val skinId: String? = null,
    val installPath: String? = null,
    val skinName: String = "",
    val manifest: SkinManifest? = null,
    val isPortrait: Boolean = true,
    val isDriveMode: Boolean = false,
    val selection: List<ElementPath> = emptyList(),
    val selectionBounds: List<SelectionLabel> = emptyList(),
    val isDirty: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val gridSize: Int = 8,
    val snapEnabled: Boolean = true,
    val showGrid: Boolean = false,
    val jsonJumpArmed: Boolean = false,
    val isDragging: Boolean = false,
    val trashArmed: Boolean = false,
    val containerDropOffer: ContainerDropOffer? = null,
    val alignmentGuides: List<AlignmentGuide> = emptyList(),
    val activeHandle: ResizeHandle? = null,
    val marqueeRect: Rect? = null,
    val draggingPaths: List<ElementPath> = emptyList(),
    val hoverSelection: List<ElementPath> = emptyList(),
    val error: String? = null,
) {
    /**
     * Recomputed on each read, so it always matches isDriveMode and isPortrait after any copy.
     */
    val mode: LayoutMode
        get() = when {
            // Drive mode is tested before orientation, so drive plus portrait yields
            // DRIVE_PORTRAIT rather than PORTRAIT.
            isDriveMode && isPortrait -> LayoutMode.DRIVE_PORTRAIT
            isDriveMode -> LayoutMode.DRIVE_LANDSCAPE
            // Reached only with drive mode off; portrait false then falls through to LANDSCAPE.
            isPortrait -> LayoutMode.PORTRAIT
            else -> LayoutMode.LANDSCAPE
        }

    /**
     * Delegates to WorkingTitleGenerator on each read, passing the default empty name as well.
     */
    val titleIsPlaceholder: Boolean get() = WorkingTitleGenerator.isPlaceholder(skinName)
}
