/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the look of an AR point's text.
 */
package dji.open.pilot.base.manager.ar;

public class ARTextConfig {
    private float textSize;
    private ARFontGravity fontGravity;
    private boolean shadow;
    private int backgroundColor;

    public float getTextSize() { return textSize; }
    public ARFontGravity getFontGravity() { return fontGravity; }
    public boolean isShadow() { return shadow; }
    public int getBackgroundColor() { return backgroundColor; }

    public static class Builder {
        private final ARTextConfig c = new ARTextConfig();

        public static Builder builder() { return new Builder(); }
        public Builder withTextSize(float size) { c.textSize = size; return this; }
        public Builder withFontGravity(ARFontGravity gravity) { c.fontGravity = gravity; return this; }
        public Builder withShadow(boolean shadow) { c.shadow = shadow; return this; }
        public Builder withBackgroundColor(int color) { c.backgroundColor = color; return this; }
        public ARTextConfig build() { return c; }
    }
}
