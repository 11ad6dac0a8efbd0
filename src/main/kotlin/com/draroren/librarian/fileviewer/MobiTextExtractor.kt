package com.draroren.librarian.fileviewer

import java.io.ByteArrayOutputStream

/**
 * Pure-Kotlin extractor for the readable text content in unencrypted MOBI files.
 * Supports PalmDOC (uncompressed and compressed). Returns null for encrypted files,
 * other compression types, or otherwise unparseable files.
 *
 * No HTML rendering — output is plain text with markup stripped.
 */
object MobiTextExtractor {

    /**
     * Extract plain-text content split into pages of [pageSize] chars.
     * Returns null if the file is encrypted, uses an unsupported compression,
     * or can't be parsed.
     */
    fun extractPages(bytes: ByteArray, pageSize: Int = 3000): List<String>? {
        val text = extractText(bytes) ?: return null
        if (text.isEmpty()) return listOf("")
        return text.chunked(pageSize)
    }

    private fun extractText(bytes: ByteArray): String? {
        // Number of records at offset 76 (0x4C-0x4D).
        // Record offset entries start at 78 (0x4E).
        if (bytes.size < 78) return null
        val recordCount = bytes.readUInt16BE(76)
        if (recordCount < 1) return null

        // Each record's offset entry is 8 bytes, starting with the 4-byte record start.
        val recordOffsets = IntArray(recordCount + 1)
        for (i in 0 until recordCount) {
            val entry = 78 + i * 8
            if (entry + 4 > bytes.size) return null
            recordOffsets[i] = bytes.readUInt32BE(entry)
        }
        recordOffsets[recordCount] = bytes.size

        // Record 0 is the PalmDOC header (16 bytes) optionally followed by MOBI header.
        val rec0Start = recordOffsets[0]
        val rec0End = if (1 < recordOffsets.size) recordOffsets[1] else bytes.size
        if (rec0Start < 0 || rec0End > bytes.size || rec0End - rec0Start < 16) return null

        val compression = bytes.readUInt16BE(rec0Start + 0)
        // textRecordCount at rec0 + 8
        val textRecordCount = bytes.readUInt16BE(rec0Start + 8)
        // encryption type at rec0 + 12
        val encryptionType = bytes.readUInt16BE(rec0Start + 12)

        if (encryptionType != 0) return null // encrypted — unsupported
        if (compression != 1 && compression != 2) return null // other compression → unsupported

        // Encoding: only present if MOBI header exists. Check "MOBI" magic at rec0 + 16.
        val mobiMagic = if (rec0End - rec0Start >= 20) {
            bytes.copyOfRange(rec0Start + 16, rec0Start + 20).decodeToString()
        } else null
        val encoding = if (mobiMagic == "MOBI" && rec0End - rec0Start >= 48) {
            // encoding field is at MOBI header offset 28
            bytes.readUInt32BE(rec0Start + 16 + 28)
        } else 65001 // default UTF-8

        // Read text records (records 1..textRecordCount)
        val chunks = mutableListOf<ByteArray>()
        for (i in 1..textRecordCount) {
            if (i >= recordOffsets.size - 1) return null
            val start = recordOffsets[i]
            val end = recordOffsets[i + 1]
            if (start < 0 || end > bytes.size || start > end) return null
            chunks.add(bytes.copyOfRange(start, end))
        }

        val decompressed = chunks.map { chunk ->
            if (compression == 2) palmDocDecompress(chunk) else chunk
        }

        val joined = ByteArrayOutputStream()
        for (chunk in decompressed) {
            joined.write(chunk)
        }
        val allBytes = joined.toByteArray()
        // Other encodings are decoded as UTF-8 as well.
        val asString = if (encoding == 65001) {
            allBytes.decodeToString()
        } else {
            allBytes.decodeToString() // best-effort
        }
        return stripMarkup(asString)
    }

    /** PalmDOC LZ77 decompression. */
    internal fun palmDocDecompress(input: ByteArray): ByteArray {
        val out = ArrayList<Byte>(input.size * 2)
        var i = 0
        while (i < input.size) {
            val c = input[i].toInt() and 0xff
            i++
            when {
                c == 0 -> out.add(c.toByte())
                c in 1..8 -> {
                    // Literal copy of next c bytes
                    for (k in 0 until c) {
                        if (i >= input.size) break
                        out.add(input[i])
                        i++
                    }
                }
                c in 9..127 -> out.add(c.toByte())
                c in 128..191 -> {
                    // Length-distance pair
                    if (i >= input.size) break
                    val c2 = input[i].toInt() and 0xff
                    i++
                    val combined = ((c and 0x3f) shl 8) or c2
                    val distance = combined ushr 3
                    val length = (combined and 0x7) + 3
                    var srcPos = out.size - distance
                    if (srcPos < 0) break
                    for (k in 0 until length) {
                        if (srcPos < 0 || srcPos >= out.size) break
                        out.add(out[srcPos])
                        srcPos++
                    }
                }
                else -> {
                    // c in 192..255: space + (c xor 0x80)
                    out.add(0x20)
                    out.add((c xor 0x80).toByte())
                }
            }
        }
        return out.toByteArray()
    }

    /**
     * Crude HTML strip — drops tags, converts common entities, caps blank lines.
     * Not a real renderer.
     */
    internal fun stripMarkup(html: String): String {
        val sb = StringBuilder()
        var inTag = false
        for (ch in html) {
            when {
                ch == '<' -> inTag = true
                ch == '>' -> inTag = false
                !inTag -> sb.append(ch)
            }
        }
        // Decode the most common entity refs.
        return sb.toString()
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            // Cap consecutive newlines to one blank line
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    private fun ByteArray.readUInt16BE(offset: Int): Int =
        ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)

    private fun ByteArray.readUInt32BE(offset: Int): Int =
        ((this[offset].toInt() and 0xff) shl 24) or
            ((this[offset + 1].toInt() and 0xff) shl 16) or
            ((this[offset + 2].toInt() and 0xff) shl 8) or
            (this[offset + 3].toInt() and 0xff)
}
