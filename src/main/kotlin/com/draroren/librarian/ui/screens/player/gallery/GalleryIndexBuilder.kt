package com.draroren.librarian.ui.screens.player.gallery

/**
 * Turns the raw list of gallery candidates into the final ordered, filtered
 * index. Pure orchestration over [GalleryOrder]: sort → cover filter →
 * optional dedupe (exact and/or perceptual) → cap. Dedupe is a user setting
 * ([Dedupe]); the two methods stack — perceptual also runs exact first.
 *
 * Hash/pHash computation is injected ([hashOf]/[phashOf]).
 */
class GalleryIndexBuilder(
    private val hashOf: suspend (GalleryImage) -> String?,
    private val phashOf: suspend (GalleryImage) -> Long?,
) {
    suspend fun process(
        candidates: List<GalleryImage>,
        coverBaseName: String?,
        includeCover: Boolean,
        order: GalleryOrder.Mode,
        dedupe: Dedupe,
        maxFiles: Int,
    ): List<GalleryImage> {
        // Sorting comes first so cover filtering, dedupe and the cap all work on the final order,
        // and the cap keeps the first maxFiles of it.
        var images = GalleryOrder.order(candidates, order)
        if (!includeCover) images = GalleryOrder.withoutCovers(images, coverBaseName)
        // Both EXACT and PERCEPTUAL take this step, so the perceptual pass only sees images with
        // distinct content hashes.
        if (dedupe != Dedupe.OFF) images = GalleryOrder.dedupeExact(images, hashOf)
        if (dedupe == Dedupe.PERCEPTUAL) {
            images = GalleryOrder.dedupePerceptual(
                images,
                threshold = PHASH_THRESHOLD,
                phashOf = phashOf,
            )
        }
        // Capping last means removed covers and duplicates never use up slots; a negative maxFiles
        // gives an empty list instead of the exception take throws.
        return images.take(maxFiles.coerceAtLeast(0))
    }

    /**
     * How aggressively the built index collapses duplicate content.
     * - [OFF]: index every candidate.
     * - [EXACT]: identical content hash only.
     * - [PERCEPTUAL]: exact dedupe, then also collapses near-identical
     *   variants via pHash.
     */
    enum class Dedupe { OFF, EXACT, PERCEPTUAL }

    companion object {
        // Perceptual-hash distance threshold passed to the perceptual dedupe.
        const val PHASH_THRESHOLD = 10
    }
}
