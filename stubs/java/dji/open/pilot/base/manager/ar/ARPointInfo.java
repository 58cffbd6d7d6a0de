/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: one point shown in the AR camera view; its id is made when it is built.
 */
package dji.open.pilot.base.manager.ar;

import dji.open.pilot.base.manager.OpenLocation;
import java.util.UUID;

public class ARPointInfo {
    private final String id = UUID.randomUUID().toString();
    private String configId;
    private String name;
    private OpenLocation location;
    private String text;
    private int textColor;
    private int iconColor;
    private boolean visible;
    private boolean iconVisible;
    private boolean textVisible;
    private boolean showEdgeGuide;

    public String getId() { return id; }
    public String getConfigId() { return configId; }
    public String getName() { return name; }
    public OpenLocation getLocation() { return location; }
    public void setLocation(OpenLocation location) { this.location = location; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public int getIconColor() { return iconColor; }
    public void setIconColor(int iconColor) { this.iconColor = iconColor; }
    public boolean isVisible() { return visible; }
    public boolean isIconVisible() { return iconVisible; }
    public boolean isTextVisible() { return textVisible; }
    public void setTextVisible(boolean textVisible) { this.textVisible = textVisible; }
    public boolean isShowEdgeGuide() { return showEdgeGuide; }
    public void setShowEdgeGuide(boolean showEdgeGuide) { this.showEdgeGuide = showEdgeGuide; }

    public static class Builder {
        private final ARPointInfo p = new ARPointInfo();

        public static Builder builder() { return new Builder(); }
        public Builder withConfigId(String configId) { p.configId = configId; return this; }
        public Builder withName(String name) { p.name = name; return this; }
        public Builder withLocation(OpenLocation location) { p.location = location; return this; }
        public Builder withText(String text) { p.text = text; return this; }
        public Builder withTextColor(int color) { p.textColor = color; return this; }
        public Builder withIconColor(int color) { p.iconColor = color; return this; }
        public Builder withVisible(boolean visible) { p.visible = visible; return this; }
        public Builder withIconVisible(boolean visible) { p.iconVisible = visible; return this; }
        public Builder withTextVisible(boolean visible) { p.textVisible = visible; return this; }
        public Builder withShowEdgeGuide(boolean show) { p.showEdgeGuide = show; return this; }
        public ARPointInfo build() { return p; }
    }
}
