package com.draroren.librarian.ui.screens.player.gallery

/**
 * Pure helpers for dHash-style perceptual comparison — no Android dependencies.
 */
internal object GalleryPerceptual {
    /**
     * Pure dHash computation on a row-major grayscale buffer.
     *
     * Iterates rows (y), compares adjacent horizontal neighbors (x, x+1),
     * sets one bit per comparison -> (width - 1) bits per row * height rows = 64
     * bits for a 9 (width) x 8 (height) sampled grid.
     */
    fun dHashFromSampledGray(gray: List<Int>, width: Int, height: Int): Long {
        // Columns must be rows plus one so each row yields height bits. For example, a 9x8 grid
        // gives 8 bits per row times 8 rows, which is 64 bits and fills the Long.
        require(width == height + 1) { "dHash expects (height+1) columns, got ${width}x$height" }
        var hash = 0L
        var bit = 0
        for (y in 0 until height) {
            for (x in 0 until width - 1) {
                val left = gray[y * width + x]
                val right = gray[y * width + x + 1]
                // Strict less-than means equal neighbours give a 0 bit. Bits fill from bit 0 in
                // row-major order.
                if (left < right) hash = hash or (1L shl bit)
                bit++
            }
        }
        return hash
    }

    /** Hamming distance (differing bit count) between two 64-bit hashes. */
    fun hammingDistance(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    /**
     * Sample a row-major ARGB pixel array down to a coarse grayscale grid by
     * averaging the luminance of each output cell's source footprint.
     */
    fun sampleArgbToGrayGrid(
        pixels: IntArray,
        srcWidth: Int,
        srcHeight: Int,
        outWidth: Int,
        outHeight: Int,
    ): List<Int> {
        val out = ArrayList<Int>(outWidth * outHeight)
        for (oy in 0 until outHeight) {
            for (ox in 0 until outWidth) {
                // Multiplying as Long keeps large images from overflowing Int. For example,
                // srcWidth 4 and outWidth 9 give x1 = 0, which is raised to 1, so every cell reads
                // at least one pixel.
                val x0 = (ox.toLong() * srcWidth / outWidth).toInt()
                val x1 = (((ox + 1).toLong() * srcWidth / outWidth).toInt()).coerceAtLeast(x0 + 1).coerceAtMost(srcWidth)
                val y0 = (oy.toLong() * srcHeight / outHeight).toInt()
                val y1 = (((oy + 1).toLong() * srcHeight / outHeight).toInt()).coerceAtLeast(y0 + 1).coerceAtMost(srcHeight)
                var sum = 0L
                var count = 0
                for (y in y0 until y1) for (x in x0 until x1) {
                    val argb = pixels[y * srcWidth + x]
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF
                    // Uses the Rec. 601 luma weights, truncated per pixel. Alpha is ignored.
                    sum += (r * 299 + g * 587 + b * 114) / 1000
                    count++
                }
                // count is 0 only when the source has zero width or height, and the cell then
                // becomes 0.
                out += if (count > 0) (sum / count).toInt() else 0
            }
        }
        return out
    }
}
