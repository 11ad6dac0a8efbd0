/*
 * IllegalStateException subclass with a fixed message and no cause or extra fields.
 */
package com.draroren.librarian.data.remote

class GallerySignInRequiredException : IllegalStateException("Gallery sign-in required")
