/*
 * Builds the view record for each provider's source-connection assistant. A static predicate names
 * the providers that have one, and one factory per provider fills in fixed identity, icon, driver,
 * step count and localised error labels keyed by error code. The caller supplies the resumption
 * step. The template path is derived from the id, so each id needs a matching fragment.
 */
package fr.zalritia.diggo.lib.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything the guided source-connection assistant needs to render one provider's
 * {@code sources/connect_{id}.jte} fragment: the identity header, the provider's icon class, the
 * driver, the step count, the resumption {@link #startStep}, the per-provider error labels and, for
 * Spotify, the redirect URI.
 */
public record SourceConnectView(
        String id,
        String displayName,
        String iconClass,
        String driver,
        int total,
        Map<String, String> alerts,
        int startStep,
        String redirectUri) {

    /** The providers that walk their operator through an assistant. */
    static boolean hasWizard(String id) {
        // Only these three ids return true; any other id, null included, returns false because
        // equals is called on the literal.
        return "deezer".equals(id) || "spotify".equals(id) || "bandcamp".equals(id);
    }

    static SourceConnectView deezer(int startStep) {
        // A LinkedHashMap keeps the labels in insertion order for the template to iterate.
        Map<String, String> alerts = new LinkedHashMap<>();
        alerts.put("cancelled", Messages.t("sources.connect.deezer.error.cancelled"));
        alerts.put("cookie", Messages.t("sources.connect.deezer.error.cookie"));
        alerts.put("invalid", Messages.t("sources.connect.deezer.error.invalid"));
        alerts.put("unavailable", Messages.t("sources.connect.deezer.error.unavailable"));
        // Deezer runs 5 steps and has no redirect URI, so redirectUri is null; Bandcamp does the
        // same.
        return new SourceConnectView("deezer", "Deezer", "fa-brands fa-deezer", "deezer", 5, alerts,
                startStep, null);
    }

    static SourceConnectView bandcamp(int startStep) {
        Map<String, String> alerts = new LinkedHashMap<>();
        alerts.put("cookie", Messages.t("sources.connect.bandcamp.error.cookie"));
        alerts.put("invalid", Messages.t("sources.connect.bandcamp.error.invalid"));
        alerts.put("network", Messages.t("sources.connect.bandcamp.error.network"));
        alerts.put("unavailable", Messages.t("sources.connect.bandcamp.error.unavailable"));
        return new SourceConnectView("bandcamp", "Bandcamp", "fa-brands fa-bandcamp", "bandcamp", 5,
                alerts, startStep, null);
    }

    static SourceConnectView spotify(int startStep, String redirectUri) {
        Map<String, String> alerts = new LinkedHashMap<>();
        alerts.put("network", Messages.t("sources.connect.spotify.error.network"));
        alerts.put("invalid_client", Messages.t("sources.connect.spotify.error.invalid_client"));
        alerts.put("oauth_error", Messages.t("sources.connect.spotify.error.oauth_error"));
        // Spotify runs 6 steps and is the only one that carries the caller's redirect URI.
        return new SourceConnectView("spotify", "Spotify", "fa-brands fa-spotify", "spotify", 6, alerts,
                startStep, redirectUri);
    }

    String template() {
        // For example, id "spotify" yields "sources/connect_spotify.jte".
        return "sources/connect_" + id + ".jte";
    }
}
