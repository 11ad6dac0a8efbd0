package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.InstalledSkin

import kotlinx.coroutines.flow.update

/** Creates the user skin described by [pending] (forking its source, if any) and clears the pending creation. */
internal suspend fun SkinEditorViewModel.runSkinCreation(pending: PendingCreation): Result<InstalledSkin> {
  // Only a Fork carries a source; any other kind of creation passes null.
  val source = (pending as? PendingCreation.Fork)?.source
  val result = skinManager.createUserSkin(source, pending.title, pending.author)
  if (result.isSuccess) {
    val installed = result.getOrThrow()
    _state.update { it.copy(skinId = installed.id, installPath = installed.installPath) }
    // Save the open manifest, if any, into the newly created skin.
    _state.value.manifest?.let { skinManager.saveSkinManifest(installed.id, it) }
  }
  // Cleared whether or not creation succeeded, so a failed attempt is not kept pending.
  pendingCreation = null
  return result
}
