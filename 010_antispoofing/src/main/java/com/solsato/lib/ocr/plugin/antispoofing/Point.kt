package com.solsato.lib.ocr.plugin.antispoofing

/**
 * A point of the card outline in 3-D space; z is the depth.
 */
class Point(val x: Double, val y: Double, val z: Double)
