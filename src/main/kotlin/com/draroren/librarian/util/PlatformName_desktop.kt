/*
 * The desktop build reports its platform as the fixed string "desktop".
 */
package com.draroren.librarian.util

fun getPlatformName(): String = "desktop"

