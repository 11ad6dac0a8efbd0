package com.draroren.librarian.ui.screens.player.gallery

import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.util.ContentHash
import com.draroren.librarian.ui.screens.details.BookFileCategory
import com.draroren.librarian.ui.screens.details.toBookFileCategory
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlin.math.abs

/**
 * Glue between the pure index logic ([GalleryIndexBuilder]) and the book content directory
 * ([PlatformFileOperations]): collects candidate images, serves or builds the capped gallery
 * list through the shared cache, and supplies the content hash and perceptual hash inputs.
 *
 * Content scanned: everything under `contentPath` plus `images/`. SVG files are not read for
 * hashing.
 *
 * Perceptual hashing needs real pixels: header probes check the declared canvas size first
 * (a canvas too large for the perceptual pipeline is skipped instead of decoded), then the
 * bytes are decoded and sampled to the dHash grid. Anything unreadable yields no perceptual key.
 */
object GalleryImages {

    /** Cap on images fed into one index build. */
    const val MAX_FILES = 500

    /** Gallery lists per book folder, shared by every caller. */
    private val sharedGalleryCache = GalleryCache()

    /** Byte cap on reading a single image for hashing. */
    const val MAX_PHASH_FILE_BYTES = 10 * 1024 * 1024L

    /**
     * Nine columns by eight rows: each row gives eight adjacent-pair comparisons, so a dHash over
     * this grid has 64 bits.
     */
    private const val PHASH_GRID_WIDTH = 9
    private const val PHASH_GRID_HEIGHT = 8

    /** Declared-canvas cap above which an image is not decoded for the perceptual hash. */
    private const val MAX_PHASH_DECODE_PIXELS = 4_000_000L

    private val PNG_SIGNATURE =
        byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** JPEG start-of-frame markers carrying frame dimensions (C4/C8/CC are DHT/JPG/DAC). */
    private val JPEG_SOF_MARKERS = setOf(
        0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7,
        0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF,
    )

    /** File name of [path]: the last slash-segment before any `?`, cut after the last encoded
     *  slash (`%2F`/`%2f`) if there is one; a blank result reports null. */
    fun fileNameOf(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // The query is dropped so "cover.jpg?x=1" yields "cover.jpg".
        val lastSegment = path.substringAfterLast('/').substringBefore('?')
        // "b%2Fc.jpg" gives "c.jpg"; the +3 skips the three characters of "%2F".
        val lastSlash = maxOf(lastSegment.lastIndexOf("%2F"), lastSegment.lastIndexOf("%2f"))
        val raw = if (lastSlash >= 0) lastSegment.substring(lastSlash + 3) else lastSegment
        return raw.ifBlank { null }
    }

    /** Directories scanned for images of the book at [contentPath]. */
    fun directoriesFor(contentPath: String): List<String> =
        listOf(contentPath, "$contentPath/images")

    /** Non-audio, image-category files across the build directories, deduplicated by path. */
    suspend fun collectCandidates(
        fileOps: PlatformFileOperations,
        directories: List<String>,
    ): List<GalleryImage> {
        val seen = HashSet<String>()
        // A directory that fails to list contributes nothing instead of failing the whole
        // collection.
        val all = directories.flatMap { dir ->
            runCatching { fileOps.listNonAudioFilesDirectChildren(dir) }
                .onFailure { Napier.w("GalleryImages: listing $dir failed: ${it.message}") }
                .getOrDefault(emptyList())
        }
        return all
            .filter { it.name.toBookFileCategory() == BookFileCategory.Image }
            .filter { seen.add(it.path) }
            .map { GalleryImage(it.name, it.path, it.sizeBytes, it.lastModified) }
    }

    /**
     * The cache-served or freshly built capped list for this book. The cache key is the content
     * path plus the book id, the gallery config and the cover name; the signature is computed
     * from the candidates, and a freshly built list is stored under both.
     */
    suspend fun buildGalleryList(
        fileOps: PlatformFileOperations,
        contentPath: String,
        bookId: Int?,
        config: GalleryConfig,
        coverBaseName: String?,
    ): List<GalleryImage> {
        // A null book id maps to -1, so the key stays stable for books without an id.
        val key = "$contentPath|${bookId ?: -1}|${config.order}|${config.dedupe}|" +
            "${config.includeCover}|${coverBaseName.orEmpty()}"
        val candidates = collectCandidates(fileOps, directoriesFor(contentPath))
        // Nothing is cached for an empty candidate list.
        if (candidates.isEmpty()) return emptyList()
        val signature = sharedGalleryCache.signatureOf(candidates)
        // A cached list is reused only when stored with the same signature as the current
        // candidates.
        sharedGalleryCache.get(key, signature)?.let { return it }
        return builder(fileOps)
            .process(
                candidates,
                coverBaseName,
                config.includeCover,
                config.order,
                config.dedupe,
                MAX_FILES,
            )
            .also { sharedGalleryCache.put(key, signature, it) }
    }

