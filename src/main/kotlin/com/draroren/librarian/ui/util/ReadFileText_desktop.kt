package com.draroren.librarian.ui.util

import io.github.aakira.napier.Napier

import java.io.File

/**
 * Desktop implementation: reads the file via [java.io.File] directly.
 * Returns null on any error (file not found, permission denied, etc.).
 */
fun readFileText(path: String): String? =
    try {
        // Decodes as UTF-8 and loads the whole file into memory.
        File(path).readText()
    } catch (e: Exception) {
        Napier.e("readFileText: cannot read $path", e)
        // Callers get null for every failure, so a missing file and an unreadable one look the
        // same.
        null
    }

/**
 * Desktop implementation: reads the file bytes via [java.io.File] directly.
 * Returns null on any error (file not found, permission denied, etc.).
 */
fun readFileBytes(path: String): ByteArray? =
    try {
        File(path).readBytes()
    } catch (e: Exception) {
        Napier.e("readFileBytes: cannot read $path", e)
        null
    }
