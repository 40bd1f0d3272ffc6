package fr.zalritia.diggo.lib.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diggo settings: {@code logging} — the level of the {@code fr.zalritia.diggo} loggers and
 * per-logger overrides ({@code logging.loggers.<name or alias>=LEVEL}), applied by
 * {@code LoggingConfigurator}.
 */
public class LoggingSettings {

    /** Level of the Diggo loggers ({@code TRACE} … {@code OFF}). */
    private String level = "INFO";

    /** Logger name (or alias such as {@code enrich}) → level. Never null. */
    private Map<String, String> loggers = new LinkedHashMap<>();

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Map<String, String> getLoggers() {
        return loggers;
    }

    /** Copied, so later changes by the caller do not leak in; a null map becomes an empty one. */
    public void setLoggers(Map<String, String> loggers) {
        this.loggers = loggers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(loggers);
    }
}
