/*
 * Stand-in for the drone SDK, written from the project's callers: what the heights of a converted
 * KML are measured from.
 */
package com.dji.wpmzsdk.common.data

enum class HeightMode { RELATIVE_TO_TAKEOFF, ABOVE_SEA_LEVEL }
