package com.draroren.librarian.domain.player2

/**
 * A skin is paid if it has a non-zero price, is marked coming_soon, or is purchasable.
 */
fun GallerySkin.isPaid(): Boolean = (priceCents ?: 0) > 0 || availability == "coming_soon" || availability == "purchasable"

/**
 * A skin is available soon if it is marked coming_soon or is paid.
 */
fun GallerySkin.isAvailableSoon(): Boolean = availability == "coming_soon" || isPaid()
