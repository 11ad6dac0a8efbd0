package com.draroren.librarian.domain.backend

/**
 * True for backend types other than a full AB-Librarian server or an
 * AB-Librarian Lite instance.
 */
internal fun BackendType.isCompanionType(): Boolean =
    this != BackendType.DRAROREN_SERVER && this != BackendType.DRAROREN_LITE
