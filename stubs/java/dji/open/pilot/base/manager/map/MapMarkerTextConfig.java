/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the text of a map marker drawn without an icon.
 */
package dji.open.pilot.base.manager.map;

public class MapMarkerTextConfig {
    private String text;
    private int textColor;
    private float textSize;
    private int backgroundColor;
    private boolean bold;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float textSize) { this.textSize = textSize; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
    public boolean isBold() { return bold; }
    public void setBold(boolean bold) { this.bold = bold; }
}
