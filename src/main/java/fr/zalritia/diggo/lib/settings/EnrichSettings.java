package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Enrichment configuration: the known source ids, which of them are enabled
 * by default, the local filename patterns and the cache directory.
 */
public class EnrichSettings {

    /** Sources enabled by default for everyone. */
    public static final List<String> DEFAULT_SOURCES =
            List.of("local", "theaudiodb", "deezer", "discogs", "musicbrainz", "spotify");

    /** Every known source id. */
    public static final List<String> ALL_SOURCES = List.of("local", "theaudiodb", "deezer", "discogs",
            "musicbrainz", "spotify", "soundcloud", "bandcamp", "essentia", "effnet");

    /** Sources enabled by default for Friends, on top of {@link #DEFAULT_SOURCES}. */
    public static final List<String> FRIENDS_DEFAULT_EXTRA_SOURCES = List.of("soundcloud");

    /**
     * True when {@code sourceId} is enabled by default: it is one of
     * {@link #DEFAULT_SOURCES}, a {@link #FRIENDS_DEFAULT_EXTRA_SOURCES} entry
     * for a Friends user, {@code essentia} when Essentia is available, or a
     * source whose bound readiness check passes.
     */
    public static boolean enabledByDefault(String sourceId) {
        // Order matters: the cheap list checks run before the Friends supplier, the Essentia probe
        // and any bound readiness check, which are only called when earlier tests fail.
        return DEFAULT_SOURCES.contains(sourceId)
                || (FRIENDS_DEFAULT_EXTRA_SOURCES.contains(sourceId) && PluginEntitlements.friends())
                || ("essentia".equals(sourceId) && EssentiaDetector.isAvailable())
                || readyByDefault(sourceId);
    }

    /** Binds the Friends entitlement, see {@link PluginEntitlements#bindFriends}. */
    public static void bindFriendsDefaults(BooleanSupplier entitled) {
        PluginEntitlements.bindFriends(entitled);
    }

    /**
     * Concurrent map because readiness checks can be bound or removed while other threads ask for
     * defaults.
     */
    private static final Map<String, BooleanSupplier> READY_DEFAULTS = new ConcurrentHashMap<>();

    /** Binds a readiness check for a source that is enabled by default once ready.
     * Passing {@code null} as the supplier removes a previously bound check. */
    public static void bindDefaultReadiness(final String id, final BooleanSupplier ready) {
        if (ready == null) {
            READY_DEFAULTS.remove(id);
        } else {
            READY_DEFAULTS.put(id, ready);
        }
    }

    /**
     * True when {@code sourceId} has a bound readiness check, its enrich
     * feature is available ({@link PluginEntitlements#available}) and the check
     * passes. A check that throws counts as not ready.
     */
    private static boolean readyByDefault(final String sourceId) {
        final BooleanSupplier ready = READY_DEFAULTS.get(sourceId);
        // A bound check is ignored when the user's tier does not allow enriching from this source,
        // so a ready Friends-only source stays off for others.
        if (ready == null || !PluginEntitlements.available(sourceId, ExternalCapability.ENRICH)) {
            return false;
        }
        try {
            return ready.getAsBoolean();
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /**
     * Order is significant: the more specific patterns come first, with the bare title pattern
     * last.
     */
    public static final List<FilenamePattern> DEFAULT_LOCAL_PATTERNS = List.of(
            new FilenamePattern("{genre}/{artist}/{artist} - {title} - {bpm}.{ext}", true),
            new FilenamePattern("{artist} - {title} - {bpm}.{ext}", true),
            new FilenamePattern("{artist} - {title}.{ext}", true),
            new FilenamePattern("{title}.{ext}", false));

    /** Override for the enrichment cache directory. Blank → the default, see {@link #effectiveCacheDir}. */
    private String cacheDir;

    /** Resolution patterns for the local source. Null/empty → {@link #DEFAULT_LOCAL_PATTERNS}. */
    private List<FilenamePattern> localPatterns;

    public String getCacheDir() { return cacheDir; }
    public void setCacheDir(final String v) { this.cacheDir = v; }

    public List<FilenamePattern> getLocalPatterns() { return localPatterns; }
    public void setLocalPatterns(final List<FilenamePattern> v) { this.localPatterns = v; }

    /** Patterns actually used by the local loader — user override, else defaults. */
    public List<FilenamePattern> effectiveLocalPatterns() {
        // An empty list is treated like null, so the local source can never end up with no
        // patterns.
        return localPatterns == null || localPatterns.isEmpty() ? DEFAULT_LOCAL_PATTERNS : localPatterns;
    }

    /**
     * Effective path of the enrichment cache directory: the override if
     * set (with a leading {@code ~} expanded), else the cache tree's
     * enrichment directory.
     */
    public Path effectiveCacheDir() {
        if (cacheDir == null || cacheDir.isBlank()) {
            // A blank override falls back to the OS cache tree, matching how EffectivePaths treats
            // blank settings.
            return DiggoCachePaths.os().enrichDir();
        }
        return EffectivePaths.expandHome(cacheDir);
    }
}
