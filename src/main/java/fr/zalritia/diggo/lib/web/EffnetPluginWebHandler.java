/*
 * Handles the EffNet settings page's HTTP actions, and each handler answers 404 unless the plugin
 * has at least one available feature. The download handler checks the licence field and the
 * platform status, builds an installer for the configured models directory, hands it to the shared
 * download job and redirects back to the page. Cancel goes through the background task registry.
 * Progress only reads the job snapshot and renders a fragment. When set, the two static override
 * fields replace the real status lookup and installer.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.provider.effnet.EffnetModelManifest;
import fr.zalritia.diggo.provider.effnet.EffnetModelsInstaller;
import fr.zalritia.diggo.wiring.StyleAnalyzers;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the EffNet plugin's settings page actions: starting and cancelling
 * the models download, and the progress fragment.
 *
 * <p>
 * The progress handler is a pure read of the download job's snapshot, so
 * navigating away and back shows the still-running job.
 */
public final class EffnetPluginWebHandler {

    private static final Logger log = LoggerFactory.getLogger(EffnetPluginWebHandler.class);
    private static final String PAGE = "/settings/plugins/effnet";

    /**
     * Overrides for the status and the {@link EffnetModelsDownloadJob.Installer};
     * when {@code null}, the real ones are used.
     */
    static volatile Supplier<AudioStyleStatus> statusOverride;
    static volatile EffnetModelsDownloadJob.Installer installerOverride;

    private final TemplateEngine templates;

    public EffnetPluginWebHandler(TemplateEngine templates) {
        this.templates = templates;
    }

    static AudioStyleStatus status(DiggoSettings settings) {
        // The volatile field is read once into a local, so the null check and the get() call see
        // the same supplier.
        var override = statusOverride;
        if (override != null) return override.get();
        return StyleAnalyzers.forPlugin("effnet", settings)
                .map(AudioStyleAnalyzer::status)
                .orElse(AudioStyleStatus.notReady("runtime-unavailable", List.of(
                        "EffNet plugin not loaded")));
    }

    static EffnetPageView pageView(DiggoSettings settings) {
        return EffnetPageView.of(status(settings),
                settings.effnetModelsDir(),
                EffnetModelManifest.load(),
                EffnetModelsDownloadJob.get().snapshot());
    }

    private static boolean entitled() {
        return !PluginEntitlements.availableFeatures("effnet").isEmpty();
    }

    public void handleDownload(Context ctx) {
        if (!entitled()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        // Only the exact value "true" is accepted; a missing field or any other value, such as
        // "on", gets 400 before settings are read.
        if (!"true".equals(ctx.formParam("acceptLicense"))) {
            ctx.status(400).contentType("text/plain; charset=utf-8")
                    .result(Messages.t("settings.plugins.effnet.models.licence_required"));
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        // Only unsupported-platform is refused, with 409; any other reason key, and a ready
        // status, go on to start the job.
        if ("unsupported-platform".equals(status(settings).reasonKey())) {
            ctx.status(409).contentType("text/plain; charset=utf-8")
                    .result(Messages.t("settings.plugins.effnet.models.unsupported_error"));
            return;
        }

        Path target = settings.effnetModelsDir();
        var installer = installerOverride;
        if (installer == null) {
            // One HTTP client is created per request and captured by the lambda, but the manifest
            // is loaded only when the job runs the lambda.
            HttpClient http = EffnetModelsInstaller.defaultHttpClient();
            installer = (progress, cancelled) -> EffnetModelsInstaller.install(
                    target, EffnetModelManifest.load(), http, progress, cancelled);
        }
        // When a job is already running, tryStart returns false and only the log differs; the
        // response is the same 303 redirect.
        boolean started = EffnetModelsDownloadJob.get().tryStart(installer, null);
        log.debug("EffNet models download {}", started ? "started" : "already running");
        ctx.status(303).header("Location", PAGE);
    }

    public void handleCancel(Context ctx) {
        if (!entitled()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        BackgroundTaskRegistry.get().cancel("effnet-models-download");
        ctx.status(303).header("Location", PAGE);
    }

    /**
     * Renders the job's snapshot as the progress fragment. When polled
     * ({@code ?poll=1}) and the job is neither running nor idle, an
     * HX-Refresh header makes HTMX reload the whole page.
     */
    public void handleProgress(Context ctx) {
        if (!entitled()) {
            ctx.status(404).result(Messages.t("error.not_found"));
            return;
        }
        EffnetModelsDownloadJob.Snapshot snapshot = EffnetModelsDownloadJob.get().snapshot();
        // With poll=1 and state RUNNING or IDLE, the fragment is just re-rendered; any other state
        // also sends HX-Refresh. Without poll=1, no refresh header is ever sent.
        if ("1".equals(ctx.queryParam("poll"))
                && snapshot.state() != EffnetModelsDownloadJob.State.RUNNING
                && snapshot.state() != EffnetModelsDownloadJob.State.IDLE) {
            ctx.header("HX-Refresh", "true");
        }
        JteRenderer.render(templates, ctx, "settings/_effnet_models_progress.jte",
                Map.of("download", snapshot));
    }
}
