/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the font style of a remote view's text.
 */
package dji.open.pilot.base.ui.model;

public enum FontStyleType { NORMAL, BOLD }
