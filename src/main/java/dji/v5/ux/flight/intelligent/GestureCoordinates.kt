/*
 * Start and end points of a gesture, in TargetGesture size units.
 */
package dji.v5.ux.flight.intelligent

internal data class GestureCoordinates(
    val startX: Double,
    val startY: Double,
    val endX: Double,
    val endY: Double
)
