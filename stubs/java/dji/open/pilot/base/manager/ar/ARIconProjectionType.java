/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: how an AR point's icon is projected.
 */
package dji.open.pilot.base.manager.ar;

public enum ARIconProjectionType { NONE, ORTHOGRAPHIC }
