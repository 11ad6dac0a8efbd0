/*
 * Returns the JVM default locale as a BCP 47 tag, such as "en-US".
 */
package com.draroren.librarian.util

import java.util.Locale

fun platformLanguageTag(): String {
    return Locale.getDefault().toLanguageTag()
}
