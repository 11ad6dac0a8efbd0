/*
 * Reads a properties file from the classpath once, on first use of the object, and resolves string
 * ids against it.
 */
package com.draroren.librarian.ui.util

import io.github.aakira.napier.Napier
import java.io.InputStreamReader
import java.util.Properties

/**
 * Loads user-facing strings on desktop/JVM from `strings.properties` on the classpath.
 */
internal object DesktopStringResources {
  private val strings = Properties()

  init {
    try {
      // Load strings.properties from classpath resources
      val inputStream = javaClass.classLoader?.getResourceAsStream("strings.properties")

      if (inputStream != null) {
        // The reader fixes UTF-8, since loading from the raw stream would assume ISO-8859-1.
        InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
          strings.load(reader)
        }
      } else {
        Napier.w("Warning: strings.properties not found, using fallback strings")
      }
    } catch (e: Exception) {
      Napier.e("Error loading strings.properties: ${e.message}", e)
    }
  }

  /**
   * An unknown id, or any id when loading failed, comes back unchanged as its own text.
   */
  fun getString(id: String): String = strings.getProperty(id) ?: id
}
