/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: a named look shared by AR points; its id is made when it is built.
 */
package dji.open.pilot.base.manager.ar;

import java.util.UUID;

public class ARPointConfig {
    private final String id = UUID.randomUUID().toString();
    private String name;
    private boolean useText;
    private ARIconProjectionType arProjectionType;
    private ARIconOrthographicConfig iconOrthographicConfig;
    private ARTextConfig textConfig;

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isUseText() { return useText; }
    public ARIconProjectionType getArProjectionType() { return arProjectionType; }
    public ARIconOrthographicConfig getIconOrthographicConfig() { return iconOrthographicConfig; }
    public ARTextConfig getTextConfig() { return textConfig; }

    public static class Builder {
        private final ARPointConfig c = new ARPointConfig();

        public static Builder builder() { return new Builder(); }
        public Builder withName(String name) { c.name = name; return this; }
        public Builder withUseText(boolean useText) { c.useText = useText; return this; }
        public Builder withArProjectionType(ARIconProjectionType type) { c.arProjectionType = type; return this; }
        public Builder withIconOrthographicConfig(ARIconOrthographicConfig config) { c.iconOrthographicConfig = config; return this; }
        public Builder withTextConfig(ARTextConfig config) { c.textConfig = config; return this; }
        public ARPointConfig build() { return c; }
    }
}
