package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.provider.deezer.DeezerWizardState;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders one provider's guided connection assistant as a fragment.
 *
 * <p>An unknown plugin, or one with no available features, is a 404. Anything that is not an HTMX
 * request for a provider with an assistant and a registered external provider is redirected to the
 * plugin's settings page. The resumption step is the one the provider's wizard state derives, so
 * re-opening an interrupted connection resumes where it stopped.
 */
final class SourceConnectWebHandler {

    private static final Logger log = LoggerFactory.getLogger(SourceConnectWebHandler.class);

    private final TemplateEngine templates;

    SourceConnectWebHandler(TemplateEngine templates) {
        this.templates = templates;
    }

    void handleGet(Context ctx) {
        String id = ctx.pathParam("id");
        // Unknown ids are rejected before the id is used in a redirect URL or template name.
        if (!PluginsSettings.ids().contains(id) || PluginEntitlements.availableFeatures(id).isEmpty()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        String settingsPage = "/settings/plugins/" + id;
        // The assistant is only served as an HTMX swap; anything else resolves to the settings page
        // (303 → GET).
        if (!"true".equals(ctx.header("HX-Request"))
                || !SourceConnectView.hasWizard(id)
                || ExternalProviders.find(id).isEmpty()) {
            // 303 makes the browser follow with a GET even when the original request was a POST.
            ctx.status(303).header("Location", settingsPage);
            return;
        }
        SourceConnectView view;
        if ("spotify".equals(id)) {
            view = spotifyView(ctx);
        } else if ("bandcamp".equals(id)) {
            view = SourceConnectView.bandcamp(BandcampWizardWebHandler.wizardStartStep(SettingsHolder.get()));
        } else {
            view = deezerView();
        }
        log.debug("Source connect assistant served for {}", id);
        // The record is passed under the single key "view", which each connect template reads.
        JteRenderer.render(templates, ctx, view.template(), Map.of("view", view));
    }

    private static SourceConnectView deezerView() {
        return SourceConnectView.deezer(deezerStartStep(SettingsHolder.get()));
    }

    /**
     * The Deezer assistant's resumption step; a resolved value of 0 is mapped to the last step so the
     * assistant always renders something coherent.
     */
    static int deezerStartStep(DiggoSettings settings) {
        String arl = settings.getCredentials().getDeezerCookieArl();
        boolean hasArl = arl != null && !arl.isBlank();
        // Verified counts only when an ARL is present, so a stale verified flag without a cookie
        // does not skip ahead.
        int step = new DeezerWizardState(
                hasArl,
                hasArl && settings.pluginVerified("deezer"),
                settings.pluginFeaturesConfirmed("deezer")
        ).startStep();
        // 0 is read as no resumption step and mapped to 5, the last Deezer step.
        return step == 0 ? 5 : step;
    }

    private static SourceConnectView spotifyView(Context ctx) {
        int startStep = SpotifyWizardWebHandler.wizardStartStep(SettingsHolder.get());
        // Same 0 handling as Deezer, mapped to 6, the last Spotify step.
        if (startStep == 0) {
            startStep = 6;
        }
        return SourceConnectView.spotify(startStep, SettingsWebHandler.spotifyOAuthRedirectUri(ctx.port()));
    }
}
