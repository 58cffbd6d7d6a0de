package dji.v5.ux.flight.intelligent

/**
 * Fly To task input mapped from the user-facing `maxSpeed,securityTakeoffHeight,targetHeight` format.
 */
internal data class FlyToInput(
    val maxSpeed: Int = 14,
    val securityTakeoffHeight: Int = 20,
    val targetHeight: Int = 50
)
