/*
 * Pairs a gesture's coordinates with the size of the view it happened in.
 */
package dji.v5.ux.flight.intelligent

internal data class TargetGesture(
    val coordinates: GestureCoordinates,
    val viewSize: GestureViewSize,
)
