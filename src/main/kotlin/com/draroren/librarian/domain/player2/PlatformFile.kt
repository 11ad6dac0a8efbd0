package com.draroren.librarian.domain.player2

import java.io.File
import java.io.IOException

/**
 * Desktop file wrapper for file system operations, backed by a [File].
 */
class PlatformFile(private val file: File) {
    val path: String
        get() = file.path

    fun exists(): Boolean = file.exists()

    fun readText(): String = file.readText()

    fun writeText(text: String) {
        file.writeText(text)
    }

    @Throws(IOException::class)
    fun createNewFile(): Boolean = file.createNewFile()

    fun deleteRecursively(): Boolean = file.deleteRecursively()

    fun mkdirs(): Boolean = file.mkdirs()

    fun size(): Long = file.length()

    /**
     * Desktop-only accessor outside the contract.
     */
    fun toFile(): File = file
}
