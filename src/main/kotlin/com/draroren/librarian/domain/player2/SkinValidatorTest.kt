/*
 * Decodes a small inline skin manifest, validates it with SkinValidator and logs each error and
 * warning through Napier. The final line reads PASSED only when the error list is empty, so
 * warnings alone never fail it.
 */
package com.draroren.librarian.domain.player2

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.Json

/**
 * Quick test to verify SkinValidator is working correctly.
 */
fun testSkinValidator() {
    // One portrait button with string coordinates and an empty landscape list.
    val testManifestJson = """
    {
      "version": "1.0.0",
      "skinName": "Test Skin",
      "author": "Test Author",
      "description": "Test skin for validation",
      "dimensions": {
        "portrait": {"width": 360, "height": 640},
        "landscape": {"width": 640, "height": 360}
      },
      "theme": {
        "defaultColors": {
          "primary": "#2196F3",
          "background": "#FFFFFF",
          "text": "#000000"
        }
      },
      "layout": {
        "portrait": [
          {
            "id": "test-button",
            "type": "button",
            "x": "10",
            "y": "10",
            "width": "60",
            "height": "60",
            "action": "toggle-play-pause"
          }
        ],
        "landscape": []
      }
    }
    """.trimIndent()

    // The default Json configuration rejects keys SkinManifest does not declare, and this decode
    // skips preprocessSkinManifestJson.
    val manifest = Json.decodeFromString<SkinManifest>(testManifestJson)
    val validationResult = SkinValidator.validateManifest(manifest)

    // Log test results using platform-appropriate logging
    val tag = "SkinValidatorTest"
    Napier.i("SkinValidator Test Results:", tag = tag)
    // The field is appended in brackets only when non-null, e.g. "  ERROR: msg [x]".
    validationResult.errors.forEach { error ->
        Napier.e("  ERROR: ${error.message}${error.field?.let { " [$it]" } ?: ""}", tag = tag)
    }
    validationResult.warnings.forEach { warning ->
        Napier.w("  WARNING: ${warning.message}${warning.field?.let { " [$it]" } ?: ""}", tag = tag)
    }
    Napier.i("Validation ${if (validationResult.errors.isEmpty()) "PASSED" else "FAILED"}", tag = tag)
}
