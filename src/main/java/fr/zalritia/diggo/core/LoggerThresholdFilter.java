package fr.zalritia.diggo.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Denies events from a logger name prefix whose level is below a threshold;
 * all other events are left neutral.
 */
public class LoggerThresholdFilter extends Filter<ILoggingEvent> {

    /**
     * Null until configured, in which case every event is left neutral.
     */
    private String logger;
    private Level level = Level.ERROR;

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public void setLevel(String level) {
        // An unrecognised or null name falls back to ERROR rather than failing.
        this.level = Level.toLevel(level, Level.ERROR);
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (logger == null || event.getLoggerName() == null) {
            return FilterReply.NEUTRAL;
        }
        // Plain prefix match, so a prefix of "fr.zalritia.diggo" also matches "fr.zalritia.diggox";
        // events at or above the threshold pass through neutral.
        if (event.getLoggerName().startsWith(logger)
                && !event.getLevel().isGreaterOrEqual(level)) {
            return FilterReply.DENY;
        }
        return FilterReply.NEUTRAL;
    }
}
