package com.solsato.lib.ocr.plugin.antispoofing

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Depth added to every z before the divide, so a flat card projects at one quarter scale.
 */
internal const val CARD_OFFSET_D = 4.0f

/**
 * A class that implements logic for rotating a card in 3D space in the real world.
 * Allows to project card to 2d surface when put it in 3d scene
 */
class CardRotator() {

    /**
     * Scales each point by ratio and then shifts it, leaving z unchanged. For example, ratio 2
     * with offsetX 10 maps x 3 to 16.
     */
    fun offset(ratio: Float, offsetX: Float, offsetY: Float, list: List<Point>): List<Point> =
        list.map { Point(it.x * ratio + offsetX, it.y * ratio + offsetY, it.z) }

    /**
     * Rotates the point around X axis
     * @param point {Point} Point that we want to rotate
     * @param alpha {Double} angle in degrees
     */
    fun rotateTB(point: Point, alpha: Double): Point {
        // Angles arrive in degrees, but cos and sin expect radians.
        val a = Math.toRadians(alpha)
        return Point(
            point.x,
            point.y * cos(a).toFloat(),
            point.y * -sin(a).toFloat()
        )
    }

    /**
     * Rotate pont around Y axis
     * @param point {Point} point Point that we want to rotate
     * @param alpha {Double} in degrees
     */
    fun rotateLR(point: Point, alpha: Double): Point {
        val a = Math.toRadians(alpha)
        return Point(
            point.x * cos(a).toFloat(),
            point.y,
            point.x * -sin(a).toFloat()
        )
    }

    /**
     * Translate point in 3D space
     * @param point
     */
    fun translate(point: Point): Point {
        return Point(
            point.x,
            point.y,
            point.z + CARD_OFFSET_D
        )
    }

    /**
     * Performs projection of card to 2D surface
     * @param point
     */
    fun project(point: Point): Point {
        // Perspective divide by z, so z must be nonzero. A flat point at z 0 becomes z 4 after
        // translate, so x 2 projects to 0.5.
        return Point(
            point.x / point.z,
            point.y / point.z,
            point.z
        )
    }

    /**
     * Retrieve rotate point for emulating card rotate in 3D space. Afterwards projects it to 2D
     * @param point {Point} point that we want to rotate
     * @param alpha {Double} in degrees
     * @param step {RotateType} enum rotation type
     */
    fun getRotatePoint(point: Point, alpha: Double, step: RotateType) : Point {
        // The sign of alpha is discarded. Only step sets the direction, so Left and Right with the
        // same alpha turn opposite ways.
        val angle = abs(alpha)
        val rotated = when (step) {
            RotateType.Left ->  rotateLR(point, angle)
            RotateType.Right -> rotateLR(point, -angle)
            RotateType.Top -> rotateTB(point, angle)
            RotateType.Bottom -> rotateTB(point, -angle)
            else -> point
        }
        // Translate runs before project to move z off zero. The divide stays finite while the
        // rotated z is above minus CARD_OFFSET_D.
        return project(translate(rotated))
    }
}
