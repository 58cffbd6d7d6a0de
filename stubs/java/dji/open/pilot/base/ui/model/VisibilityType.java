/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the visibility of a remote view.
 */
package dji.open.pilot.base.ui.model;

public enum VisibilityType { VISIBLE, GONE }
