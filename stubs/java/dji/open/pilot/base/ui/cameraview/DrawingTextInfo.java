/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a text row drawn over the camera view.
 */
package dji.open.pilot.base.ui.cameraview;

import dji.open.pilot.base.manager.intelligent.OpenPoint;

public class DrawingTextInfo {
    private OpenPoint anchor;
    private String text;
    private float textSize;
    private int textColor;
    private int backgroundColor;
    private int horizontalAlignment;

    public OpenPoint getAnchor() { return anchor; }
    public void setAnchor(OpenPoint anchor) { this.anchor = anchor; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float textSize) { this.textSize = textSize; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int textColor) { this.textColor = textColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
    public int getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(int alignment) { this.horizontalAlignment = alignment; }
}
