package com.draroren.librarian.domain.player2

import java.io.File
import java.io.IOException

/**
 * Desktop file wrapper for file system operations, backed by a [File].
 */
actual class PlatformFile(private val file: File) {
    actual val path: String
        get() = file.path

    actual fun exists(): Boolean = file.exists()

    actual fun readText(): String = file.readText()

    actual fun writeText(text: String) {
        file.writeText(text)
    }

    @Throws(IOException::class)
    actual fun createNewFile(): Boolean = file.createNewFile()

    actual fun deleteRecursively(): Boolean = file.deleteRecursively()

    actual fun mkdirs(): Boolean = file.mkdirs()

    /**
     * Desktop-only accessor outside the actual contract.
     */
    fun toFile(): File = file
}
