package fr.zalritia.diggo.lib.web;

import static fr.zalritia.diggo.lib.web.Messages.t;

import fr.zalritia.diggo.core.RenameAutoSync;
import fr.zalritia.diggo.core.RenameOfferDecisions;
import fr.zalritia.diggo.core.RenameOfferService;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.apply.MoveReport;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Web layer for the rename banner: the offer card (which doubles as the template dialog), the
 * banner count pill, the template example, and the apply / ignore / settings-save action.
 * <p>
 * The offer-detection policy lives in {@link RenameOfferService}; planning and applying go through
 * {@link RenameApplier}. Ordering keeps settings saved before any file is renamed.
 */
public final class RenameOfferWebHandler {

	/**
	 * Static so every handler instance logs under this class name.
	 */
	private static final Logger log = LoggerFactory.getLogger(RenameOfferWebHandler.class);

	/** Mapper for the JSON-bearing HX-Trigger events. */
	private static final JsonMapper JSON = JsonMapper.builder().build();

	private static final String ICON_HTML = "<i class=\"fa-solid fa-screwdriver-wrench\" aria-hidden=\"true\"></i>";

	/** URLs the offer card calls back. */
	static final String EXAMPLE_URL = "/cleanup/rename/example";
	static final String COUNT_URL = "/cleanup/rename/offer-count";

	private final Supplier<TrackLibrary> library;
	private final TemplateEngine templates;
	private final WebWriteSupport webWrites;
	private final RenameOfferService offers;
	private final RenameApplier applier;
	private final LicenseService licenseService;
	private final Supplier<TrackListCache> trackListCache;
	private final Supplier<TrackIndexSync> trackIndexSync;

	/**
	 * The write-support wrapper is built here from the coordinator, so this handler owns its own
	 * instance.
	 */
	public RenameOfferWebHandler(Supplier<TrackLibrary> library, TemplateEngine templates,
			WriteCoordinator writeCoordinator, RenameOfferService offers, RenameApplier applier,
			LicenseService licenseService, Supplier<TrackListCache> trackListCache,
			Supplier<TrackIndexSync> trackIndexSync) {
		this.library = library;
		this.templates = templates;
		this.webWrites = new WebWriteSupport(writeCoordinator);
		this.offers = offers;
		this.applier = applier;
		this.licenseService = licenseService;
		this.trackListCache = trackListCache;
		this.trackIndexSync = trackIndexSync;
	}

	/**
	 * Parses the three-state "remember" form value into a {@link RenameAuto} mode, defaulting to
	 * {@link RenameAuto#ASK} when blank. Unknown values are a caller error.
	 */
	static RenameAuto parseRemember(String raw) {
		if (raw == null || raw.isBlank()) {
			return RenameAuto.ASK;
		}
		// Matching ignores case and surrounding spaces: " Always " gives ALWAYS. The lower-cased
		// names also match what handleOffer sends as "remember", so the value round-trips.
		return switch (raw.strip().toLowerCase(Locale.ROOT)) {
			case "ask" -> RenameAuto.ASK;
			case "always" -> RenameAuto.ALWAYS;
			case "never" -> RenameAuto.NEVER;
			// handleDecide turns this into a 400 with the message as the body.
			default -> throw new IllegalArgumentException(Messages.t("rename.offer.error.remember"));
		};
	}

	/** Parses the template field, rejecting a blank or malformed template. */
	static NamingTemplate validateTemplate(String raw) {
		// A null field counts as empty, so a missing template is rejected as blank.
		String value = stripped(raw);
		if (value.isBlank()) {
			throw new IllegalArgumentException(Messages.t("rename.offer.error.template_blank"));
		}
		// A malformed template surfaces as IllegalArgumentException from here, which handleDecide
		// also answers with 400.
		return NamingTemplate.of(value);
	}

	/**
	 * Applies the rename settings the save/apply action may change: the template, the root-dir
	 * override (cleared when blank), and the auto-mode, delegated to
	 * {@link RenameAutoSync#applyModeChange}.
	 */
	static void applySettings(DiggoSettings s, String template, String rootDirOrNull, RenameAuto remember) {
		// The old mode is read before any change so applyModeChange can compare the old and new
		// modes.
		RenameAuto previous = s.getRename().autoMode();
		s.getRename().setTemplate(template);
		// A blank override is stored as null, which lets the effective music root apply. A
		// non-blank one is stored stripped.
		s.getRename().setRootDir(rootDirOrNull == null || rootDirOrNull.isBlank() ? null : rootDirOrNull.strip());
		RenameAutoSync.applyModeChange(s, previous, remember);
	}

