package com.draroren.librarian.domain.auth

internal const val DROPBOX_AUTHORIZE_URL = "https://www.dropbox.com/oauth2/authorize"
internal const val DROPBOX_TOKEN_URL = "https://api.dropbox.com/oauth2/token"
internal const val DROPBOX_APP_REDIRECT_URI = "draroren://auth/dropbox"

/**
 * Percent-encodes each UTF-8 byte except A-Z, a-z, 0-9, "-", "_", ".", "~"; e.g. "a b" becomes
 * "a%20b", never "+".
 */
internal fun encodeQueryValue(value: String): String = buildString {
    value.encodeToByteArray().forEach { byte ->
        val c = byte.toInt() and 0xFF
        if (
            c in 0x61..0x7A ||
            c in 0x41..0x5A ||
            c in 0x30..0x39 ||
            c == 0x2D ||
            c == 0x5F ||
            c == 0x2E ||
            c == 0x7E
        ) {
            append(c.toChar())
        } else {
            append('%')
            append(c.toString(16).uppercase().padStart(2, '0'))
        }
    }
}

private fun decodeQueryValue(value: String): String {
    val bytes = mutableListOf<Byte>()
    var index = 0
    while (index < value.length) {
        when {
            // A "%" without two valid hex digits after it is kept as a literal "%".
            value[index] == '%' && index + 2 < value.length -> {
                val parsed = value.substring(index + 1, index + 3).toIntOrNull(16)
                if (parsed != null) {
                    bytes.add(parsed.toByte())
                    index += 3
                } else {
                    bytes.add(value[index].code.toByte())
                    index++
                }
            }

            value[index] == '+' -> {
                bytes.add(' '.code.toByte())
                index++
            }

            else -> {
                // Plain characters are stored as their UTF-8 bytes so multibyte text mixed with
                // escapes decodes correctly.
                value[index].toString().encodeToByteArray().forEach { bytes.add(it) }
                index++
            }
        }
    }
    return bytes.toByteArray().decodeToString()
}
