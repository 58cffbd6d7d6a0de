/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the colours of the host's remote views (ARGB; the number in a name is the opacity in %).
 */
package dji.v5.ux.util

object RemoteViewColors {
    const val WHITE = 0xFFFFFFFF.toInt()
    const val WHITE_60 = 0x99FFFFFF.toInt()
    const val WHITE_20 = 0x33FFFFFF
    const val WHITE_08 = 0x14FFFFFF
    const val ORANGE_PRIMARY = 0xFFFF9800.toInt()
    const val BLUE_PRIMARY = 0xFF2196F3.toInt()
}
