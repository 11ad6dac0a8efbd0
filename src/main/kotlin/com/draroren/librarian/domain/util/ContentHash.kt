package com.draroren.librarian.domain.util

import java.security.MessageDigest

/**
 * SHA-256 of content, as lowercase hex: in one call, or fed chunk by chunk.
 */
object ContentHash {
    fun sha256Hex(bytes: ByteArray): String = Sha256Digest().apply { update(bytes) }.digestHex()

    class Sha256Digest {
        private val digest = MessageDigest.getInstance("SHA-256")

        fun update(bytes: ByteArray) = digest.update(bytes)

        fun digestHex(): String = digest.digest().joinToString("") { "%02x".format(it) }
    }
}
