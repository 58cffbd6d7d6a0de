/*
 * Stand-in for the drone SDK, written from the project's callers: the size of a camera stream's
 * frames.
 */
package dji.v5.lib.codec.model

data class FrameInfo(val width: Int, val height: Int)
