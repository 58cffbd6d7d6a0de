/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the kind of item shown when a map widget is tapped.
 */
package dji.open.pilot.base.manager.map;

public enum MapWidgetItemType { DIALOG }
