package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the dev-only "try-out" panel of the analyzer plugin config pages: a
 * small batch run of one internal engine over the library's most recently
 * imported tracks.
 *
 * <p>The panel is gated: the plugin must be known ({@link DevTryEngines}),
 * developer mode must be on and the engine must be available — otherwise
 * every route answers 404.
 */
public final class DevTryWebHandler {

    private static final Logger log = LoggerFactory.getLogger(DevTryWebHandler.class);

    private static final int MIN_TRACKS = 1;
    private static final int MAX_TRACKS = 20;
    private static final int DEFAULT_TRACKS = 5;

    private final TemplateEngine templates;
    private final Supplier<TrackLibrary> library;

    /**
     * What the "Try-out" partial needs to render the card body.
     *
     * @param pluginId the plugin id
     * @param min      the minimum batch size
     * @param max      the maximum batch size
     * @param defaultCount the default batch size
     * @param snapshot the current snapshot of the plugin's job
     */
    public record DevTryView(String pluginId, int min, int max, int defaultCount,
                             DevTryJob.Snapshot snapshot) {
    }

    public DevTryWebHandler(TemplateEngine templates, Supplier<TrackLibrary> library) {
        this.templates = templates;
        this.library = library;
    }

    /**
     * The view for a settings page's Try-out section, or {@code null} when the
     * panel does not apply (unknown plugin, developer mode off, or engine
     * unavailable) so templates can guard their include on a single nullable target.
     */
    static DevTryView view(DiggoSettings settings, String pluginId) {
        // A null view, not an exception, is how the page says the panel does not apply; the gate
        // runs before any job is looked up.
        if (gated(pluginId, settings).isEmpty()) {
            return null;
        }
        return new DevTryView(pluginId, MIN_TRACKS, MAX_TRACKS, DEFAULT_TRACKS,
                DevTryJob.get(pluginId).snapshot());
    }

    /** Starts a batch over the latest imports. */
    public void handleStart(Context ctx) {
        String id = ctx.pathParam("id");
        DiggoSettings settings = SettingsHolder.get();
        // Every route re-checks the gate on each request, so switching developer mode off closes
        // the panel even mid-batch.
        Optional<DevTryEngine> engine = gated(id, settings);
        if (engine.isEmpty()) {
            notFound(ctx);
            return;
        }
        // A missing or malformed form value falls back to the default count.
        int count = parseCount(ctx.formParam("count"));
        // The batch is chosen here, before tryStart, so the logged size is the selection even when
        // the start is rejected.
        List<Track> tracks = DevTryJob.latestImported(library.get().tracks(), count);
        // tryStart reports whether a new batch began; a false result is not an error and still
        // renders the current job.
        boolean started = DevTryJob.get(id).tryStart(
                Messages.t("settings.plugins." + id + ".dev.task_label"),
                tracks, engine.get().analyzer(settings));
        log.debug("Dev try-out {} requested on {} track(s), started {}", id, tracks.size(), started);
        // A rejected start simply renders the job's current state.
        render(ctx, id);
    }

    /**
     * The results card — polled ({@code ?since=N} renders only entries after
     * index {@code N}) or rendered whole when no valid {@code since} is given.
     */
    public void handleResults(Context ctx) {
        String id = ctx.pathParam("id");
        if (gated(id, SettingsHolder.get()).isEmpty()) {
            notFound(ctx);
            return;
        }
        DevTryJob.Snapshot snapshot = DevTryJob.get(id).snapshot();
        Integer since = parseSince(ctx.queryParam("since"));
        // No usable since (absent, blank, non-numeric or negative) renders the whole card instead
        // of a poll fragment.
        if (since == null) {
            render(ctx, id, snapshot);
            return;
        }
        // Clamp: an index past the end degrades to "nothing new", never an error.
        int next = Math.min(since, snapshot.entries().size());
        JteRenderer.render(templates, ctx, "settings/_dev_try_poll.jte", Map.of(
                "pluginId", id,
                "snapshot", snapshot,
                "since", next));
    }

    private static Integer parseSince(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            // A negative index is treated like a missing one so the caller renders the full card.
            return value < 0 ? null : value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Cancels the running batch and renders the job status. */
    public void handleCancel(Context ctx) {
        String id = ctx.pathParam("id");
        if (gated(id, SettingsHolder.get()).isEmpty()) {
            notFound(ctx);
            return;
        }
        // The snapshot is re-read after cancel so the status reflects the cancellation request.
        DevTryJob.get(id).cancel();
        JteRenderer.render(templates, ctx, "settings/_dev_try_status.jte", Map.of(
                "pluginId", id,
                "snapshot", DevTryJob.get(id).snapshot()));
    }

    private static Optional<DevTryEngine> gated(String pluginId, DiggoSettings settings) {
        Optional<DevTryEngine> engine = DevTryEngines.find(pluginId);
        // The engine must exist, developer mode must be on and the engine must report available;
        // failing any one yields empty.
        return engine.isEmpty() || !settings.getDisplay().isDeveloperMode()
                || !engine.get().available(settings) ? Optional.empty() : engine;
    }

    private static int parseCount(String raw) {
        try {
            // String.valueOf turns a null form value into the text "null", which fails parsing and
            // so lands on the default.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException ignored) {
            return DEFAULT_TRACKS;
        }
    }

    private static void notFound(Context ctx) {
        // Gated routes answer 404 so a disabled panel looks the same as an unknown plugin.
        ctx.status(404).result(Messages.t("error.not_found"));
    }

    private void render(Context ctx, String pluginId) {
        render(ctx, pluginId, DevTryJob.get(pluginId).snapshot());
    }

    private void render(Context ctx, String pluginId, DevTryJob.Snapshot snapshot) {
        JteRenderer.render(templates, ctx, "settings/_dev_try_results.jte", Map.of(
                "pluginId", pluginId,
                "snapshot", snapshot));
    }
}
