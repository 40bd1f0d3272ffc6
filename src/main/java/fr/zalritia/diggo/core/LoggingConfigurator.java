/*
 * Adjusts the already-running Logback context from persisted logging settings. configure sets the
 * root logger to WARN and applies the Diggo level, falling back to INFO when that level is
 * invalid. It then applies each per-logger entry, with short aliases resolved through ALIASES.
 * Last, it pushes the effective Diggo level into the console appender's ThresholdFilter and the
 * diggo.console.level system property. attachRingBufferAppender adds a RingBufferAppender to the
 * root logger, and bridgeJulToSlf4j routes java.util.logging records into SLF4J.
 */
package fr.zalritia.diggo.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.filter.Filter;

import fr.zalritia.diggo.lib.settings.LoggingSettings;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Binds the already-loaded Logback {@link LoggerContext} to Diggo's persisted {@link LoggingSettings}.
 *
 * <p>Reapplies logger levels after settings are loaded, bridges JUL, and attaches an in-memory
 * ring buffer appender.</p>
 */
public final class LoggingConfigurator {

    public static final String DIGGO_LOGGER = "fr.zalritia.diggo";
    static final String CONSOLE_APPENDER = "CONSOLE";

    /**
     * Short keys accepted in the settings loggers map: resolveLoggerName turns "db" into
     * "fr.zalritia.diggo.internal", while any key not listed here is used as a literal logger
     * name.
     */
    static final Map<String, String> ALIASES = Map.of(
            "enrich", "fr.zalritia.diggo.enrich",
            "db", "fr.zalritia.diggo.internal",
            "web", "fr.zalritia.diggo.lib.web",
            "http", "fr.zalritia.diggo.http",
            "tags", "org.jaudiotagger",
            "search", "fr.zalritia.diggo.lib.search"
    );

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingConfigurator.class);

    private LoggingConfigurator() {
    }

    /** Registers the diagnostics ring buffer on the root logger (idempotent). */
    public static void attachRingBufferAppender() {
        // When SLF4J is bound to something other than Logback, the method returns and nothing is
        // attached.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) {
            return;
        }
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders();
        // Any root appender already named "RING_BUFFER" ends the method, so a second buffer is not
        // added next to it.
        while (it.hasNext()) {
            if ("RING_BUFFER".equals(it.next().getName())) {
                return;
            }
        }
        RingBufferAppender appender = new RingBufferAppender();
        // The context is set before start() because Logback appenders report their status through
        // their context.
        appender.setContext(context);
        appender.start();
        root.addAppender(appender);
    }

    /** Routes java.util.logging through SLF4J. */
    public static void bridgeJulToSlf4j() {
        // Removing the existing JUL root handlers first keeps records from being printed by JUL's
        // own handlers as well as through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    /**
     * Applies persisted levels: root defaults to WARN, Diggo loggers per {@link LoggingSettings},
     * and the console filter threshold matches the effective Diggo level.
     */
    public static void configure(LoggingSettings settings) {
        // Logback must be the SLF4J binding here, because any other factory makes this cast throw
        // ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Root is reset to WARN on every call; a "root" entry in the loggers map can still
        // override it in the loop below.
        context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.WARN);

        Level diggoLevel = parseLevel(settings.getLevel());
        // A null setting leaves the Diggo logger untouched, while an unparseable one such as
        // "verbose" logs a warning and falls back to INFO.
        if (diggoLevel != null) {
            context.getLogger(DIGGO_LOGGER).setLevel(diggoLevel);
        } else if (settings.getLevel() != null) {
            LOGGER.warn("Ignoring invalid Diggo log level '{}'", settings.getLevel());
            // parseLevel("INFO") always yields Level.INFO, so the null check that follows always
            // passes.
            diggoLevel = parseLevel("INFO");
            if (diggoLevel != null) {
                context.getLogger(DIGGO_LOGGER).setLevel(diggoLevel);
            }
        }

        // Entries are applied in the map's iteration order, and an invalid value is skipped with a
        // warning instead of stopping the remaining entries.
        for (Map.Entry<String, String> entry : settings.getLoggers().entrySet()) {
            Level level = parseLevel(entry.getValue());
            if (level == null) {
                LOGGER.warn("Ignoring invalid log level '{}' for logger '{}'", entry.getValue(), entry.getKey());
                continue;
            }
            String key = entry.getKey();
            // "root" is matched case-insensitively, so "ROOT" also targets the root logger, and
            // alias resolution is bypassed.
            if (Logger.ROOT_LOGGER_NAME.equalsIgnoreCase(key)) {
                context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(level);
                continue;
            }
            String resolved = resolveLoggerName(key);
            context.getLogger(resolved).setLevel(level);
        }

        // Read back after the loop because a "fr.zalritia.diggo" entry in the loggers map may have
        // replaced the level set above.
        Level effective = context.getLogger(DIGGO_LOGGER).getLevel();
        // The level is null when nothing set one on the Diggo logger, which happens with a null
        // settings level and no map entry; the console then follows INFO.
        if (effective == null) {
            effective = Level.INFO;
        }
        syncConsoleThreshold(context, effective);
    }

    /** Keeps the console appender filter aligned with the effective {@code fr.zalritia.diggo} level. */
    static void syncConsoleThreshold(LoggerContext context, Level diggoLevel) {
        // The property is set before the appender lookup, so it is updated even when no CONSOLE
        // appender exists.
        System.setProperty("diggo.console.level", diggoLevel.toString());
        Appender<ILoggingEvent> console = context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender(CONSOLE_APPENDER);
        if (console == null) {
            return;
        }
        // Every ThresholdFilter on the console appender receives the new level; other filter types
        // are left untouched.
        for (Filter<ILoggingEvent> filter : console.getCopyOfAttachedFiltersList()) {
            if (filter instanceof ThresholdFilter threshold) {
                threshold.setLevel(diggoLevel.toString());
            }
        }
    }

    static String resolveLoggerName(String key) {
        return ALIASES.getOrDefault(key, key);
    }

    private static Level parseLevel(String value) {
        if (value == null) {
            return null;
        }
        // Values are trimmed and upper-cased with Locale.ROOT, so " debug " parses to DEBUG under
        // any default locale; ALL and unknown words return null.
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "TRACE" -> Level.TRACE;
            case "DEBUG" -> Level.DEBUG;
            case "INFO" -> Level.INFO;
            case "WARN" -> Level.WARN;
            case "ERROR" -> Level.ERROR;
            case "OFF" -> Level.OFF;
            default -> null;
        };
    }
}
