/*
 * Moves files between directories on disk and ZIP archives held in memory as byte arrays, and
 * reads single entries or entry names from such archives. Each method moves its work onto
 * Dispatchers.IO and wraps it in runCatching, so IO or validation errors come back as a failed
 * Result instead of being thrown. The reading methods step through ZipInputStream entries in
 * stream order, while createZip writes into a ByteArrayOutputStream and returns its bytes. The
 * instance keeps no state between calls.
 */
package com.draroren.librarian.domain.player2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.NoSuchElementException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ZIP utilities - JVM only (java.util.zip)
 */
class ZipUtils {
    
    /**
     * Extract ZIP data to directory
     */
    suspend fun extractZip(data: ByteArray, outputPath: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val outputDir = File(outputPath)
            outputDir.mkdirs()
            
            ZipInputStream(data.inputStream()).use { zipIn ->
                val budget = ZipExtractionBudget()
                var entry = zipIn.nextEntry
                
                while (entry != null) {
                    val entryName = entry.name
                    // The name is checked before it is joined to outputDir, so no file or
                    // directory is created for a rejected entry.
                    requireSafeZipEntryName(entryName)
                    val file = File(outputDir, entryName)
                    
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        FileOutputStream(file).use { fos ->
                            val buffer = ByteArray(16384)
                            var bytesRead: Int
                            // read returns -1 at the end of the current entry, so the loop stops
                            // per entry; a zero-length read is skipped without touching the
                            // budget.
                            while (zipIn.read(buffer).also { bytesRead = it } >= 0) {
                                if (bytesRead != 0) {
                                    // Bytes are charged to the budget before they are written, so
                                    // an exception here stops extraction before that chunk reaches
                                    // disk.
                                    budget.consume(bytesRead.toLong())
                                    fos.write(buffer, 0, bytesRead)
                                }
                            }
                        }
                    }
                    
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
        }
    }
    
    /**
     * Create ZIP from directory path
     * Optionally excludes certain files, matched by their path relative to the input directory
     */
    suspend fun createZip(inputPath: String, exclude: (String) -> Boolean = { false }): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val inputDir = File(inputPath)
            // Missing paths and regular files are rejected up front; runCatching turns this into a
            // failed Result.
            if (!inputDir.exists() || !inputDir.isDirectory) {
                throw IllegalArgumentException("Input path does not exist or is not a directory")
            }
            
            val baos = ByteArrayOutputStream()
            ZipOutputStream(baos).use { zipOut ->
                inputDir.walkTopDown()
                    .forEach { file ->
                        val relativePath = file.relativeTo(inputDir).path
                        
                        // The exclude predicate sees the platform-separated relative path, before
                        // separators are rewritten below; directories get no entries, so empty
                        // directories are not kept.
                        if (file.isFile && !exclude(relativePath)) {
                            // Entry names always use '/', so on Windows a path like a\b.txt is
                            // stored as a/b.txt.
                            zipOut.putNextEntry(ZipEntry(relativePath.replace(File.separatorChar, '/')))
                            file.inputStream().use { input ->
                                input.copyTo(zipOut)
                            }
                            zipOut.closeEntry()
                        }
                    }
            }
            baos.toByteArray()
        }
    }
    
    /**
     * Read file from ZIP data
     */
    suspend fun readFileFromZip(zipData: ByteArray, filePath: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            ZipInputStream(zipData.inputStream()).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    // Names are compared exactly, so filePath must use the archive's own
                    // separators and case.
                    if (entry.name == filePath) {
                        // return@use leaves the use block with the first matching entry's bytes,
                        // which becomes runCatching's value.
                        return@use zipIn.readBytes()
                    }
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
                // Reached only after every entry has been checked without a match.
                throw NoSuchElementException("File not found in ZIP: $filePath")
            }
        }
    }
    
    /**
     * List all files in ZIP
     */
    suspend fun listFilesInZip(zipData: ByteArray): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val files = mutableListOf<String>()
            ZipInputStream(zipData.inputStream()).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    // Directory entries are skipped, so the list holds file names only, in archive
                    // order.
                    if (!entry.isDirectory) {
                        files.add(entry.name)
                    }
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
            files
        }
    }
}
