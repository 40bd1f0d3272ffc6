/*
 * Builds and logs a one-line, comma-separated summary of plugin readiness, with each visible
 * plugin's display name followed by a check or cross mark. Visibility comes from
 * PluginEntitlements.visiblePlugins(). A plugin missing from that set is left out entirely rather
 * than marked off. The condition behind each mark differs per plugin: download activation plus
 * both client credentials for Spotify, and a non-blank ARL cookie plus verification for Deezer.
 * Discogs, MusicBrainz and TheAudioDB need only a non-null credential, and Essentia needs
 * activation plus a detected install. Optional LLM reachability entries are appended last, in the
 * order given.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs enabled plugins and their configuration status at startup.
 */
public final class PluginsStartupStatus {

    private static final Logger log = LoggerFactory.getLogger(PluginsStartupStatus.class);

    private PluginsStartupStatus() {
    }

    /**
     * Per-provider LLM status: {@code label} is the short provider name and {@code reachable}
     * tells whether the provider could be reached.
     */
    public record LlmStatus(String label, boolean reachable) { }

    /**
     * Same log line with no LLM entries appended.
     */
    public static void logStatus(DiggoSettings s) {
        logStatus(s, null);
    }

    /** Logs the plugin status, optionally appending per-configured-LLM reachability at the end. */
    public static void logStatus(DiggoSettings s, List<LlmStatus> llmStatuses) {
        // Logged under the SETTINGS kind, with the whole summary as one placeholder value.
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Plugins: {}", summarize(s, llmStatuses));
    }

    static String summarize(DiggoSettings s) {
        return summarize(s, null);
    }

    static String summarize(DiggoSettings s, List<LlmStatus> llmStatuses) {
        // Copied into a Set so each addIfVisible check is a membership lookup.
        Set<String> visible = Set.copyOf(PluginEntitlements.visiblePlugins());
        List<String> statuses = new ArrayList<>();
        addIfVisible(statuses, visible, "deezer", "Deezer", deezerConnected(s));
        // Spotify is marked ok only when download is active and both client id and secret are
        // non-null; these checks test for null only, not for blank.
        addIfVisible(statuses, visible, "spotify", "Spotify",
                s.pluginActive("spotify", ExternalCapability.DOWNLOAD)
                        && s.getCredentials().getSpotifyClientId() != null
                        && s.getCredentials().getSpotifyClientSecret() != null);
        // When the YouTube download entitlement is not available, an empty set is passed, so
        // YouTube is left out even if it is in the visible list.
        addIfVisible(statuses, PluginEntitlements.available("youtube", ExternalCapability.DOWNLOAD)
                        ? visible : Set.<String>of(),
                "youtube", "YouTube", s.pluginActive("youtube", ExternalCapability.DOWNLOAD));
        addIfVisible(statuses, visible, "soundcloud", "SoundCloud",
                s.pluginActive("soundcloud", ExternalCapability.DOWNLOAD));
        addIfVisible(statuses, visible, "bandcamp", "Bandcamp",
                s.pluginActive("bandcamp", ExternalCapability.DOWNLOAD));
        addIfVisible(statuses, visible, "url", "URL",
                s.pluginActive("url", ExternalCapability.DOWNLOAD));
        addIfVisible(statuses, visible, "discogs", "Discogs", s.getCredentials().getDiscogsUserToken() != null);
        addIfVisible(statuses, visible, "musicbrainz", "MusicBrainz", s.getCredentials().getMusicbrainzContact() != null);
        addIfVisible(statuses, visible, "theaudiodb", "TheAudioDB", s.getCredentials().getTheAudioDbApiKey() != null);
        addIfVisible(statuses, visible, "essentia", "Essentia",
                s.pluginActive("essentia", ExternalCapability.ENRICH) && EssentiaDetector.isAvailable());
        // A null list adds nothing; only the first LLM gets the "LLM " prefix, so A reachable and
        // B unreachable render as "LLM A ✅, B ❌".
        if (llmStatuses != null) {
            for (int i = 0; i < llmStatuses.size(); i++) {
                LlmStatus status = llmStatuses.get(i);
                statuses.add(mark((i == 0 ? "LLM " : "") + status.label(), status.reachable()));
            }
        }

        // Yields an empty string when no plugin is visible and no LLM statuses are given.
        return String.join(", ", statuses);
    }

    private static void addIfVisible(List<String> statuses, Set<String> visible, String id, String name, boolean ok) {
        if (visible.contains(id)) {
            statuses.add(mark(name, ok));
        }
    }

    /**
     * Connected requires a non-null, non-blank ARL cookie and the settings' verified flag for
     * "deezer"; either one alone is not enough.
     */
    private static boolean deezerConnected(DiggoSettings s) {
        String arl = s.getCredentials().getDeezerCookieArl();
        return arl != null && !arl.isBlank() && s.pluginVerified("deezer");
    }

    private static String mark(String name, boolean ok) {
        return name + (ok ? " ✅" : " ❌");
    }
}
