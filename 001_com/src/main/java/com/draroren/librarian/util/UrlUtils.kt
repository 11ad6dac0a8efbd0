package com.draroren.librarian.util

import java.net.URLDecoder

/**
 * Also turns '+' into a space; malformed percent escapes throw IllegalArgumentException.
 */
fun decodeUrl(url: String): String = URLDecoder.decode(url, "UTF-8")