    /** Build-time [GalleryIndexBuilder] over [fileOps] — whole-file SHA-256 and dHash, each null
     *  when the bytes can't be read or decoded (see [graySampleOfBytes]). */
    fun builder(fileOps: PlatformFileOperations): GalleryIndexBuilder = GalleryIndexBuilder(
        { image -> bytesOf(fileOps, image)?.let { bytes -> runCatching { ContentHash.sha256Hex(bytes) }.getOrNull() } },
        { image ->
            bytesOf(fileOps, image)?.let { bytes -> graySampleOfBytes(bytes)?.let { GalleryPerceptual.dHashFromSampledGray(it, PHASH_GRID_WIDTH, PHASH_GRID_HEIGHT) } }
        },
    )

    /**
     * Luminance of [bytes] sampled to the hash grid, or null when the bytes can't be
     * probed/decoded as an image. Header dimensions are checked before decoding, so oversized
     * canvases are skipped without being decoded.
     */
    fun graySampleOfBytes(bytes: ByteArray): List<Int>? {
        return try {
            val dims = encodedImageDimensions(bytes) ?: return null
            if (dims.width < 2 || dims.height < 2) return null
            // 2000 x 2000 = 4,000,000 is still decoded; 2001 x 2000 is not.
            if (dims.pixelCount > MAX_PHASH_DECODE_PIXELS) return null
            val bitmap = bytes.decodeToImageBitmap()
            // Checked again on the decoded bitmap, since the header probe and the decoder can
            // disagree.
            if (bitmap.width < 2 || bitmap.height < 2) null
            else samplePixelMapGray(bitmap.toPixelMap(), PHASH_GRID_WIDTH, PHASH_GRID_HEIGHT)
        } catch (_: Exception) {
            // Unsupported/corrupt encodings degrade to no pixel key.
            null
        }
    }

    private data class ImageDimensions(val width: Int, val height: Int) {
        /**
         * Multiplied as Long because 50000 x 50000 = 2.5e9 would overflow Int.
         */
        val pixelCount: Long get() = width.toLong() * height.toLong()
    }

    /** Header-only dimensions for PNG, GIF, BMP, WebP and JPEG; null when unknown or not positive. */
    private fun encodedImageDimensions(bytes: ByteArray): ImageDimensions? {
        val dimensions = when {
            startsWith(bytes, PNG_SIGNATURE) && bytes.size >= 24 ->
                ImageDimensions(readInt32BE(bytes, 16), readInt32BE(bytes, 20))
            startsWith(bytes, "GIF".encodeToByteArray()) && bytes.size >= 10 ->
                ImageDimensions(readUInt16LE(bytes, 6), readUInt16LE(bytes, 8))
            startsWith(bytes, "BM".encodeToByteArray()) && bytes.size >= 26 ->
                ImageDimensions(readInt32LE(bytes, 18), abs(readInt32LE(bytes, 22)))
            bytes.size >= 12 &&
                bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
                bytes.copyOfRange(8, 12).decodeToString() == "WEBP" -> webpDimensions(bytes)
            bytes.size >= 4 && (bytes[0].toInt() and 0xFF) == 0xFF && (bytes[1].toInt() and 0xFF) == 0xD8 ->
                jpegDimensions(bytes)
            else -> null
        }
        // Also drops PNG sizes whose high bit made readInt32BE negative, and zero-sized
        // VP8X/GIF/JPEG headers.
        return dimensions?.takeIf { it.width > 0 && it.height > 0 }
    }

    private fun jpegDimensions(bytes: ByteArray): ImageDimensions? {
        var offset = 2
        // The loop stops with fewer than ten bytes left, where no complete frame header can fit.
        while (offset + 9 < bytes.size) {
            if ((bytes[offset].toInt() and 0xFF) != 0xFF) return null
            // Repeated 0xFF bytes before a marker are fill bytes and are skipped.
            while (offset < bytes.size && (bytes[offset].toInt() and 0xFF) == 0xFF) offset++
            if (offset >= bytes.size) return null
            val marker = bytes[offset++].toInt() and 0xFF
            when {
                // SOI, EOI and RST0..RST7 stand alone with no length field, so scanning moves
                // straight on.
                marker == 0xD8 || marker == 0xD9 || marker in 0xD0..0xD7 -> Unit
                offset + 1 >= bytes.size -> return null
                else -> {
                    val segmentLength = readUInt16BE(bytes, offset)
                    // The length counts its own two bytes; below 2 the offset would not advance
                    // past the segment.
                    if (segmentLength < 2 || offset + segmentLength > bytes.size) return null
                    // SOF payload is length(2), precision(1), height(2), width(2), so height sits
                    // before width.
                    if (marker in JPEG_SOF_MARKERS && segmentLength >= 8) {
                        return ImageDimensions(
                            width = readUInt16BE(bytes, offset + 5),
                            height = readUInt16BE(bytes, offset + 3),
                        )
                    }
                    // offset points at the length field, so this lands on the next marker's 0xFF.
                    offset += segmentLength
                }
            }
        }
        return null
    }

