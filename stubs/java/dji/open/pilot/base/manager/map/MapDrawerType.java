/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the kind of shape a map widget draws.
 */
package dji.open.pilot.base.manager.map;

public enum MapDrawerType { MARKER, POLYGON, POLYLINE, CIRCLE }
