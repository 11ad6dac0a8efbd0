/*
 * Reads chapter lists and total duration from MP4/M4B files by walking the box tree with a
 * RandomAccessFile. Chapters come from the moov, udta, chpl path, and duration from the moov, mvhd
 * path. Each step finds a child box with findAtom inside the byte range that readAtomSize gives
 * for its parent. A missing box or any exception gives an empty list or null instead of a throw,
 * and the descriptor-based methods always return empty results.
 */
package com.draroren.librarian.domain.audio

import java.io.RandomAccessFile

class M4BChapterParser {

    /**
     * Parse chapters directly from an M4B file using RandomAccessFile
     */
    fun parseM4BFileDirectly(filePath: String, totalDurationMs: Long): List<Chapter> {
        // The file is opened read-only, and use closes it even if parsing throws.
        return try {
            RandomAccessFile(filePath, "r").use { raf ->
                parseChaptersFromRandomAccessFile(raf, totalDurationMs)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Parse M4B chapters from a file descriptor
     */
    fun parseM4BFromDescriptor(fileDescriptor: Any, totalDurationMs: Long): List<Chapter> {
        // Not supported
        return emptyList()
    }
    
    /**
     * Extract total duration directly from M4B file
     */
    fun extractDuration(filePath: String): Long? {
        return try {
            RandomAccessFile(filePath, "r").use { raf ->
                extractDurationFromRandomAccessFile(raf)
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Extract duration from file descriptor
     */
    fun extractDurationFromDescriptor(fileDescriptor: Any): Long? {
        return null
    }
    
    /**
     * Each search starts 8 bytes past the parent's offset, which skips the parent's size and type
     * header. It stops at the parent's end, so boxes outside the parent are never matched.
     */
    private fun parseChaptersFromRandomAccessFile(raf: RandomAccessFile, totalDurationMs: Long): List<Chapter> {
        // Find moov atom
        val moovOffset = findAtom(raf, "moov", 0, raf.length()) ?: return emptyList()
        val moovSize = readAtomSize(raf, moovOffset)
        val moovEnd = moovOffset + moovSize
        
        // Find udta atom
        val udtaOffset = findAtom(raf, "udta", moovOffset + 8, moovEnd) ?: return emptyList()
        val udtaSize = readAtomSize(raf, udtaOffset)
        val udtaEnd = udtaOffset + udtaSize
        
        // Find chpl atom
        val chplOffset = findAtom(raf, "chpl", udtaOffset + 8, udtaEnd) ?: return emptyList()
        return parseChplAtom(raf, chplOffset, totalDurationMs)
    }
    
    /**
     * Steps through sibling boxes by each box's size and returns the offset of the first box named
     * atomName. Returns null if no box matches before endOffset - 8, or if a size of 0 is reached.
     */
    private fun findAtom(raf: RandomAccessFile, atomName: String, startOffset: Long, endOffset: Long): Long? {
        var currentOffset = startOffset
        
        while (currentOffset < endOffset - 8) {
            raf.seek(currentOffset)
            val size = raf.readInt().toLong() and 0xFFFFFFFFL
            val name = ByteArray(4)
            raf.read(name)
            val nameStr = String(name)
            
            if (nameStr == atomName) {
                return currentOffset
            }
            
            // In MP4, a size of 1 means a 64-bit size follows the type at offset+8. A size of 0
            // means the box runs to the end of its container, so the scan stops there.
            val actualSize = if (size == 1L) {
                raf.seek(currentOffset + 8)
                raf.readLong()
            } else if (size == 0L) {
                break
            } else {
                size
            }
            
            currentOffset += actualSize
        }
        
        return null
    }
    
    private fun readAtomSize(raf: RandomAccessFile, offset: Long): Long {
        raf.seek(offset)
        val size = raf.readInt().toLong() and 0xFFFFFFFFL
        return if (size == 1L) {
            raf.seek(offset + 8)
            raf.readLong()
        } else {
            size
        }
    }
    
    /**
     * Reads the size, the type, version/flags and 4 more bytes, then a one-byte count. Each
     * chapter then has an 8-byte start, a one-byte title length and the title bytes.
     */
    private fun parseChplAtom(raf: RandomAccessFile, chplOffset: Long, totalDurationMs: Long): List<Chapter> {
        val chapters = mutableListOf<Chapter>()
        
        try {
            raf.seek(chplOffset)
            
            val size = raf.readInt()
            raf.skipBytes(4) // "chpl" type
            raf.skipBytes(4) // version and flags
            raf.skipBytes(4) // 4 bytes of unknown data
            val chapterCount = raf.readUnsignedByte()
            
            // A count of zero or above 100 gives an empty list.
            if (chapterCount == 0 || chapterCount > 100) return emptyList()
            
            for (i in 0 until chapterCount) {
                // Ensure we don't seek past the end of the chpl atom
                if (raf.filePointer + 9 >= chplOffset + size) break
                
                // Start time is stored in 100 ns units
                val startTimeRaw = raf.readLong()
                // A raw value of 600_000_000 gives 60_000 ms.
                val startTimeMs = startTimeRaw / 10_000
                
                val titleLength = raf.readUnsignedByte()
                // Stops before a title that would run past the chpl box end, and keeps the
                // chapters already read.
                if (titleLength < 0 || raf.filePointer + titleLength > chplOffset + size) break
                
                val titleBytes = ByteArray(titleLength)
                raf.read(titleBytes)
                // Bytes are decoded with the default charset, and a blank title at index 2 becomes
                // "Chapter 3".
                val title = String(titleBytes).trim().ifEmpty { "Chapter ${i + 1}" }
                
                chapters.add(Chapter(i, title, startTimeMs, 0L))
            }
            
            // Calculate durations
            for (i in chapters.indices) {
                // Each duration is the gap to the next start, and the last chapter runs to
                // totalDurationMs. Starts of 0 and 60_000 with a total of 90_000 give 60_000 and
                // 30_000. A negative gap is clamped to 0.
                val nextStartTime = if (i + 1 < chapters.size) {
                    chapters[i + 1].startTimeMs
                } else {
                    totalDurationMs
                }
                chapters[i] = chapters[i].copy(
                    durationMs = (nextStartTime - chapters[i].startTimeMs).coerceAtLeast(0)
                )
            }
            
        } catch (e: Exception) {
            return emptyList()
        }
        
        return chapters
    }
    
    private fun extractDurationFromRandomAccessFile(raf: RandomAccessFile): Long? {
        return try {
            // Find moov atom
            val moovOffset = findAtom(raf, "moov", 0, raf.length()) ?: return null
            val moovSize = readAtomSize(raf, moovOffset)
            val moovEnd = moovOffset + moovSize
            
            // Find mvhd atom
            val mvhdOffset = findAtom(raf, "mvhd", moovOffset + 8, moovEnd) ?: return null
            
            parseMvhdAtom(raf, mvhdOffset)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Version 1 uses 64-bit times and a 64-bit duration, and other versions use 32-bit ones. In
     * both, the timescale in units per second comes right after the times.
     */
    private fun parseMvhdAtom(raf: RandomAccessFile, mvhdOffset: Long): Long? {
        return try {
            raf.seek(mvhdOffset)
            
            raf.skipBytes(4) // size
            raf.skipBytes(4) // "mvhd"
            
            val version = raf.readUnsignedByte()
            raf.skipBytes(3) // flags
            
            val timescale: Long
            val duration: Long
            
            if (version == 1) {
                raf.skipBytes(16) // creation and modification time
                timescale = raf.readInt().toLong() and 0xFFFFFFFFL
                duration = raf.readLong()
            } else {
                raf.skipBytes(8) // creation and modification time
                timescale = raf.readInt().toLong() and 0xFFFFFFFFL
                duration = raf.readInt().toLong() and 0xFFFFFFFFL
            }
            
            // A zero timescale gives null instead of a division by zero. Otherwise a duration of
            // 2_700_000 at timescale 600 gives 4_500_000 ms.
            if (timescale == 0L) return null
            
            // Convert to milliseconds
            duration * 1000 / timescale
        } catch (e: Exception) {
            null
        }
    }
}
