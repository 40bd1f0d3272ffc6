package fr.zalritia.diggo.lib.externalsource;

import java.util.Map;

/**
 * What the host hands a {@link ProviderSettingsContribution} to render or apply its panel: the
 * current values (masked secrets, options), the translated labels, and the local server port.
 */
public final class ProviderSettingsViewContext {

    private final Map<String, String> values;
    private final Map<String, String> labels;
    private final int serverPort;

    /** Null maps read as empty; the maps are copied (null values are dropped). */
    public ProviderSettingsViewContext(Map<String, String> values, Map<String, String> labels, int serverPort) {
        this.values = copy(values);
        this.labels = copy(labels);
        this.serverPort = serverPort;
    }

    /** The value under {@code key}, or an empty string when absent. */
    public String value(String key) {
        return values.getOrDefault(key, "");
    }

    /** The label under {@code key}; an unknown key comes back as itself, like a missing message. */
    public String label(String key) {
        return labels.getOrDefault(key, key);
    }

    public int serverPort() {
        return serverPort;
    }

    private static Map<String, String> copy(Map<String, String> source) {
        Map<String, String> out = new java.util.HashMap<>();
        if (source != null) {
            source.forEach((k, v) -> {
                if (k != null && v != null) {
                    out.put(k, v);
                }
            });
        }
        return java.util.Collections.unmodifiableMap(out);
    }
}
