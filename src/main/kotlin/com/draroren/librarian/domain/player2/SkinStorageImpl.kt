/*
 * Stores skin archives, their extracted files and player background images on the local file
 * system, returning most outcomes wrapped in Result. Most methods switch to Dispatchers.IO and
 * turn any Throwable into Result.failure instead of throwing. Each skin's archive is kept as
 * "<skinId>.zip" in the skins directory, and its extracted contents go in a sibling directory
 * named skinId. resolveInside canonicalizes a path and rejects it if it leaves its base; saving,
 * deleting and per-file reads and writes go through it. Temporary and built-in skin files live
 * under the system temp directory.
 */
package com.draroren.librarian.domain.player2

import java.io.File
import java.util.NoSuchElementException
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlin.text.removePrefix
import kotlin.text.substringAfterLast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JVM implementation of SkinStorage.
 * Stores skin .zip files in ~/.librarian/skins/ directory.
 */
class SkinStorageImpl : SkinStorage {

    /**
     * Get or create the skins directory in user's home folder.
     * This directory persists across app launches.
     * {user.home}/.librarian/skins/
     */
    private fun getSkinsDir(): File {
        // mkdirs runs on every call and only returns false when the directory already exists, so
        // callers get the path either way.
        val homeDir = System.getProperty("user.home")
        return File(homeDir, ".librarian/skins").apply {
            mkdirs()
        }
    }

    override suspend fun saveSkin(skinId: String, data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // An id such as "../x" resolves outside the skins directory, so require throws
            // IllegalArgumentException, which the catch below returns as a failure.
            val skinFile = resolveInside(getSkinsDir(), "$skinId.zip")
            skinFile.writeBytes(data)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun loadSkin(skinId: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val skinFile = File(getSkinsDir(), "$skinId.zip")
            // A missing archive is reported as NoSuchElementException rather than as a read error.
            if (!skinFile.exists()) {
                return@withContext Result.failure(NoSuchElementException("Skin not found: $skinId"))
            }
            Result.success(skinFile.readBytes())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun deleteSkin(skinId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val skinFile = resolveInside(getSkinsDir(), "$skinId.zip")
            val extractedDir = resolveInside(getSkinsDir(), skinId)
            // An empty or "." id resolves to the skins directory itself, which resolveInside
            // accepts because a path starts with itself; this check stops deleteRecursively from
            // removing every installed skin.
            require(extractedDir != getSkinsDir().canonicalFile) { "Invalid skin id: $skinId" }
            
            // Delete both the zip file and extracted directory
            skinFile.delete()
            // Both delete results are ignored, so success is returned even when neither the
            // archive nor the directory existed.
            extractedDir.deleteRecursively()
            
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun getSkinPath(skinId: String): String {
        // Runs without switching dispatchers and returns the extracted directory's path whether or
        // not it exists.
        return File(getSkinsDir(), skinId).absolutePath
    }

    override suspend fun writeSkinFile(skinId: String, relativePath: String, data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Resolved in two steps, so the id must stay inside the skins directory and the
            // relative path inside that skin's directory: "img/a.png" becomes
            // skins/<id>/img/a.png, while "../other/a.png" fails.
            val targetFile = resolveInside(resolveInside(getSkinsDir(), skinId), relativePath)
            // Creates any missing intermediate directories for nested relative paths.
            targetFile.parentFile?.mkdirs()
            targetFile.writeBytes(data)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun readSkinFile(skinId: String, relativePath: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val targetFile = resolveInside(resolveInside(getSkinsDir(), skinId), relativePath)
            if (!targetFile.exists()) {
                return@withContext Result.failure(NoSuchElementException("File not found: $relativePath"))
            }
            Result.success(targetFile.readBytes())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private fun resolveInside(base: File, relativePath: String): File {
        // Canonicalizing resolves ".", ".." and symbolic links before comparing, and
        // Path.startsWith matches whole name elements, so base "/s" does not accept "/skins2".
        val baseDir = base.canonicalFile
        val target = File(baseDir, relativePath).canonicalFile
        require(target.toPath().startsWith(baseDir.toPath())) { "Path outside skin directory: $relativePath" }
        return target
    }

    /**
     * listFiles returns null if the directory can't be read, giving an empty list; extracted skin
     * directories have no "zip" extension and are skipped.
     */
    override suspend fun listInstalledSkins(): List<String> = withContext(Dispatchers.IO) {
        // Only list .zip files, strip the extension to get the skinId
        getSkinsDir().listFiles()
            ?.filter { it.extension == "zip" }
            ?.map { it.nameWithoutExtension }
            ?: emptyList()
    }

    /**
     * Checks only the archive, not the extracted directory.
     */
    override suspend fun skinExists(skinId: String): Boolean {
        return File(getSkinsDir(), "$skinId.zip").exists()
    }

    /**
     * Not wrapped in try, so write errors propagate to the caller; an existing file for the same
     * id is overwritten.
     */
    override suspend fun saveTempSkinFile(skinId: String, data: ByteArray): String = withContext(Dispatchers.IO) {
        // Use system temp directory for temporary skin files
        val tempDir = File(System.getProperty("java.io.tmpdir"), "librarian_temp_skins").apply { 
            mkdirs() 
        }
        val tempFile = File(tempDir, "$skinId.zip")
        tempFile.writeBytes(data)
        tempFile.absolutePath
    }

    override suspend fun installSkin(filePath: String, skinId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val sourceFile = File(filePath)
            if (!sourceFile.exists()) {
                return@withContext Result.failure(NoSuchElementException("Source file not found: $filePath"))
            }
            
            val destinationFile = File(getSkinsDir(), "$skinId.zip")
            // If copyTo throws, the source is left in place; otherwise any archive with the same
            // id is replaced.
            sourceFile.copyTo(destinationFile, overwrite = true)
            
            // Remove the source file once it has been copied
            sourceFile.delete()
            
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override fun getBuiltInSkinsPath(): String {
        // Use system temp directory for built-in skins
        val builtInDir = File(System.getProperty("java.io.tmpdir"), "librarian_builtin_skins").apply {
            mkdirs()
        }
        return builtInDir.absolutePath
    }

    override suspend fun savePlayerBackgroundImage(fileName: String, data: ByteArray): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Use ~/.librarian/backgrounds/ for background images
            val backgroundsDir = File(System.getProperty("user.home"), ".librarian/backgrounds").apply {
                mkdirs()
            }
            
            // Keep the extension of the provided filename (png if none) under a timestamped name
            val extension = fileName.substringAfterLast('.', "png").lowercase()
            // The millisecond timestamp gives each saved image a new name instead of overwriting
            // earlier ones.
            val uniqueFileName = "player-bg-${System.currentTimeMillis()}.$extension"
            val backgroundFile = File(backgroundsDir, uniqueFileName)
            
            backgroundFile.writeBytes(data)
            
            Result.success(backgroundFile.absolutePath)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun readPlayerBackgroundImage(path: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            // Remove file:// or file: prefix if present
            val cleanPath = path.removePrefix("file://").removePrefix("file:")
            val file = File(cleanPath)
            
            // check throws IllegalStateException, which the catch returns as a failure.
            check(file.exists()) { "Background image file not found: $path" }
            
            Result.success(file.readBytes())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
