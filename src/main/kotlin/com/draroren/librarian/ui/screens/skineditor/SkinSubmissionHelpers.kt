package com.draroren.librarian.ui.screens.skineditor

import com.draroren.librarian.domain.player2.SkinManifest

/**
 * Surrounding whitespace is dropped, so "  My Skin " is submitted as "My Skin".
 */
fun submittedSkinName(entered: String): String = entered.trim()

/**
 * Stamps the submitted name on [manifest] and points its preview image at
 * "preview.png".
 */
fun manifestForSubmission(manifest: SkinManifest, submittedName: String): SkinManifest =
  manifest.copy(skinName = submittedName, previewImage = "preview.png")

/**
 * The screenshot to store as the skin's preview image. The captured preview
 * wins; otherwise the portrait mode's preview is used.
 */
fun storePreviewPng(
  capturedPreviewPng: ByteArray?,
  modePreviews: Map<String, ByteArray>,
): ByteArray? = capturedPreviewPng ?: modePreviews["preview_portrait.png"]
