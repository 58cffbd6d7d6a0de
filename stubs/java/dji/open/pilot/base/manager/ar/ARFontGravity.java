/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: where an AR point's text sits.
 */
package dji.open.pilot.base.manager.ar;

public enum ARFontGravity { BOTTOM }
