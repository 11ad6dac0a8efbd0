/*
 * Declares suspending storage operations for skins keyed by skin id. It covers whole-skin bytes,
 * single files addressed by a relative path inside a skin, and installing from a file path. It
 * also covers listing and existence checks, and player background images saved by file name and
 * read back by path.
 */
package com.draroren.librarian.domain.player2

interface SkinStorage {
    suspend fun saveSkin(skinId: String, data: ByteArray): Result<Unit>
    suspend fun loadSkin(skinId: String): Result<ByteArray>
    suspend fun deleteSkin(skinId: String): Result<Unit>
    suspend fun getSkinPath(skinId: String): String
    suspend fun listInstalledSkins(): List<String>
    suspend fun skinExists(skinId: String): Boolean
    suspend fun writeSkinFile(skinId: String, relativePath: String, data: ByteArray): Result<Unit>
    suspend fun readSkinFile(skinId: String, relativePath: String): Result<ByteArray>
    suspend fun saveTempSkinFile(skinId: String, data: ByteArray): String
    suspend fun installSkin(filePath: String, skinId: String): Result<Unit>
    fun getBuiltInSkinsPath(): String
    suspend fun savePlayerBackgroundImage(fileName: String, data: ByteArray): Result<String>
    suspend fun readPlayerBackgroundImage(path: String): Result<ByteArray>
}
