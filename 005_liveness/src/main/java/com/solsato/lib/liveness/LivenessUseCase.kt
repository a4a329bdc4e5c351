package com.solsato.lib.liveness

/**
 * Bitmap scale ratio, from 0 to 1.
 */
private const val BITMAP_SCALE_RATIO = 1.0

/**
 * Default fps.
 */
private const val DEFAULT_FPS = 2
