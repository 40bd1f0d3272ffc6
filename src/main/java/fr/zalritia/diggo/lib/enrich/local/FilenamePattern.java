package fr.zalritia.diggo.lib.enrich.local;

/**
 * One user-configured filename pattern of the local source, such as
 * {@code {artist} - {title}.{ext}}, and whether it is used. Read from the settings
 * ({@code plugins.local.enrich.patterns}) as a bean, hence the no-arg constructor and setters.
 */
public class FilenamePattern {

    /**
     * Null until set by the settings reader or the two-argument constructor.
     */
    private String pattern;
    /**
     * False by default, so a pattern built with the no-arg constructor stays unused until enabled
     * is set.
     */
    private boolean enabled;

    public FilenamePattern() {
    }

    public FilenamePattern(String pattern, boolean enabled) {
        this.pattern = pattern;
        this.enabled = enabled;
    }

    /** The pattern text, matched by {@link FilenamePatternMatcher}. */
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
