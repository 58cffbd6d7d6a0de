/*
 * Converts user input for intelligent flight. Comma-separated Fly To settings become a FlyToInput
 * and then a FlyToTarget, and a gesture box becomes a normalized DoubleRect. Invalid input returns
 * null instead of throwing.
 */
package dji.v5.ux.flight.intelligent

import dji.sdk.keyvalue.value.common.DoubleRect
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.v5.manager.intelligent.flyto.FlyToTarget
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure mapping of intelligent flight input values.
 */
internal object IntelligentFlightInputMapper {

    const val DEFAULT_FLY_TO_INPUT = "14,20,50"

    /**
     * Holds 21 values from -1.0 to 1.0 in steps of 0.1.
     */
    val circleSpeeds: List<Double> = (-10..10).map { it / 10.0 }

    fun parseFlyToInput(text: String?): FlyToInput? {
        // Null text returns null. The text must split into exactly three integers: " 14, 20 ,50"
        // gives FlyToInput(14, 20, 50), while "14,20" and "14,x,50" return null.
        val parts = text?.split(",") ?: return null
        if (parts.size != 3) return null
        val maxSpeed = parts[0].trim().toIntOrNull() ?: return null
        val securityHeight = parts[1].trim().toIntOrNull() ?: return null
        val targetHeight = parts[2].trim().toIntOrNull() ?: return null
        return FlyToInput(maxSpeed, securityHeight, targetHeight)
    }

    fun createFlyToTarget(location: LocationCoordinate3D, input: FlyToInput): FlyToTarget {
        return FlyToTarget().apply {
            // Keeps the latitude and longitude but takes the altitude from the input's target
            // height.
            targetLocation = LocationCoordinate3D(
                location.latitude,
                location.longitude,
                input.targetHeight.toDouble()
            )
            maxSpeed = input.maxSpeed
            securityTakeoffHeight = input.securityTakeoffHeight
        }
    }

    fun mapTargetGesture(gesture: TargetGesture): DoubleRect? {
        val coordinates = gesture.coordinates
        val size = gesture.viewSize
        if (!(size.width > 0 && size.height > 0)) return null

        if (listOf(coordinates.startX, coordinates.startY, coordinates.endX, coordinates.endY)
                .any { it.isInfinite() || it.isNaN() }
        ) {
            return null
        }

        // The coordinates are sorted and then clamped to the view, so a drag in either direction
        // gives the same box.
        val left = min(coordinates.startX, coordinates.endX).coerceIn(0.0, size.width.toDouble())
        val right = max(coordinates.startX, coordinates.endX).coerceIn(0.0, size.width.toDouble())
        val top = min(coordinates.startY, coordinates.endY).coerceIn(0.0, size.height.toDouble())
        val bottom = max(coordinates.startY, coordinates.endY).coerceIn(0.0, size.height.toDouble())
        // A box with zero width or height after clamping is rejected, for example a drag that lies
        // entirely past one edge.
        if (left == right || top == bottom) return null

        // The result is the centre and size as fractions of the view. On a 100x200 view,
        // (10,20)-(30,60) gives centre (0.2, 0.2) and size (0.2, 0.2).
        return DoubleRect(
            (left + right) / 2.0 / size.width,
            (top + bottom) / 2.0 / size.height,
            (right - left) / size.width,
            (bottom - top) / size.height
        )
    }

    fun manhattanDistance(coordinates: GestureCoordinates): Double {
        return abs(coordinates.startX - coordinates.endX) +
            abs(coordinates.startY - coordinates.endY)
    }
}
