/*
 * Decodes percent-encoded text as UTF-8, turning '+' into a space.
 */
package com.draroren.librarian.util

import java.net.URLDecoder

fun String.decodeUrl(): String = URLDecoder.decode(this, "UTF-8")
