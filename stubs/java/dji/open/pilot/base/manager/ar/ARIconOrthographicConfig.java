/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: an AR icon of fixed size drawn from a file.
 */
package dji.open.pilot.base.manager.ar;

public class ARIconOrthographicConfig {
    private float size;
    private String iconFileName;

    public float getSize() { return size; }
    public String getIconFileName() { return iconFileName; }

    public static class Builder {
        private final ARIconOrthographicConfig c = new ARIconOrthographicConfig();

        public static Builder builder() { return new Builder(); }
        public Builder withSize(float size) { c.size = size; return this; }
        public Builder withIconFileName(String name) { c.iconFileName = name; return this; }
        public ARIconOrthographicConfig build() { return c; }
    }
}
