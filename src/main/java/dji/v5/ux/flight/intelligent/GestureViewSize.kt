/*
 * Width and height, in pixels, of the view a gesture happened in.
 */
package dji.v5.ux.flight.intelligent

internal data class GestureViewSize(
    val width: Int,
    val height: Int,
)
