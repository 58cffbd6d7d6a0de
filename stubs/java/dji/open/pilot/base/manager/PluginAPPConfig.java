/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: how the plug-in shows itself in the host (title, icon, home-page action). Kept as given.
 */
package dji.open.pilot.base.manager;

import dji.open.pilot.base.ui.NavigateAction;

public class PluginAPPConfig {
    private String title;
    private String iconResFileName;
    private NavigateAction homePageOnClickAction;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIconResFileName() { return iconResFileName; }
    public void setIconResFileName(String name) { this.iconResFileName = name; }
    public NavigateAction getHomePageOnClickAction() { return homePageOnClickAction; }
    public void setHomePageOnClickAction(NavigateAction action) { this.homePageOnClickAction = action; }
}
