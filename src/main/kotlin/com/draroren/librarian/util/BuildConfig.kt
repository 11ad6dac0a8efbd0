package com.draroren.librarian.util

object BuildConfig {
    // Reports false when JUnit is on the classpath, true otherwise.
    val isDebug: Boolean = try {
        // Any lookup failure yields true, not only a missing class.
        Class.forName("org.junit.Assert")
        false
    } catch (e: Exception) {
        true
    }
}
