/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a property of a remote view that can be changed by id.
 */
package dji.open.pilot.base.ui.model;

public enum RemoteViewProperty { TEXT, TEXT_COLOR, VISIBILITY }
