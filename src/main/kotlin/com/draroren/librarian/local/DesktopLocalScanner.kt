/*
 * Implements LocalScanner for desktop, where clearing the cache only writes an info log entry
 * under a fixed tag.
 */
package com.draroren.librarian.local

import com.draroren.librarian.domain.local.LocalScanner

import io.github.aakira.napier.Napier

class DesktopLocalScanner : LocalScanner {
    private val TAG = "DesktopLocalScanner"

    override fun clearCache() {
        Napier.i("Cache cleared", tag = TAG)
    }
}