    private fun webpDimensions(bytes: ByteArray): ImageDimensions? = when (
        bytes.copyOfRange(12, 16).decodeToString()
    ) {
        "VP8X" -> if (bytes.size < 30) null else ImageDimensions(
            width = 1 + readUInt24LE(bytes, 24),
            height = 1 + readUInt24LE(bytes, 27),
        )
        "VP8 " -> if (bytes.size < 30 ||
            (bytes[23].toInt() and 0xFF) != 0x9D ||
            (bytes[24].toInt() and 0xFF) != 0x01 ||
            (bytes[25].toInt() and 0xFF) != 0x2A
        ) null else ImageDimensions(
            // After the 3-byte frame tag and 9D 01 2A start code, the low 14 bits of each
            // little-endian 16-bit field hold width and height.
            width = readUInt16LE(bytes, 26) and 0x3FFF,
            height = readUInt16LE(bytes, 28) and 0x3FFF,
        )
        "VP8L" -> if (bytes.size < 25 || (bytes[20].toInt() and 0xFF) != 0x2F) null else {
            // After the 0x2F signature, the low 14 bits hold width-1 and the next 14 hold
            // height-1; low bits 99 give width 100.
            val bits = readInt32LE(bytes, 21)
            ImageDimensions(
                width = 1 + (bits and 0x3FFF),
                height = 1 + ((bits ushr 14) and 0x3FFF),
            )
        }
        else -> null
    }

    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it] }

    private fun readUInt16BE(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun readUInt16LE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    private fun readUInt24LE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16)

    private fun readInt32BE(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

    private fun readInt32LE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    /** Area-average sampling of an already-decoded [pixelMap] to an [outWidth] x [outHeight]
     *  luminance grid (0..255, BT.601 weights). */
    fun samplePixelMapGray(pixelMap: PixelMap, outWidth: Int, outHeight: Int): List<Int> {
        val srcWidth = pixelMap.width
        val srcHeight = pixelMap.height
        return buildList(outWidth * outHeight) {
            for (gy in 0 until outHeight) {
                for (gx in 0 until outWidth) {
                    // Long arithmetic keeps gx * srcWidth from overflowing. With srcWidth 1000 and
                    // outWidth 9, cell 1 spans x 111 until 222.
                    val x0 = ((gx.toLong() * srcWidth) / outWidth).toInt().coerceAtMost(srcWidth - 1)
                    val x1 = (((gx + 1).toLong() * srcWidth) / outWidth).toInt()
                        .coerceAtLeast(x0 + 1).coerceAtMost(srcWidth)
                    val y0 = ((gy.toLong() * srcHeight) / outHeight).toInt().coerceAtMost(srcHeight - 1)
                    val y1 = (((gy + 1).toLong() * srcHeight) / outHeight).toInt()
                        .coerceAtLeast(y0 + 1).coerceAtMost(srcHeight)
                    var sum = 0f
                    var n = 0
                    for (y in y0 until y1) {
                        for (x in x0 until x1) {
                            val c = pixelMap[x, y]
                            sum += 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
                            n++
                        }
                    }
                    val lum = if (n > 0) sum / n else 0f
                    // Channels are 0..1, so the mean is scaled to 0..255; the clamp absorbs float
                    // rounding.
                    add((lum * 255f).toInt().coerceIn(0, 255))
                }
            }
        }
    }

    /** Bytes to hash; null = skipped (oversized, SVG, or failed read). */
    private suspend fun bytesOf(fileOps: PlatformFileOperations, image: GalleryImage): ByteArray? {
        // Uses the listed size, so oversized files are never read.
        if (image.sizeBytes > MAX_PHASH_FILE_BYTES) return null
        if (image.name.substringAfterLast('.', "").lowercase(Locale.ROOT) == "svg") return null
        // A path with no slash yields an empty directory.
        val directory = image.path.substringBeforeLast('/', "")
        return runCatching { fileOps.readFile(directory, image.name) }.getOrNull()
    }
}
