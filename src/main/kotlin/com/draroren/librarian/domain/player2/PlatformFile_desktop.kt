/*
 * Wraps a path, or a child name resolved against a parent's underlying File, in PlatformFile.
 */
package com.draroren.librarian.domain.player2

fun getPlatformFile(path: String): PlatformFile = PlatformFile(java.io.File(path))

fun getPlatformFile(parent: PlatformFile, child: String): PlatformFile {
    val parentFile = parent.toFile()
    return PlatformFile(java.io.File(parentFile, child))
}