	/** The pending-offer banner markup, with the "none" text at 0. */
	public static String countHtml(int count) {
		String text;
		// At zero only the "none" text is shown, without the icon or the cleanup label.
		if (count == 0) {
			text = t("rename.offer.count.none");
		} else {
			text = t(count == 1 ? "rename.offer.count.one" : "rename.offer.count.other", count)
					+ " " + ICON_HTML + " " + t("nav.cleanup") + ".";
		}
		// The raw count goes into data-rename-count whatever the text says.
		return "<span data-rename-count=\"" + count + "\">" + text + "</span>";
	}

	/**
	 * Offer card (lazy-loaded into the banner). Renders the change box (old → new) and the
	 * template/top-folder form, which is also the template dialog when the banner is clicked again.
	 */
	public void handleOffer(Context ctx) {
		// No offer for this track means 204 with no body, so nothing is inserted into the banner.
		Optional<RenameOfferService.RenameOffer> offer = offers.evaluate(ctx.pathParam("id"));
		if (offer.isEmpty()) {
			ctx.status(204);
			return;
		}
		RenameOfferService.RenameOffer o = offer.get();
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("oldName", fileName(o.currentPath()));
		params.put("newName", fileName(o.computedPath()));
		params.put("oldPath", o.currentPath().toString());
		params.put("newPath", o.computedPath().toString());
		params.put("template", o.template());
		params.put("rootDir", o.rootDir().toString());
		params.put("remember", SettingsHolder.get().getRename().autoMode().name().toLowerCase(Locale.ROOT));
		params.put("count", offers.pendingCount());
		params.put("countUrl", COUNT_URL);
		params.put("exampleUrl", EXAMPLE_URL);
		params.put("trackId", o.trackId());
		// no-store so every banner click reflects the current offer and settings.
		ctx.header("Cache-Control", "no-store");
		JteRenderer.render(templates, ctx, "rename/_offer.jte", params);
	}

	/**
	 * Live example for the template dialog. Previews against the latest-imported track that has
	 * all the metadata this template needs, showing the full renamed path (top folder + file), or
	 * the reason no example can be shown. The top folder defaults to the music root when blank.
	 */
	public void handleExample(Context ctx) {
		Map<String, Object> body = new LinkedHashMap<>();
		try {
			String template = ctx.queryParam("template");
			String rootDir = ctx.queryParam("rootDir");
			// A blank top folder previews against the music root, so the example always shows a
			// full path.
			if (rootDir == null || rootDir.isBlank()) {
				rootDir = EffectivePaths.of(SettingsHolder.get()).musicRoot().toString();
			}
			RenameTemplatePreview preview = RenameTemplatePreview.from(library.get().tracks(), template, rootDir);
			// A null preview means the library has no tracks. Template problems come back as
			// skipDetail instead.
			if (preview == null) {
				example(body, false, null, t("rename.offer.example.no_track"));
			} else if (preview.skipDetail() != null) {
				example(body, false, null, preview.skipDetail());
			} else {
				example(body, true, preview.examplePath(), null);
			}
		} catch (RuntimeException e) {
			log.debug("Rename offer example failed: {}", e.toString());
			example(body, false, null, t("error.generic"));
		}
		ctx.json(body);
	}

	/**
	 * All three keys are always written, with nulls where unused, so the client sees one shape.
	 */
	private static void example(Map<String, Object> body, boolean ok, String path, String error) {
		body.put("ok", ok);
		body.put("path", path);
		body.put("error", error);
	}

	/** Pending-offer count fragment for the banner ({@code GET /cleanup/rename/offer-count}). */
	public void handleCount(Context ctx) {
		ctx.contentType("text/html; charset=utf-8").result(countHtml(offers.pendingCount()));
	}

