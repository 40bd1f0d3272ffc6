package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleSidecar;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.provider.effnet.EffnetGenreSuggestions;
import fr.zalritia.diggo.wiring.StyleAnalyzers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web-side access to the style analyzer shipped by the {@code effnet} plugin,
 * resolved from the loaded plugin set through {@link StyleAnalyzers}.
 *
 * <ul>
 *   <li>{@link #entitled()} — the {@code effnet} plugin's ENRICH capability is available.</li>
 *   <li>{@link #analyzer()} — an analyzer instance for this process, present only while
 *       {@link #state()} is {@link State#READY}.</li>
 *   <li>{@link #diagnosticAnalyzer()} — any ready analyzer, exposed for passive lookup
 *       regardless of entitlement or the plugin switch.</li>
 * </ul>
 */
public final class StyleAnalyzeSupport {

    /**
     * Four exclusive {@link #state()} values; a not-yet-ready analyzer is split by
     * whether its reason can be resolved by setup.
     */
    public enum State {
        /** Not entitled, no analyzer, or the platform is unsupported — nothing offered. */
        UNAVAILABLE,
        /** An analyzer exists but is not ready yet — setup can finish it. */
        NEEDS_SETUP,
        /** Fully ready but the user switched the plugin off. */
        SWITCHED_OFF,
        /** Ready and enabled. */
        READY
    }

    private static final Logger log = LoggerFactory.getLogger(StyleAnalyzeSupport.class);

    /**
     * Volatile so test hooks set on one thread are seen by request threads without extra locking.
     */
    private static volatile State stateOverride;
    private static volatile AudioStyleAnalyzer analyzerOverride;
    private static volatile MirSidecarStore storeOverride;

    private StyleAnalyzeSupport() {}

    /**
     * Whether the {@code effnet} plugin's ENRICH capability is licensed — never
     * whether the local style analyzer is currently usable.
     */
    public static boolean entitled() {
        return PluginEntitlements.available("effnet", ExternalCapability.ENRICH);
    }

    /**
     * The mode the modal opens in. Test overrides win ; otherwise entitlement gates
     * everything ; then a not-ready analyzer maps by its reason.
     */
    public static State state() {
        // Each override is read once into a local so a concurrent reset cannot change it between
        // the null check and its use.
        var forced = stateOverride;
        if (forced != null) {
            return forced;
        }
        var override = analyzerOverride;
        if (override != null) {
            // An analyzer override skips entitlement and the plugin switch entirely, and never
            // yields UNAVAILABLE or SWITCHED_OFF.
            return override.status().ready() ? State.READY : State.NEEDS_SETUP;
        }
        if (!PluginEntitlements.available("effnet", ExternalCapability.ENRICH)) {
            return State.UNAVAILABLE;
        }
        DiggoSettings settings = SettingsHolder.get();
        Optional<AudioStyleAnalyzer> analyzer = StyleAnalyzers.forPlugin("effnet", settings);
        if (analyzer.isEmpty()) {
            return State.UNAVAILABLE;
        }
        AudioStyleStatus status = analyzer.get().status();
        if (!status.ready()) {
            // An unsupported platform cannot be fixed by setup, so it reports UNAVAILABLE; any
            // other not-ready reason maps to NEEDS_SETUP.
            return "unsupported-platform".equals(status.reasonKey())
                    ? State.UNAVAILABLE
                    : State.NEEDS_SETUP;
        }
        // The plugin switch is only consulted once the analyzer is ready, so a switched-off but
        // unfinished analyzer still reports NEEDS_SETUP.
        return settings.pluginEnabled("effnet", ExternalCapability.ENRICH) ? State.READY : State.SWITCHED_OFF;
    }

    /**
     * The analyzer for this process, or empty when the plugin is not installed / not detected
     * or not READY. Test overrides pass through as-is.
     */
    public static Optional<AudioStyleAnalyzer> analyzer() {
        // Gating on state() first means an analyzer is returned only when entitled, ready and
        // switched on, or when overridden and ready.
        if (state() != State.READY) {
            return Optional.empty();
        }
        var override = analyzerOverride;
        if (override != null) {
            return Optional.of(override);
        }
        // Resolved a second time after state(); a plugin change between the two calls could make
        // this differ from what state() saw.
        return StyleAnalyzers.forPlugin("effnet", SettingsHolder.get());
    }

    /**
     * Returns a ready analyzer for passive diagnosis, without checking entitlement or the
     * plugin switch. Test overrides pass through when ready ; production resolves through
     * StyleAnalyzers.
     */
    public static Optional<AudioStyleAnalyzer> diagnosticAnalyzer() {
        var override = analyzerOverride;
        if (override != null) {
            return override.status().ready() ? Optional.of(override) : Optional.empty();
        }
        return StyleAnalyzers.forPlugin("effnet", SettingsHolder.get())
                .filter(analyzer -> analyzer.status().ready());
    }

    /**
     * A track's cached style suggestions, independent of {@link #analyzer()} and of the
     * model the sidecar was written with. Empty when no sidecar exists or reading it fails.
     */
    public static Optional<List<StyleSuggestion>> cachedStyles(String trackId) {
        // Any runtime failure while reading the sidecar is treated as no cached styles.
        try {
            return store()
                    .readStylesAnyModel(trackId, "effnet")
                    .map(StyleSidecar::styles);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Whether any cached style sidecar exists ; false when the store cannot be read. */
    public static boolean hasCachedStyles() {
        try {
            return store().hasStyles("effnet");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Test-overrideable sidecar store (read by {@link #cachedStyles} and by the enrichment chip provider). */
    public static MirSidecarStore store() {
        var override = storeOverride;
        // Without an override a new store is created on every call.
        return override != null ? override : new MirSidecarStore();
    }

    /**
     * Whether an "Analyze genre" action should be offered for this track: the plugin is
     * entitled, the analyzer is READY, and the audio file is a regular file on disk.
     */
    public static boolean canAnalyzeGenre(Track t) {
        Path file = t.filePath();
        // Entitlement is checked first so the analyzer lookup and file system check are skipped
        // when the plugin is not licensed; a null path never reaches Files.
        return entitled() && analyzer().isPresent() && file != null && Files.isRegularFile(file);
    }

    /**
     * Chip-suggestion enrichment backed by this plugin's cached sidecar, with graceful
     * degradation: an absent plugin or a failure falls back to no suggestions instead of
     * failing the search page.
     */
    public static Function<String, List<MirGenreSuggestion>> genreSuggestions() {
        try {
            var override = analyzerOverride;
            if (override != null) {
                return new EffnetGenreSuggestions(store(), override::modelSha256);
            }
            var settings = SettingsHolder.get();
            // Uses pluginActive here, not the entitlement plus switch checks of state(), and does
            // not require the analyzer to be ready.
            if (settings.pluginActive("effnet", ExternalCapability.ENRICH)) {
                var analyzer = StyleAnalyzers.forPlugin("effnet", settings);
                if (analyzer.isPresent()) {
                    var live = analyzer.get();
                    return new EffnetGenreSuggestions(new MirSidecarStore(), live::modelSha256);
                }
            }
        } catch (RuntimeException e) {
            log.debug("EffNet chip suggestions unavailable: {}", e.toString());
        }
        // Reached both when no analyzer applies and after a caught failure, so callers always get
        // a usable function returning an empty list.
        return id -> List.of();
    }

    /** Test hook — swaps the analyzer and/or store ; both null clears. */
    static void overrideForTests(AudioStyleAnalyzer analyzer, MirSidecarStore store) {
        analyzerOverride = analyzer;
        storeOverride = store;
    }

    /** Test hook — forces the modal state without binding a whole fake analyzer + entitlement pair. */
    static void overrideStateForTests(State state) {
        stateOverride = state;
    }

    /** Test hook — full reset back to production resolution. */
    static void resetForTests() {
        stateOverride = null;
        analyzerOverride = null;
        storeOverride = null;
    }
}