	/**
	 * Save / apply for track {@code {id}}: save settings, then on Ignore remember the decision and
	 * emit diggo:rename-offer-done; on Rename, apply the move and emit diggo:rename-done.
	 */
	public void handleDecide(Context ctx) {
		// Timing starts before validation, so the logged milliseconds include the settings save.
		long t0 = System.nanoTime();
		try {
			// The demo check comes before any parsing, so a demo never reaches the settings save.
			if (webWrites.refuseIfDemo(ctx)) {
				return;
			}
			String id = ctx.pathParam("id");
			String action = ctx.formParam("action");
			if (!"rename".equals(action) && !"ignore".equals(action)) {
				plain(ctx, 400, t("rename.offer.error.action"));
				return;
			}
			RenameAuto remember;
			try {
				remember = parseRemember(ctx.formParam("remember"));
			} catch (IllegalArgumentException e) {
				plain(ctx, 400, e.getMessage());
				return;
			}
			NamingTemplate template;
			try {
				template = validateTemplate(ctx.formParam("template"));
			} catch (IllegalArgumentException e) {
				plain(ctx, 400, e.getMessage());
				return;
			}
			// Every form field is validated and the track checked before settings are touched. A
			// bad request therefore saves nothing.
			Optional<Track> track = library.get().trackById(id);
			if (track.isEmpty()) {
				plain(ctx, 404, t("error.not_found"));
				return;
			}
			// The stripped text is what gets stored, the same text validateTemplate accepted.
			String templateString = stripped(ctx.formParam("template"));
			String rootDir = ctx.formParam("rootDir");
			DiggoSettings settings = SettingsHolder.get();
			applySettings(settings, templateString, rootDir, remember);
			// Settings are saved before any file moves. A save failure answers 500 and no rename
			// is tried.
			try {
				DiggoSettingsWriter.save(settings);
			} catch (IOException e) {
				plain(ctx, 500, t("rename.offer.error.save_settings"));
				return;
			}
			// The new template, root or mode can change which tracks have pending offers.
			offers.invalidatePendingCount();
			DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Rename offer settings saved: auto={}, template={} ({} ms)",
					remember.name().toLowerCase(Locale.ROOT), templateString, millisSince(t0));
			// Ignore stops after the settings save, and no file is touched.
			if ("ignore".equals(action)) {
				ignore(ctx, id, remember, t0);
				return;
			}
			// This mirrors applySettings: a blank root falls back to the music root, otherwise the
			// stripped form value is used.
			Path root = rootDir != null && !rootDir.isBlank() ? Path.of(rootDir.strip())
					: EffectivePaths.of(settings).musicRoot();
			renameSingle(ctx, id, track.get(), template, root, t0, "on save offer");
		} catch (RuntimeException e) {
			WebWriteExceptions.generic(ctx, log, e);
		}
	}

	private void ignore(Context ctx, String id, RenameAuto remember, long t0) {
		// A per-track decision is recorded only in ASK mode. With ALWAYS or NEVER nothing is
		// marked for this track.
		if (remember == RenameAuto.ASK) {
			RenameOfferDecisions.get().markDecided(id);
		}
		// 204 with an HX-Trigger event, so the client reacts through the event rather than a body.
		ctx.status(204);
		HxTrigger.add(ctx, event("diggo:rename-offer-done", Map.of("id", id, "action", "ignore")));
		DiggoLog.info(log, DiggoLog.Kind.RENAME, "Rename offer ignored for track {} (remember={}) ({} ms)",
				id, remember.name().toLowerCase(Locale.ROOT), millisSince(t0));
	}

	// ----------------------------------------------------- File tab (edit form)

	/**
	 * Rename preview for track <code>{id}</code> with this submit's unsaved tag edits
	 * ({@code set.<FIELD>}, {@code clear}) applied: the state, the current and target paths, and
	 * what is missing.
	 */
	public void handleState(Context ctx) {
		String id = ctx.pathParam("id");
		// The unsaved edits come only from this submit. Nothing is written to the track.
		RenameOfferService.RenamePreview preview = offers.previewWith(id, setParams(ctx), clearParams(ctx));
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("state", preview.state().name().toLowerCase(Locale.ROOT));
		// current and target may be absent, and are sent as JSON null.
		body.put("current", preview.current() == null ? null : preview.current().toString());
		body.put("target", preview.target() == null ? null : preview.target().toString());
		body.put("missing", preview.missing());
		log.debug("Rename state for {}: {}", id, body.get("state"));
		ctx.header("Cache-Control", "no-store");
		ctx.json(body);
	}

	/**
	 * Applies the rename planned from the track's saved tags, regardless of any earlier banner
	 * decision for that track.
	 */
	public void handleRename(Context ctx) {
		long t0 = System.nanoTime();
		try {
			if (webWrites.refuseIfDemo(ctx)) {
				return;
			}
			String id = ctx.pathParam("id");
			Optional<Track> track = library.get().trackById(id);
			if (track.isEmpty()) {
				plain(ctx, 404, t("error.not_found"));
				return;
			}
			// Ignoring past decisions lets an explicit rename go ahead after an earlier Ignore. No
			// offer at all is a 409.
			Optional<RenameOfferService.RenameOffer> offer = offers.evaluateIgnoringDecision(id);
			if (offer.isEmpty()) {
				plain(ctx, 409, t("rename.offer.error.cannot_rename"));
				return;
			}
			// Template and root come from the offer, which reflects saved settings, not form
			// input.
			renameSingle(ctx, id, track.get(), NamingTemplate.of(offer.get().template()),
					offer.get().rootDir(), t0, "from the file tab");
		} catch (RuntimeException e) {
			WebWriteExceptions.generic(ctx, log, e);
		}
	}

	/** The {@code set.<FIELD>} unsaved tag edits carried by a state submit, fields resolved by name. */
	static Map<MetadataField, String> setParams(Context ctx) {
		Map<MetadataField, String> set = new EnumMap<>(MetadataField.class);
		for (var entry : ctx.formParamMap().entrySet()) {
			String key = entry.getKey();
			// Only "set."-prefixed keys count, and any other form key is ignored.
			if (!key.startsWith("set.")) {
				continue;
			}
			MetadataField field = fieldOf(key.substring("set.".length()));
			// Unknown field names are skipped. Only the first value of a repeated key is used.
			if (field != null && !entry.getValue().isEmpty()) {
				set.put(field, entry.getValue().get(0));
			}
		}
		return set;
	}

	/** The {@code clear} fields a state submit marks for clearing. */
	static Set<MetadataField> clearParams(Context ctx) {
		Set<MetadataField> clear = EnumSet.noneOf(MetadataField.class);
		for (String name : ctx.formParams("clear")) {
			MetadataField field = fieldOf(name);
			if (field != null) {
				clear.add(field);
			}
		}
		return clear;
	}

	private static MetadataField fieldOf(String name) {
		try {
			// Lookup ignores case and spaces: "set.artist" resolves to ARTIST. Unknown names give
			// null.
			return MetadataField.valueOf(name.strip().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Plans and applies the rename for one track. Only a clean plan with exactly one move is
	 * applied; anything else, or a partial license sync plan, is refused with 409.
	 */
	private void renameSingle(Context ctx, String id, Track track, NamingTemplate template, Path root,
			long t0, String origin) {
		MovePlan plan = applier.planForTrack(track, template, root);
		// The refusal covers zero or several moves, an unclean plan, or a partial license sync for
		// this id. All of these return the same 409.
		if (plan.moves().size() != 1 || !plan.isClean() || licenseService.syncPlan(List.of(id)).partial()) {
			plain(ctx, 409, t("rename.offer.error.cannot_rename"));
			return;
		}
		// A null report ends here without writing anything further to the response.
		MoveReport report = applier.write(ctx, WriteResponse.PLAIN, log, plan, null);
		if (report == null) {
			return;
		}
		// The outcome is recorded before the success check, so failed attempts are recorded too.
		applier.recordOutcome(ctx, report);
		if (!report.isFullSuccess()) {
			plain(ctx, 500, t("rename.offer.error.failed"));
			return;
		}
		// Only after full success: refresh, reindex this one track, drop the list cache and
		// recount pending offers.
		applier.refresh(report);
		trackIndexSync.get().upsert(List.of(id));
		trackListCache.get().invalidate();
		offers.invalidatePendingCount();
		// The single move's target is the new path returned to the client.
		String newPath = plan.moves().get(0).target().toString();
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("ok", true);
		body.put("path", newPath);
		HxTrigger.add(ctx, event("diggo:rename-done", Map.of("id", id, "path", newPath)));
		ctx.json(body);
		DiggoLog.info(log, DiggoLog.Kind.RENAME, "Renamed track {} {}: {} ({} ms)", id, origin,
				fileName(plan.moves().get(0).target()), millisSince(t0));
	}

	/** Serialises an HX-Trigger event targeted at the body, or {@code null} when serialisation fails. */
	static String event(String name, Map<String, ?> detail) {
		// "target" goes first and the detail follows, so a detail key named "target" would
		// override it. For example, ("diggo:rename-done", {id:"42"}) gives
		// {"diggo:rename-done":{"target":"body","id":"42"}}.
		Map<String, Object> withTarget = new LinkedHashMap<>();
		withTarget.put("target", "body");
		withTarget.putAll(detail);
		try {
			return JSON.writeValueAsString(Map.of(name, withTarget));
		} catch (JacksonException e) {
			return null;
		}
	}

	/** Writes a plain-text error with the given status. */
	private static void plain(Context ctx, int status, String text) {
		ctx.status(status).contentType("text/plain; charset=utf-8").result(text);
	}

	private static String stripped(String raw) {
		return raw == null ? "" : raw.strip();
	}

	private static String fileName(Path path) {
		Path name = path.getFileName();
		// getFileName is null for a root such as "/", so the whole path is shown instead.
		return name == null ? path.toString() : name.toString();
	}

	private static long millisSince(long startNanos) {
		// Integer division truncates: 1_999_999 ns gives 1 ms.
		return (System.nanoTime() - startNanos) / 1_000_000;
	}
}
