/*
 * Serves the settings web pages. Each GET handler reads the shared settings object from
 * SettingsHolder and renders a jte template from a parameter map. Each POST handler validates the
 * form, changes that same object in place, writes it with DiggoSettingsWriter, and then either
 * redirects with 303 to a "?saved=1" GET or re-renders with status 400 or 500. Changes to the
 * library provider are tried first on a copy made by snapshotForLibraryOpen and opened through
 * libraryOpen; the live settings change only after that open succeeds, and a failed write reopens
 * the previous provider. Plugin and chat pages hand HTML rendering and form parsing to provider
 * panels, then apply the credential patches those panels return and fire the change callbacks.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.core.ArtistDismissalStore;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.GenreDismissalStore;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.RenameAutoSync;
import fr.zalritia.diggo.core.RenameOfferDecisions;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.lib.LibraryResolution;
import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.enrich.local.FilenamePatternMatcher;
import fr.zalritia.diggo.lib.enrich.source.EnrichCache;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsApplyResult;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;
import fr.zalritia.diggo.lib.library.LibrarySettingsApplyResult;
import fr.zalritia.diggo.lib.library.LibrarySettingsPanel;
import fr.zalritia.diggo.lib.library.LibrarySettingsPanels;
import fr.zalritia.diggo.lib.library.LibrarySettingsViewContext;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.BackupSettings;
import fr.zalritia.diggo.lib.settings.ChatSettings;
import fr.zalritia.diggo.lib.settings.CredentialMasker;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoCacheMaintenance;
import fr.zalritia.diggo.lib.settings.DiggoCacheMigrator;
import fr.zalritia.diggo.lib.settings.DiggoCachePaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.PurgeSettings;
import fr.zalritia.diggo.lib.settings.PurgeSettingsPolicies;
import fr.zalritia.diggo.lib.settings.ScoringSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.wiring.LlmProviders;
import fr.zalritia.diggo.wiring.ProviderCredentialBridge;
import fr.zalritia.diggo.wiring.SpotifyUserTokenPersistence;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /settings} — browse the configured roots and configure credentials + enricher sources.
 */
public final class SettingsWebHandler {

  /** The plugins the first-run wizard governs; others keep their default. */
  private static final Set<String> WIZARD_PLUGINS = Set.of("spotify", "deezer", "bandcamp");

  /**
   * One logger for the whole class; DiggoLog.info calls tag their lines with the SETTINGS kind.
   */
  private static final Logger log = LoggerFactory.getLogger(SettingsWebHandler.class);

  private final TemplateEngine templates;
  /**
   * Read again on each request, so a library swapped in by libraryOpen shows its own resolution on
   * the next render.
   */
  private final Supplier<LibraryResolution> libraryResolution;
  /**
   * The active catalog provider id, read live on every request. Comparing it with a submitted id
   * decides whether a save must also reopen the library.
   */
  private final Supplier<String> activeProviderId;
  /**
   * Tries to open a library for a provider id with the given settings and returns an error
   * message, or empty on success. Callers pass a preview copy before changing the live settings,
   * and the pre-open snapshot when rolling back.
   */
  private final BiFunction<String, DiggoSettings, Optional<String>> libraryOpen;
  /**
   * Null when built through the four-argument constructor; qualityScore then scores an empty
   * dashboard with zero tracks.
   */
  private final Supplier<CleanupWebHandler.LibrarySnapshot> librarySnapshot;
  /**
   * May be null; llmStates, the model list, the connection test and invalidateChatAvailability
   * each fall back to config-only behaviour when it is.
   */
  private final Supplier<ChatService> chatService;

  /** Fired when the Deezer ARL is added, replaced or removed, so the live downloader uses it. */
  Runnable onDeezerArlChanged = () -> {};

  /** Fired when the Bandcamp cookie is added, replaced or removed. */
  Runnable onBandcampCookieChanged = () -> {};

  /** Fired after the Diggo cache is cleared. */
  Runnable onDiggoCacheCleared = () -> {};

  /** Hook point so unit tests can force the local-loopback gate value. */
  static Predicate<io.javalin.http.Context> loopbackChecker = SettingsWebHandler::isLoopbackRequest;

  /**
   * May be null; libraryIndexParams then passes a null schemaReport to the template.
   */
  private final Supplier<SchemaDriftReport> schemaReport;

  /**
   * The shorter constructors chain to the seven-argument one and pass null for each supplier they
   * leave out.
   */
  public SettingsWebHandler(
      TemplateEngine templates,
      Supplier<LibraryResolution> libraryResolution,
      Supplier<String> activeProviderId,
      BiFunction<String, DiggoSettings, Optional<String>> libraryOpen) {
    this(templates, libraryResolution, activeProviderId, libraryOpen, null, null);
  }

  public SettingsWebHandler(
      TemplateEngine templates,
      Supplier<LibraryResolution> libraryResolution,
      Supplier<String> activeProviderId,
      BiFunction<String, DiggoSettings, Optional<String>> libraryOpen,
      Supplier<CleanupWebHandler.LibrarySnapshot> librarySnapshot) {
    this(templates, libraryResolution, activeProviderId, libraryOpen, librarySnapshot, null);
  }

  public SettingsWebHandler(
      TemplateEngine templates,
      Supplier<LibraryResolution> libraryResolution,
      Supplier<String> activeProviderId,
      BiFunction<String, DiggoSettings, Optional<String>> libraryOpen,
      Supplier<CleanupWebHandler.LibrarySnapshot> librarySnapshot,
      Supplier<ChatService> chatService) {
    this(templates, libraryResolution, activeProviderId, libraryOpen, librarySnapshot, chatService, null);
  }

  public SettingsWebHandler(
      TemplateEngine templates,
      Supplier<LibraryResolution> libraryResolution,
      Supplier<String> activeProviderId,
      BiFunction<String, DiggoSettings, Optional<String>> libraryOpen,
      Supplier<CleanupWebHandler.LibrarySnapshot> librarySnapshot,
      Supplier<ChatService> chatService,
      Supplier<SchemaDriftReport> schemaReport) {
    this.schemaReport = schemaReport;
    this.templates = templates;
    this.libraryResolution = libraryResolution;
    this.activeProviderId = activeProviderId;
    this.libraryOpen = libraryOpen;
    this.librarySnapshot = librarySnapshot;
    this.chatService = chatService;
  }

  /** {@code GET /settings} — the settings hub. */
  public void handleSettingsGet(Context ctx) {
    // The object from SettingsHolder is the shared live instance, so POST handlers mutate it
    // directly and later GETs see the change.
    DiggoSettings settings = SettingsHolder.get();
    // A POST that succeeds redirects here with saved=1, and only the exact value "1" turns the
    // flash on.
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(templates, ctx, "settings/hub.jte", hubViewParams(settings, saved, ""));
  }

  /** {@code GET /settings/advanced} — display, backup, rename, cache and scoring settings. */
  public void handleAdvancedGet(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // The cache-clear and backup-clean handlers redirect here with their counts in the query. For
    // example, "?diggoCacheCleared=12" renders 12, while "abc" or an absent parameter renders 0.
    String diggoCacheClearedRaw = ctx.queryParam("diggoCacheCleared");
    int diggoCacheCleared = 0;
    if (diggoCacheClearedRaw != null) {
      try {
        diggoCacheCleared = Integer.parseInt(diggoCacheClearedRaw);
      } catch (NumberFormatException ignored) {
        // leave 0 — flash only appears when cleared param is a valid count.
      }
    }
    String backupsCleanedRaw = ctx.queryParam("backupsCleaned");
    int backupsCleaned = 0;
    if (backupsCleanedRaw != null) {
      try {
        backupsCleaned = Integer.parseInt(backupsCleanedRaw);
      } catch (NumberFormatException ignored) {
        // leave 0
      }
    }
    // advancedSettingsViewParams seeds both counters with 0; these puts replace them with the
    // parsed query values.
    Map<String, Object> params = advancedSettingsViewParams(settings, saved, "");
    params.put("diggoCacheCleared", diggoCacheCleared);
    params.put("backupsCleaned", backupsCleaned);
    JteRenderer.render(templates, ctx, "settings/index.jte", params);
  }

  /**
   * Starts from the mutable map that credentialViewParams returns, so the masked ARL entry sits
   * beside the hub fields.
   */
  private Map<String, Object> hubViewParams(DiggoSettings settings, boolean saved, String error) {
    // The resolution is read once per render, so the demo flag and the non-filesystem path shown
    // below come from the same snapshot.
    LibraryResolution resolution = libraryResolution.get();
    Map<String, Object> params = credentialViewParams(settings);
    params.put("settings", settings);
    params.put("saved", saved);
    // A null error becomes "", so templates can test for an empty string only.
    params.put("error", error != null ? error : "");
    String providerId = activeProviderId.get();
    // Like WebServer.isDemoLibrary: a folder library is never the demo, whatever the Rekordbox
    // resolution fell back to.
    params.put("demoLibrary", resolution.demo() && !"filesystem".equals(providerId));
    params.put("activeProviderId", providerId);
    params.put("activeProviderLabel", providerLabel(providerId));
    // The music root is resolved through EffectivePaths even when the active provider is not
    // "filesystem".
    String rootDir = musicRootForDisplay(settings);
    params.put("musicRoot", rootDir);
    params.put(
        "libraryPaths",
        librarySummaryPaths(providerId, resolution, settings, rootDir));
    // Plugin visibility takes the LLM states, so with a live ChatService this render also asks it
    // for current availability.
    params.put("plugins", PluginViews.visible(settings, llmStates(settings)));
    // Recomputes the Diggoscore on every hub render from the library snapshot supplier.
    params.put("quality", qualityScore(settings));
    return params;
  }

  /**
   * Root paths shown on the settings hub card for the active catalog provider.
   *
   * <p>Filesystem lists every configured root (primary + extras). Other providers show their
   * primary library path only.
   */
  static List<String> librarySummaryPaths(
      final String providerId,
      final LibraryResolution resolution,
      final DiggoSettings settings,
      final String musicRoot) {
    // Example for "filesystem": musicRoot "/music" and extras ["/music", " ", "/dj"] give
    // ["/music", "/dj"]. Blank and duplicate entries are skipped, and the duplicate check compares
    // strings exactly with no path normalisation.
    if ("filesystem".equals(providerId)) {
      final List<String> paths = new ArrayList<>();
      if (musicRoot != null && !musicRoot.isBlank()) {
        paths.add(musicRoot);
      }
      // getExtraRoots may return null, which counts as no extra roots.
      final List<String> extras = settings.getLibrary().getFilesystem().getExtraRoots();
      if (extras != null) {
        for (final String extra : extras) {
          if (extra != null && !extra.isBlank() && !paths.contains(extra)) {
            paths.add(extra);
          }
        }
      }
      // Returns an unmodifiable copy, so callers cannot change the list that was built here.
      return List.copyOf(paths);
    }
    // Every other provider shows one path, the resolution's path as a string.
    return List.of(resolution.path().toString());
  }

  private LibraryQualityScore qualityScore(DiggoSettings settings) {
    DiggoscoreInclusion inclusion = DiggoscoreInclusion.from(settings.getDiggoscore());
    // Without a snapshot supplier, the score is computed from an empty CleaningDashboard and 0
    // total tracks.
    if (librarySnapshot == null) {
      return LibraryQualityScore.of(new CleaningDashboard(java.util.List.of()), 0, inclusion);
    }
    // The supplier is called on every score, so the dashboard and track count come from one
    // snapshot.
    CleanupWebHandler.LibrarySnapshot snapshot = librarySnapshot.get();
    return LibraryQualityScore.of(
        snapshot.dashboard(), snapshot.stats().totalTracks(), inclusion);
  }

  /** Apply the Diggoscore card checkboxes to the settings object. */
  static void applyDiggoscoreForm(
      fr.zalritia.diggo.lib.settings.DiggoscoreSettings diggoscore,
      Predicate<String> present) {
    // Every flag is reassigned. A checkbox missing from the form reads false, so unticking a box
    // turns that component off. The predicate keeps this method independent of Context.
    diggoscore.setMissingFiles(present.test("diggoscore.missingFiles"));
    diggoscore.setTitle(present.test("diggoscore.title"));
    diggoscore.setArtist(present.test("diggoscore.artist"));
    diggoscore.setDuplicates(present.test("diggoscore.duplicates"));
    diggoscore.setGenre(present.test("diggoscore.genre"));
    diggoscore.setBpm(present.test("diggoscore.bpm"));
    diggoscore.setKey(present.test("diggoscore.key"));
    diggoscore.setYear(present.test("diggoscore.year"));
    diggoscore.setRating(present.test("diggoscore.rating"));
    diggoscore.setArtwork(present.test("diggoscore.artwork"));
    diggoscore.setGenreConsistency(present.test("diggoscore.genreConsistency"));
    diggoscore.setArtistConsistency(present.test("diggoscore.artistConsistency"));
    diggoscore.setRelocation(present.test("diggoscore.relocation"));
    diggoscore.setFilesystemClutter(present.test("diggoscore.filesystemClutter"));
    diggoscore.setDbHygiene(present.test("diggoscore.dbHygiene"));
    diggoscore.setAudioQuality(present.test("diggoscore.audioQuality"));
  }

  /** {@code GET /settings/purge} — opt-in orphan cleanup settings + saved-decision clearing. */
  public void handlePurgeGet(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    Map<String, Object> params = purgeViewParams(settings, saved, "");
    // clearedFlash returns blank for an absent, malformed or zero count, so the flash shows only
    // after a real clear.
    params.put("decisionsFlash", clearedFlash(ctx.queryParam("decisionsCleared")));
    JteRenderer.render(templates, ctx, "settings/purge.jte", params);
  }

  /**
   * {@code POST /settings/purge/decisions/{store}/clear} — forget one store's saved decisions.
   * Unknown store keys answer 404; the response is an htmx partial or a redirect carrying the
   * cleared count.
   */
  public void handlePurgeDecisionClear(Context ctx) {
    // Start time for the elapsed duration written to the log line below.
    long started = System.nanoTime();
    // Turns the {store} path segment into a UserDecision; an unrecognised key gives empty and a
    // 404.
    java.util.Optional<fr.zalritia.diggo.core.UserDecision> decision =
        fr.zalritia.diggo.core.UserDecision.fromUrlKey(ctx.pathParam("store"));
    if (decision.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    fr.zalritia.diggo.core.UserDecision target = decision.get();
    // The count is read before clear(), so both the log line and the flash report how many entries
    // were removed.
    int removed = target.count();
    target.clear();
    DiggoLog.info(
        log,
        DiggoLog.Kind.SETTINGS,
        "Cleared {} saved entr{} from the {} decisions in {}",
        removed,
        removed == 1 ? "y" : "ies",
        target.urlKey(),
        DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000));
    // An htmx request gets the purge page rendered in place with the flash. A plain form post is
    // redirected with the count in the query, so the GET can rebuild the same flash.
    if (isHtmx(ctx)) {
      Map<String, Object> params = purgeViewParams(SettingsHolder.get(), false, "");
      params.put("decisionsFlash",
          Messages.t("settings.purge.decisions.cleared", removed));
      JteRenderer.render(templates, ctx, "settings/purge.jte", params);
      return;
    }
    ctx.status(303).header("Location", "/settings/purge?decisionsCleared=" + removed);
  }

  /** The flash line after a clear, or blank when no decisions were cleared on this render. */
  private static String clearedFlash(String removed) {
    // Only all-digit strings other than "0" pass. For example, "3" gives the cleared message with
    // 3, while "", "-1", "0" and "x" all give "".
    if (removed == null || !removed.matches("\\d+") || "0".equals(removed)) {
      return "";
    }
    return Messages.t("settings.purge.decisions.cleared", Integer.parseInt(removed));
  }

  /**
   * The rows of the "Saved decisions" block — one per dismissal store, clear link + row-specific
   * confirmation question — built from {@link fr.zalritia.diggo.core.UserDecision} so a new store
   * joins the block by extending the enum and its labels only.
   */
  static List<PurgeDecisionRow> purgeDecisionRows() {
    // One row per UserDecision constant, in declaration order. The label key is the constant name
    // lowercased with Locale.ROOT, so FOO_BAR would read "settings.purge.decisions.foo_bar". The
    // current count feeds both the row and its confirmation text.
    return java.util.Arrays.stream(fr.zalritia.diggo.core.UserDecision.values())
        .map(
            decision ->
                new PurgeDecisionRow(
                    Messages.t(
                        "settings.purge.decisions."
                            + decision.name().toLowerCase(java.util.Locale.ROOT)),
                    decision.count(),
                    "/settings/purge/decisions/" + decision.urlKey() + "/clear",
                    Messages.t("settings.purge.decisions.confirm", decision.count())))
        .toList();
  }

  /** {@code POST /settings/purge} — persist the five orphan opt-in booleans. */
  public void handlePurgePost(Context ctx) {
    // The form values are applied to the live settings before the write, so after a failed write
    // they remain in memory while the page shows the error with status 500.
    DiggoSettings settings = SettingsHolder.get();
    applyPurgeForm(settings.getPurge(), ctx);
    try {
      DiggoSettingsWriter.save(settings);
      // The purge policies are installed only after a successful write, so the running policy
      // matches what the file holds.
      PurgeSettingsPolicies.install(settings.getPurge());
    } catch (IOException e) {
      log.warn("Could not save purge settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/purge.jte",
          purgeViewParams(settings, false, Messages.t("error.save_settings", e.getMessage())));
      return;
    }
    if (isHtmx(ctx)) {
      JteRenderer.render(templates, ctx, "settings/purge.jte", purgeViewParams(settings, true, ""));
      return;
    }
    ctx.status(303).header("Location", "/settings/purge?saved=1");
  }

  /** Apply the radio-group form values to the purge settings. */
  static void applyPurgeForm(PurgeSettings purge, Context ctx) {
    // Each of the five booleans goes through radioYes, so an absent radio leaves that option on.
    purge.setOrphanArtists(radioYes(ctx, "purge.orphanArtists"));
    purge.setOrphanGenres(radioYes(ctx, "purge.orphanGenres"));
    purge.setOrphanAlbums(radioYes(ctx, "purge.orphanAlbums"));
    purge.setOrphanLabels(radioYes(ctx, "purge.orphanLabels"));
    purge.setEmptyPlaylists(radioYes(ctx, "purge.emptyPlaylists"));
  }

  /** A radio param is {@code "true"}/{@code "false"}; any {@code "false"} value reads as off. */
  private static boolean radioYes(Context ctx, String name) {
    // Examples: "false" and " FALSE " read off; "true", "no" and "" read on, because only the word
    // false, ignoring case and surrounding blanks, turns the option off.
    String v = ctx.formParam(name);
    if (v == null) {
      // A missing param reads as on.
      return true;
    }
    return !"false".equalsIgnoreCase(v.strip());
  }

  /**
   * Seeds decisionsFlash with "", and callers overwrite it when a clear has just happened.
   */
  private static Map<String, Object> purgeViewParams(
      DiggoSettings settings, boolean saved, String error) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    // The rows are rebuilt on every render, so counts reflect a clear made earlier in the same
    // request.
    params.put("decisionRows", purgeDecisionRows());
    params.put("decisionsFlash", "");
    return params;
  }

  /** {@code POST /settings/diggoscore} — persist which score components count towards the total. */
  public void handleDiggoscorePost(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    // A ticked checkbox posts a value and an unticked one posts nothing, so presence of the
    // parameter is the only signal read.
    applyDiggoscoreForm(settings.getDiggoscore(), name -> ctx.formParam(name) != null);
    // Runs after the form is applied and before the write, so whatever it changes is persisted in
    // the same save.
    RenameAutoSync.applyDiggoscoreEdit(settings);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save diggoscore settings: {}", e.toString());
      ctx.status(500);
      // An htmx failure re-renders only the card partial with status 500; a plain post re-renders
      // the whole hub with the error text.
      if (isHtmx(ctx)) {
        JteRenderer.render(
            templates, ctx, "settings/_diggoscore_card.jte", diggoscoreCardParams(settings));
      } else {
        JteRenderer.render(
            templates, ctx, "settings/hub.jte",
            hubViewParams(settings, false, Messages.t("error.save_settings", e.getMessage())));
      }
      return;
    }
    if (isHtmx(ctx)) {
      // The HX-Trigger response header makes htmx fire the diggoHeaderDiggoscoreRefresh event on
      // the client, so other parts of the page can reload the score.
      ctx.header("HX-Trigger", "{\"diggoHeaderDiggoscoreRefresh\":true}");
      JteRenderer.render(
          templates, ctx, "settings/_diggoscore_card.jte", diggoscoreCardParams(settings));
      return;
    }
    ctx.status(303).header("Location", "/settings?saved=1");
  }

  /**
   * The card partial needs only the settings and a freshly computed quality score.
   */
  private Map<String, Object> diggoscoreCardParams(DiggoSettings settings) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("quality", qualityScore(settings));
    return params;
  }

  /**
   * Any non-blank HX-Request value counts here, whereas wantsJson accepts only the exact value
   * "true".
   */
  private static boolean isHtmx(Context ctx) {
    String hx = ctx.header("HX-Request");
    return hx != null && !hx.isBlank();
  }

  /**
   * Base parameters for the advanced page. The counters and stats labels start blank so the
   * template always finds the keys, and advancedSettingsViewParams fills the stats in.
   */
  private static Map<String, Object> settingsViewParams(
      DiggoSettings settings, boolean saved, String error) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    params.put("diggoCacheCleared", 0);
    params.put("backupsCleaned", 0);
    params.put("backupStatsLabel", "");
    params.put("diggoCacheStatsLabel", "");
    params.put("diggoCacheResolved", "");
    params.put("scoringSettings", settings.getScoring());
    // The defaults are reloaded on every render; they feed both the defaults object and the JSON
    // the page uses.
    DiggoSettings defaults = DiggoSettingsLoader.loadDefaults();
    params.put("defaults", defaults);
    params.put("defaultsJson", buildDefaultsJson(defaults));
    return params;
  }

  /** Advanced-settings template params, with the backup and cache stats. */
  static Map<String, Object> advancedSettingsViewParams(
      DiggoSettings settings, boolean saved, String error) {
    // Adds disk stats on top of the base map, so each render of the advanced page scans the backup
    // directory and the Diggo cache.
    Map<String, Object> params = settingsViewParams(settings, saved, error);
    // Stats are taken from the configured backup path, or its default when none is set.
    fr.zalritia.diggo.lib.internal.safety.BackupManager.BackupStats backupStats =
        fr.zalritia.diggo.lib.internal.safety.BackupManager.stats(
            settings.getBackup().pathOrDefault());
    params.put("backupStatsLabel", formatBackupStats(backupStats));
    putDiggoCacheMaintenanceLabels(params, settings);
    return params;
  }

  private static void putDiggoCacheMaintenanceLabels(
      Map<String, Object> params, DiggoSettings settings) {
    // The enrich cache counts toward the Diggo cache stats only when no custom enrich cache
    // directory is configured.
    boolean defaultEnrichCache = usesDefaultEnrichCacheDir(settings);
    DiggoCachePaths diggoCache = DiggoCachePaths.os();
    DiggoCacheMaintenance.Stats diggoCacheStats =
        DiggoCacheMaintenance.stats(diggoCache, defaultEnrichCache);
    params.put("diggoCacheStatsLabel", formatDiggoCacheStats(diggoCacheStats));
    // Shows the cache root as an absolute, normalised path; for example, a relative
    // "cache/../diggo" is shown resolved against the working directory.
    params.put(
        "diggoCacheResolved",
        diggoCache.root().toAbsolutePath().normalize().toString());
  }

  /**
   * Only the masked form of the Deezer ARL is put into the view; the stored value itself is not
   * added to the parameters.
   */
  private static Map<String, Object> credentialViewParams(DiggoSettings settings) {
    CredentialsSettings creds = settings.getCredentials();
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("maskedDeezerCookieArl", CredentialMasker.masked(creds.getDeezerCookieArl()));
    return params;
  }

  /**
   * Form names parsed by handleAdvancedPost. A name in this list is applied only if a matching
   * applyScore call exists below, and the same names are the keys in buildDefaultsJson.
   */
  private static final java.util.List<String> SCORING_FIELDS =
      java.util.List.of(
          "scoring.titleExact",
          "scoring.titleFuzzy",
          "scoring.artistExact",
          "scoring.artistFuzzy",
          "scoring.genreBoost",
          "scoring.bpmBoost",
          "scoring.keyBoost",
          "scoring.yearBoost",
          "scoring.durationBoost",
          "scoring.sigmaSec",
          "scoring.minScore");

  /** {@code POST /settings/advanced} — persist the advanced settings. */
  public void handleAdvancedPost(Context ctx) {
    // All three inputs are parsed and checked before anything is changed, so a 400 leaves the live
    // settings untouched.
    DiggoSettings current = SettingsHolder.get();

    String retentionRaw = ctx.formParam("backup.retentionDays");
    // An absent or blank field keeps the default of 5. A negative number is turned into a
    // NumberFormatException so one catch covers both bad and negative input; 0 is accepted.
    int retentionDays = 5;
    if (retentionRaw != null && !retentionRaw.isBlank()) {
      try {
        retentionDays = Integer.parseInt(retentionRaw.strip());
        if (retentionDays < 0) {
          throw new NumberFormatException("negative");
        }
      } catch (NumberFormatException e) {
        renderAdvancedError(ctx, current, Messages.t("error.retention_days"));
        return;
      }
    }

    String pageSizeRaw = ctx.formParam("display.pageSize");
    int pageSize;
    try {
      // An absent field falls back to 20, but a present blank field fails to parse and is
      // rejected. Values outside 1 to 100, such as "0" or "101", are turned into the same
      // exception and give a 400.
      pageSize = Integer.parseInt(pageSizeRaw != null ? pageSizeRaw.strip() : "20");
      if (pageSize < 1 || pageSize > 100) {
        throw new NumberFormatException("out of range");
      }
    } catch (NumberFormatException e) {
      renderAdvancedError(ctx, current, Messages.t("error.page_size"));
      return;
    }

    // A blank score field is skipped, so the stored weight stays as it was; any value that does
    // not parse rejects the whole post.
    Map<String, Double> scores = new java.util.LinkedHashMap<>();
    for (String key : SCORING_FIELDS) {
      String raw = ctx.formParam(key);
      if (raw == null || raw.isBlank()) {
        continue;
      }
      try {
        scores.put(key, Double.parseDouble(raw.strip()));
      } catch (NumberFormatException e) {
        renderAdvancedError(ctx, current, Messages.t("error.scoring_number"));
        return;
      }
    }

    // The old rename mode is captured before anything changes, so applyModeChange and the log line
    // below can compare old and new.
    fr.zalritia.diggo.lib.settings.RenameAuto previousAuto = current.getRename().autoMode();
    fr.zalritia.diggo.lib.settings.RenameAuto renameAuto =
        fr.zalritia.diggo.lib.settings.RenameAuto.parse(ctx.formParam("renameAuto"));
    // A blank template is stored as null; a non-blank one is stripped first.
    current.getRename().setTemplate(blankToNull(ctx.formParam("rename.template")));
    RenameAutoSync.applyModeChange(current, previousAuto, renameAuto);
    current.getDuplicates().setMatchTemplate(blankToNull(ctx.formParam("duplicates.matchTemplate")));
    current.getDuplicates().setShowTemplate(blankToNull(ctx.formParam("duplicates.showTemplate")));
    current.getBackup().setRetentionDays(retentionDays);
    // A blank exchange directory or enrich cache directory is stored as null;
    // usesDefaultEnrichCacheDir treats null as the default location.
    current.getExchange().setDir(blankToNull(ctx.formParam("exchange.dir")));
    current.getEnrich().setCacheDir(blankToNull(ctx.formParam("enrich.cacheDir")));
    current.getDisplay().setPageSize(pageSize);
    // Developer mode turns on only for the exact value "true"; an unticked box posts nothing and
    // turns it off.
    current.getDisplay().setDeveloperMode("true".equals(ctx.formParam("display.developerMode")));

    // Only scores that parsed are applied, through applyScore; each setter is skipped when its key
    // was blank.
    ScoringSettings scoring = current.getScoring();
    applyScore(scores, "scoring.titleExact", scoring::setTitleExact);
    applyScore(scores, "scoring.titleFuzzy", scoring::setTitleFuzzy);
    applyScore(scores, "scoring.artistExact", scoring::setArtistExact);
    applyScore(scores, "scoring.artistFuzzy", scoring::setArtistFuzzy);
    applyScore(scores, "scoring.genreBoost", scoring::setGenreBoost);
    applyScore(scores, "scoring.bpmBoost", scoring::setBpmBoost);
    applyScore(scores, "scoring.keyBoost", scoring::setKeyBoost);
    applyScore(scores, "scoring.yearBoost", scoring::setYearBoost);
    applyScore(scores, "scoring.durationBoost", scoring::setDurationBoost);
    applyScore(scores, "scoring.sigmaSec", scoring::setSigmaSec);
    applyScore(scores, "scoring.minScore", scoring::setMinScore);

    try {
      DiggoSettingsWriter.save(current);
    } catch (IOException e) {
      // On a failed write the applied values stay in memory and the page re-renders with status
      // 500 and the save error.
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/index.jte",
          advancedSettingsViewParams(current, false, Messages.t("error.save_settings", e.getMessage())));
      return;
    }
    // The mode change is logged only after the write succeeds and only when the parsed mode
    // differs from the previous one.
    if (previousAuto != renameAuto) {
      DiggoLog.info(
          log,
          DiggoLog.Kind.SETTINGS,
          "Rename mode changed from {} to {}",
          previousAuto.yamlValue(),
          renameAuto.yamlValue());
    }
    // Re-initialises the cache-backed stores from the saved settings, so dismissal and mapping
    // files are reopened from the paths derived from the new settings.
    reinitDiggoCacheStores(SettingsHolder.get());
    ctx.status(303).header("Location", "/settings/advanced?saved=1");
  }

  /**
   * Status 400 with the current settings, which validation has not yet changed when this is
   * called.
   */
  private void renderAdvancedError(Context ctx, DiggoSettings current, String message) {
    ctx.status(400);
    JteRenderer.render(
        templates, ctx, "settings/index.jte", advancedSettingsViewParams(current, false, message));
  }

  /**
   * A missing key leaves the setter uncalled; the map holds only keys whose field parsed.
   */
  private static void applyScore(Map<String, Double> scores, String key, DoubleConsumer setter) {
    Double value = scores.get(key);
    if (value != null) {
      setter.accept(value);
    }
  }

  /** {@code GET /settings/library} — library source chooser + panel hub. */
  public void handleLibraryIndexGet(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // The library page shows the active provider, whether each provider looks configured, and the
    // schema report when one is wired.
    JteRenderer.render(templates, ctx, "settings/library.jte", libraryIndexParams(settings, saved, ""));
  }

  /** {@code POST /settings/library/choose} — set the active catalog provider. */
  public void handleLibraryChoosePost(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    // A blank or absent provider is rejected with 400 before any lookup.
    String provider = blankToNull(ctx.formParam("provider"));
    if (provider == null) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/library.jte",
          libraryIndexParams(settings, false, Messages.t("settings.library.error.choose_provider")));
      return;
    }
    // A provider id with no settings panel is refused with 400, not 404, and the library page is
    // re-rendered.
    if (LibrarySettingsPanels.find(provider).isEmpty()) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/library.jte",
          libraryIndexParams(settings, false, Messages.t("error.not_found")));
      return;
    }
    // Choosing the provider that is already active needs no reopen. The configured list is only
    // normalised to this single provider, and if it already is exactly that, the handler simply
    // redirects.
    if (provider.equals(activeProviderId.get())) {
      List<String> configured = settings.getLibrary().getProviders();
      if (configured != null
          && configured.size() == 1
          && provider.equals(configured.getFirst())) {
        ctx.status(303).header("Location", "/settings/library?saved=1");
        return;
      }
      // A copy of the old list, or null, is kept so that a failed write can put it back in memory.
      List<String> previous = configured == null ? null : new ArrayList<>(configured);
      settings.getLibrary().setProviders(List.of(provider));
      Optional<IOException> saveError = saveSettingsOnly(settings);
      if (saveError.isPresent()) {
        settings.getLibrary().setProviders(previous);
        ctx.status(500);
        JteRenderer.render(
            templates, ctx, "settings/library.jte",
            libraryIndexParams(settings, false, Messages.t("error.save_settings", saveError.get().getMessage())));
        return;
      }
      // Called only in this already-active branch and only after the provider list has been saved.
      WebLayoutInfo.bindFilesystemBootFallback(false);
      ctx.status(303).header("Location", "/settings/library?saved=1");
      return;
    }
    // Two separate copies are made: beforeOpen stays untouched for rollback, and preview takes the
    // new provider for the trial open.
    DiggoSettings beforeOpen = snapshotForLibraryOpen(settings);
    // Captured before libraryOpen runs, because a successful open may change what activeProviderId
    // returns.
    String providerBeforeOpen = activeProviderId.get();
    DiggoSettings preview = snapshotForLibraryOpen(settings);
    preview.getLibrary().setProviders(List.of(provider));
    // The library is opened with the preview first. The live settings are changed only after it
    // reports no error, so a failed open leaves them as they were.
    Optional<String> openError = libraryOpen.apply(provider, preview);
    if (openError.isPresent()) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/library.jte",
          libraryIndexParams(settings, false, translateLibraryOpenError(openError.get())));
      return;
    }
    settings.getLibrary().setProviders(List.of(provider));
    // Saves with rollback: if the write fails, the previous provider is reopened from beforeOpen
    // and the live library fields are restored.
    Optional<IOException> saveError = saveWithLibraryRollback(beforeOpen, providerBeforeOpen, settings);
    if (saveError.isPresent()) {
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/library.jte",
          libraryIndexParams(settings, false, Messages.t("error.save_settings", saveError.get().getMessage())));
      return;
    }
    ctx.status(303).header("Location", "/settings/library?saved=1");
  }

  /** {@code GET /settings/library/{providerId}} — panel sub-page. */
  public void handleLibraryProviderGet(Context ctx) {
    // An unknown provider id answers 404 with an empty body.
    String providerId = ctx.pathParam("providerId");
    Optional<LibrarySettingsPanel> panel = LibrarySettingsPanels.find(providerId);
    if (panel.isEmpty()) {
      ctx.status(404);
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(
        templates, ctx, "settings/library_provider.jte",
        libraryProviderParams(settings, providerId, panel.get(), saved, ""));
  }

  /** {@code POST /settings/library/{providerId}} — save configuration and hot-swap if active. */
  public void handleLibraryProviderPost(Context ctx) {
    String providerId = ctx.pathParam("providerId");
    Optional<LibrarySettingsPanel> panelOpt = LibrarySettingsPanels.find(providerId);
    if (panelOpt.isEmpty()) {
      ctx.status(404);
      return;
    }
    LibrarySettingsPanel panel = panelOpt.get();
    DiggoSettings settings = SettingsHolder.get();
    // The rollback snapshot and previous provider are taken before the panel applies anything.
    DiggoSettings beforeOpen = snapshotForLibraryOpen(settings);
    String providerBeforeOpen = activeProviderId.get();
    LibrarySettingsViewContext viewCtx = buildViewContext(settings, providerId);
    Map<String, String> form = formParams(ctx);
    // The panel parses and validates the form and returns a patch; the handler changes no settings
    // until the result reports success.
    LibrarySettingsApplyResult result = panel.apply(form, viewCtx);
    if (!result.success()) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/library_provider.jte",
          libraryProviderParams(settings, providerId, panel, false, result.errorMessage().orElse("")));
      return;
    }
    DiggoSettings preview = snapshotForLibraryOpen(settings);
    // The patch goes to a preview copy first, so panelOpenWouldChange can compare it with the live
    // settings.
    applyPanelPatch(preview, result);
    boolean active = providerId.equals(activeProviderId.get());
    // A reopen happens only for the active provider and only when its library path or extra roots
    // actually change; saving an inactive provider's panel just writes the file.
    boolean needsOpen = active && panelOpenWouldChange(settings, preview, providerId);
    if (needsOpen) {
      Optional<String> openError = libraryOpen.apply(providerId, preview);
      if (openError.isPresent()) {
        ctx.status(400);
        JteRenderer.render(
            templates, ctx, "settings/library_provider.jte",
            libraryProviderParams(settings, providerId, panel, false, translateLibraryOpenError(openError.get())));
        return;
      }
    }
    // Only after any needed open succeeded is the same patch applied to the live settings.
    applyPanelPatch(settings, result);
    if (active && "rekordbox".equals(providerId)) {
      // For the active "rekordbox" provider, a non-blank library path is also copied into the
      // database path setting.
      syncLegacyDatabasePath(settings);
    }
    // A save that reopened the library uses the rollback variant; otherwise a failed write just
    // returns its error.
    Optional<IOException> saveError =
        needsOpen
            ? saveWithLibraryRollback(beforeOpen, providerBeforeOpen, settings)
            : saveSettingsOnly(settings);
    if (saveError.isPresent()) {
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/library_provider.jte",
          libraryProviderParams(
              settings,
              providerId,
              panel,
              false,
              Messages.t("error.save_settings", saveError.get().getMessage())));
      return;
    }
    ctx.status(303).header("Location", "/settings/library/" + providerId + "?saved=1");
  }

  /** {@code POST /settings/music} — save rename root + relocate dirs; reopen filesystem if active. */
  public void handleMusicPost(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    // When "filesystem" is active, the root and relocate directories affect the open library, so
    // they follow the same preview, open and commit sequence as the library panels.
    if ("filesystem".equals(activeProviderId.get())) {
      DiggoSettings beforeOpen = snapshotForLibraryOpen(settings);
      String providerBeforeOpen = activeProviderId.get();
      DiggoSettings preview = snapshotForLibraryOpen(settings);
      // The form is applied twice, first to the preview and then to the live settings, reading the
      // same request values each time.
      applyMusicForm(ctx, preview);
      // Removing the primary root from the extras stops it from appearing as both the primary root
      // and an extra root in the opened library.
      stripPrimaryFromLibraryExtras(preview);
      Optional<String> openError = libraryOpen.apply("filesystem", preview);
      if (openError.isPresent()) {
        ctx.status(400);
        JteRenderer.render(
            templates, ctx, "settings/hub.jte",
            hubViewParams(settings, false, translateLibraryOpenError(openError.get())));
        return;
      }
      applyMusicForm(ctx, settings);
      stripPrimaryFromLibraryExtras(settings);
      Optional<IOException> saveError = saveWithLibraryRollback(beforeOpen, providerBeforeOpen, settings);
      if (saveError.isPresent()) {
        ctx.status(500);
        JteRenderer.render(
            templates, ctx, "settings/hub.jte",
            hubViewParams(settings, false, Messages.t("error.save_settings", saveError.get().getMessage())));
        return;
      }
      ctx.status(303).header("Location", "/settings?saved=1");
      return;
    }
    // With another provider active, the music fields are just applied and saved without opening
    // anything.
    applyMusicForm(ctx, settings);
    stripPrimaryFromLibraryExtras(settings);
    saveHubSettings(ctx, settings);
  }

  /** Answers 404 for LLM plugins and for plugins with no available feature. */
  static boolean requirePluginVisible(final Context ctx, final String id) {
    // LLM ids are refused here because their pages live under /settings/chat. Any other id is
    // visible only when PluginEntitlements reports at least one available feature. A false return
    // means the 404 has already been written.
    if (fr.zalritia.diggo.lib.settings.PluginsSettings.isLlm(id)) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return false;
    }
    if (!fr.zalritia.diggo.lib.settings.PluginEntitlements.availableFeatures(id).isEmpty()) {
      return true;
    }
    ctx.status(404).result(Messages.t("error.not_found"));
    return false;
  }

  /** The view of one visible plugin; throws when the plugin is not visible. */
  private static PluginView pluginView(DiggoSettings settings, String id) {
    // Callers check requirePluginVisible first; an IllegalStateException here means PluginViews
    // disagrees with that check.
    return PluginViews.of(settings, id).orElseThrow(() -> new IllegalStateException("Plugin not visible: " + id));
  }

  /** LLM card state — live availability when a {@link ChatService} is wired, else config-only defaults. */
  private Map<String, LlmProviders.State> llmStates(DiggoSettings settings) {
    // Without a ChatService, states are computed from the settings alone, with a lookup that
    // returns null for every key.
    return chatService != null
        ? chatService.get().llmStates()
        : LlmProviders.defaults().states(settings, id -> null);
  }

  /**
   * {@code GET /settings/plugins} — read-only plugins grid with optional {@code ?type=} filter.
   * Each card links to a focused {@code /settings/plugins/{id}} page for configuration.
   */
  public void handlePluginsGet(Context ctx) {
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // The type filter is parsed from the query, and PluginViews.typeValue turns it back into the
    // value for the template.
    ExternalCapability type = PluginViews.typeOf(ctx.queryParam("type"));
    int cleared = 0;
    String clearedRaw = ctx.queryParam("cleared");
    if (clearedRaw != null) {
      try {
        cleared = Integer.parseInt(clearedRaw);
      } catch (NumberFormatException ignored) {
        // leave 0 — flash only appears when cleared param is a valid count.
      }
    }
    JteRenderer.render(
        templates, ctx, "settings/plugins.jte", pluginsHubParams(settings, saved, cleared, type));
  }

  private Map<String, Object> pluginsHubParams(
      DiggoSettings settings, boolean saved, int cleared, ExternalCapability type) {
    List<PluginView> all = PluginViews.visible(settings, llmStates(settings));
    List<PluginView> enrichSources =
        all.stream()
            .filter(
                p ->
                    p.has(ExternalCapability.ENRICH)
                        && p.feature(ExternalCapability.ENRICH).enabled()
                        && p.status() != PluginView.Status.TODO)
            .sorted(
                java.util.Comparator.comparingInt(
                    p -> fr.zalritia.diggo.lib.settings.EnrichSettings.ALL_SOURCES.indexOf(p.id())))
            .toList();
    // Cache stats and the shown path both use the effective enrich cache directory, whether custom
    // or default.
    Path enrichDir = settings.getEnrich().effectiveCacheDir();
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("plugins", all);
    params.put("enrichSources", enrichSources);
    params.put("enrichCacheStatsLabel", formatDiggoCacheStats(DiggoCacheMaintenance.dirStats(enrichDir)));
    params.put("enrichCacheResolved", enrichDir.toAbsolutePath().normalize().toString());
    params.put("cacheCleared", cleared);
    params.put("saved", saved);
    params.put("error", "");
    params.put("type", PluginViews.typeValue(type));
    params.put("types", PluginViews.typeValues());
    return params;
  }

  /** {@code GET /settings/plugins/{id}} — focused configuration page for one plugin. */
  public void handlePluginGet(Context ctx) {
    String id = ctx.pathParam("id");
    // LLM plugin ids redirect with 302 to /settings/chat/{id} and keep any query string, so
    // /settings/plugins/{id}?saved=1 becomes /settings/chat/{id}?saved=1. An id unknown to the LLM
    // registry answers 404.
    if (fr.zalritia.diggo.lib.settings.PluginsSettings.isLlm(id)) {
      // chat providers have their own page
      if (LlmProviders.defaults().find(id).isEmpty()) {
        ctx.status(404).result(Messages.t("error.not_found"));
        return;
      }
      String q = ctx.queryString();
      ctx.status(302).header("Location", "/settings/chat/" + id + (q == null || q.isBlank() ? "" : "?" + q));
      return;
    }
    if (!requirePluginVisible(ctx, id)) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    JteRenderer.render(
        templates,
        ctx,
        "settings/plugin.jte",
        pluginPageParams(settings, id, "1".equals(ctx.queryParam("saved")), "", null));
  }

  /**
   * A null panel HTML stays null; otherwise it is wrapped in TrustedHtmlFragment for the template.
   */
  private static Map<String, Object> pluginPageParams(
      DiggoSettings settings, String id, boolean saved, String error, String panelHtmlOrNull) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("plugin", pluginView(settings, id));
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    params.put("panelHtml", panelHtmlOrNull == null ? null : new TrustedHtmlFragment(panelHtmlOrNull));
    // The local filename patterns and their defaults are added for every plugin page, whichever
    // plugin is shown.
    params.put("localPatterns", settings.getEnrich().effectiveLocalPatterns());
    params.put("defaultLocalPatterns", fr.zalritia.diggo.lib.settings.EnrichSettings.DEFAULT_LOCAL_PATTERNS);
    // Plugin-specific view models ride along so each template stays self-contained.
    params.put("effnet", "effnet".equals(id) ? EffnetPluginWebHandler.pageView(settings) : null);
    params.put("devTry", DevTryWebHandler.view(settings, id));
    return params;
  }

  /** {@code POST /settings/plugins/{id}/credentials} — save the plugin's password fields. */
  public void handlePluginCredentialsPost(Context ctx) {
    String id = ctx.pathParam("id");
    if (!requirePluginVisible(ctx, id)) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    PluginView view = pluginView(settings, id);
    CredentialsSettings creds = settings.getCredentials();
    // Only fields that belong to this plugin and that its view lists are read, so a posted field
    // the page does not show cannot change a stored credential.
    for (CredentialsSettings.PluginField field : CredentialsSettings.PLUGIN_FIELDS) {
      if (!field.pluginId().equals(id)) {
        continue;
      }
      // Only the fields the plugin's view shows are read from the form.
      if (view.credentialFields().stream().noneMatch(f -> f.name().equals(field.propertyKey()))) {
        continue;
      }
      // applyCredential keeps the stored value on a blank input unless the field's ".reset" marker
      // is "true".
      field.setter().accept(creds, applyCredential(ctx, field.propertyKey(), field.getter().apply(creds)));
    }
    savePluginAndRedirect(ctx, settings, id);
  }

  /** {@code POST /settings/plugins/{id}/features} — save the plugin's feature toggles. */
  public void handlePluginFeaturesPost(Context ctx) {
    String id = ctx.pathParam("id");
    if (!requirePluginVisible(ctx, id)) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    PluginView view = pluginView(settings, id);
    // An unchecked toggle is absent from the body.
    boolean wizard = "1".equals(ctx.formParam("wizard")) && WIZARD_PLUGINS.contains(id);
    for (PluginView.FeatureView feature : view.features()) {
      // For "bandcamp" the SHOP feature is skipped; for the other wizard plugins the DOWNLOAD
      // feature is skipped, and its stored value is left alone.
      if (wizard && isHiddenInWizard(id, feature.feature())) {
        continue; // no checkbox presented -> leave the feature default
      }
      if (wizard && "spotify".equals(id) && feature.feature() == ExternalCapability.DOWNLOAD) {
        settings.setPluginEnabled(id, feature.feature(), true);
        continue; // always-on control, not a visible checkbox
      }
      // A feature is enabled only when its checkbox key posts exactly "true"; an absent checkbox
      // disables it.
      settings.setPluginEnabled(id, feature.feature(), "true".equals(ctx.formParam(feature.key())));
    }
    // Explicit download width, when the plugin declares one and the user moved it.
    PluginView.DownloadParallelism slider = view.downloadParallelism();
    String chosen = ctx.formParam("downloadParallelism");
    if (slider != null && chosen != null) {
      try {
        // The posted width is trimmed and clamped to 1..max. With a max of 4: "9" gives 4, "0"
        // gives 1, and "-3" gives 1.
        int value = Math.max(1, Math.min(Integer.parseInt(chosen.trim()), slider.max()));
        settings.setPluginDownloadParallelism(id, value);
      } catch (NumberFormatException ignored) {
        // keep the previous value on a malformed post
      }
    }
    // Same explicit-override deal for analysis width, when the plugin declares one.
    PluginView.AnalysisParallelism analysis = view.analysisParallelism();
    String analysisChosen = ctx.formParam("analysisParallelism");
    if (analysis != null && analysisChosen != null) {
      try {
        // Same clamp for the analysis width, bounded by the analysis slider's own max.
        int value = Math.max(1, Math.min(Integer.parseInt(analysisChosen.trim()), analysis.max()));
        settings.setPluginAnalysisParallelism(id, value);
      } catch (NumberFormatException ignored) {
        // keep the previous value on a malformed post
      }
    }
    if (wizard) {
      // A plugin's features are marked as confirmed only when the post comes from the wizard.
      settings.setPluginFeaturesConfirmed(id, true);
    }
    // htmx and JSON requests get a JSON answer; plain form posts redirect back.
    savePluginAndRedirect(ctx, settings, id, wantsJson(ctx));
  }

  /** Whether the wizard shows no checkbox for this plugin feature. */
  private static boolean isHiddenInWizard(String id, ExternalCapability feature) {
    // Returns SHOP as hidden for "bandcamp"; every other id has DOWNLOAD hidden.
    return switch (id) {
      case "bandcamp" -> feature == ExternalCapability.SHOP;
      default -> feature == ExternalCapability.DOWNLOAD;
    };
  }

  /** {@code POST /settings/plugins/{id}/local-patterns} — save the local enricher's patterns. */
  public void handlePluginLocalPatternsPost(Context ctx) {
    // This page always serves the "local" plugin, whatever the path.
    String id = "local";
    if (!requirePluginVisible(ctx, id)) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    // Pattern and enabled values are paired by index. Blank pattern rows are skipped without
    // shifting the index, so ["a", "", "b"] with ["true", "false", "true"] keeps a enabled and b
    // enabled. A row beyond the end of the enabled list reads as disabled.
    java.util.List<String> patternValues = ctx.formParams("localPatterns.pattern");
    java.util.List<String> enabledValues = ctx.formParams("localPatterns.enabled");
    java.util.List<FilenamePattern> patterns = new java.util.ArrayList<>();
    for (int i = 0; i < patternValues.size(); i++) {
      String p = patternValues.get(i).strip();
      if (p.isBlank()) {
        continue;
      }
      // The first invalid pattern stops the whole save with 400; patterns before it are not
      // stored.
      java.util.Optional<String> err = FilenamePatternMatcher.validate(p);
      if (err.isPresent()) {
        ctx.status(400);
        JteRenderer.render(
            templates, ctx, "settings/plugin.jte",
            pluginPageParams(
                settings, id, false, Messages.t("error.invalid_pattern", p, err.get()), null));
        return;
      }
      boolean enabled = i < enabledValues.size() && Boolean.parseBoolean(enabledValues.get(i));
      patterns.add(new FilenamePattern(p, enabled));
    }
    // An empty result is stored as null rather than as an empty list.
    settings.getEnrich().setLocalPatterns(patterns.isEmpty() ? null : patterns);
    DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Saved {} local filename pattern(s)", patterns.size());
    savePluginAndRedirect(ctx, settings, id);
  }

  /** Save the settings and redirect to the plugin's own focused page (with a saved flash). */
  private void savePluginAndRedirect(Context ctx, DiggoSettings settings, String id) {
    // A form post always gets the HTML answer: a redirect, or a re-render on error.
    savePluginAndRedirect(ctx, settings, id, false);
  }

  /**
   * In JSON mode the answer is {"ok":true} with 200, or {"ok":false} with 500 when the write
   * fails. Otherwise a failure re-renders the plugin page and a success redirects with saved=1.
   */
  private void savePluginAndRedirect(Context ctx, DiggoSettings settings, String id, boolean json) {
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save {} plugin settings: {}", id, e.toString());
      if (json) {
        ctx.status(500).json(java.util.Map.of("ok", false));
        return;
      }
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugin.jte",
          pluginPageParams(settings, id, false, Messages.t("error.generic"), null));
      return;
    }
    if (json) {
      ctx.status(200).json(java.util.Map.of("ok", true));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/" + id + "?saved=1");
  }

  /**
   * {@code GET /settings/plugins/url} — the URL plugin's settings page. 404 unless the plugin is
   * visible and declares a settings panel.
   */
  public void handlePluginsUrlGet(Context ctx) {
    // The page needs both a visible plugin and a provider that offers a settings panel; each
    // failed check answers 404.
    if (!requirePluginVisible(ctx, "url")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panel = urlSettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(
        templates, ctx, "settings/plugin.jte", pluginsUrlParams(settings, saved, "", panel.get()));
  }

  /**
   * {@code POST /settings/plugins/url} — persist the URL plugin's settings. 404 when the plugin
   * is not loaded.
   */
  public void handlePluginsUrlPost(Context ctx) {
    if (!requirePluginVisible(ctx, "url")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panelOpt = urlSettingsPanel();
    if (panelOpt.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    ProviderSettingsContribution panel = panelOpt.get();
    // The panel applies the form before the write, so a failed write leaves the new values in
    // memory and re-renders with 500.
    applyPluginsUrlForm(ctx, settings);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save URL plugin settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugin.jte",
          pluginsUrlParams(settings, false, Messages.t("error.generic"), panel));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/url?saved=1");
  }

  /**
   * {@code GET /settings/plugins/youtube} — the YouTube plugin's settings page. 404 unless the
   * plugin is visible and declares a settings panel.
   */
  public void handlePluginsYoutubeGet(Context ctx) {
    if (!requirePluginVisible(ctx, "youtube")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panel = youtubeSettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(
        templates, ctx, "settings/plugin.jte", pluginsYoutubeParams(settings, saved, "", panel.get()));
  }

  /**
   * {@code POST /settings/plugins/youtube} — persist the YouTube settings through its panel. 404
   * unless YouTube download is granted.
   */
  public void handlePluginsYoutubePost(Context ctx) {
    if (!requirePluginVisible(ctx, "youtube")) {
      return;
    }
    // The POST adds a check the GET does not have: without the YouTube download entitlement it
    // answers 404 even though the page is visible.
    if (!youtubeDownloadGranted()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panelOpt = youtubeSettingsPanel();
    if (panelOpt.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    ProviderSettingsContribution panel = panelOpt.get();
    // The YouTube form goes through its panel with the shared download-directory view context.
    applyPluginsYoutubeForm(ctx, settings);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save YouTube plugin settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugin.jte",
          pluginsYoutubeParams(settings, false, Messages.t("error.generic"), panel));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/youtube?saved=1");
  }

  /**
   * {@code GET /settings/plugins/soundcloud} — the SoundCloud plugin's settings page. 404 unless
   * the plugin is visible and declares a settings panel.
   */
  public void handlePluginsSoundcloudGet(Context ctx) {
    if (!requirePluginVisible(ctx, "soundcloud")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panel = soundcloudSettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(
        templates, ctx, "settings/plugin.jte", pluginsSoundcloudParams(settings, saved, "", panel.get()));
  }

  /** {@code POST /settings/plugins/soundcloud} — persist the SoundCloud settings through its panel. */
  public void handlePluginsSoundcloudPost(Context ctx) {
    if (!requirePluginVisible(ctx, "soundcloud")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panelOpt = soundcloudSettingsPanel();
    if (panelOpt.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    ProviderSettingsContribution panel = panelOpt.get();
    // Same apply-then-save flow as the YouTube page, without the entitlement check.
    applyPluginsSoundcloudForm(ctx, settings);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save SoundCloud plugin settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugin.jte",
          pluginsSoundcloudParams(settings, false, Messages.t("error.generic"), panel));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/soundcloud?saved=1");
  }

  /**
   * {@code GET /settings/plugins/bandcamp} — the Bandcamp plugin's settings page. 404 when the
   * plugin is not visible or declares no panel.
   */
  public void handlePluginsBandcampGet(Context ctx) {
    if (!requirePluginVisible(ctx, "bandcamp")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panel = bandcampSettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    boolean saved = "1".equals(ctx.queryParam("saved"));
    JteRenderer.render(
        templates, ctx, "settings/plugin.jte", pluginsBandcampParams(settings, saved, "", panel.get()));
  }

  /**
   * {@code POST /settings/plugins/bandcamp} — persist the Bandcamp settings. A blank cookie
   * clears it.
   */
  public void handlePluginsBandcampPost(Context ctx) {
    if (!requirePluginVisible(ctx, "bandcamp")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panelOpt = bandcampSettingsPanel();
    if (panelOpt.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    ProviderSettingsContribution panel = panelOpt.get();
    // The panel result is applied to the cookie and Bandcamp toggles before the write; see
    // applyPluginsBandcampForm.
    applyPluginsBandcampForm(ctx, settings, panel);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save Bandcamp plugin settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugin.jte",
          pluginsBandcampParams(settings, false, Messages.t("error.generic"), panel));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/bandcamp?saved=1");
  }

  /**
   * {@code GET /settings/plugins/spotify} — the Spotify plugin's own settings page: the
   * Client ID / Client Secret state and the connection status.
   */
  public void handlePluginsSpotifyGet(Context ctx) {
    if (!requirePluginVisible(ctx, "spotify")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // The panel must exist for the page to show, but this page renders its own template rather
    // than the panel HTML.
    Optional<ProviderSettingsContribution> panel = spotifySettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    JteRenderer.render(
        templates, ctx, "settings/plugins_spotify.jte",
        pluginsSpotifyParams(settings, saved, "", ctx.port(), oauthFlash(ctx)));
  }

  /** The {@code ?oauth=} flash, suppressed while a {@code ?connect=} param is present. */
  private static String oauthFlash(Context ctx) {
    // While "connect" is in the query, the oauth result is not flashed and the method returns
    // null.
    return ctx.queryParam("connect") == null ? ctx.queryParam("oauth") : null;
  }

  /**
   * Add a source to the Tracks page. Unknown sources answer 404; on a failed save the list is
   * restored in memory and the request answers 500.
   */
  public void handleSourceAdd(final Context ctx) {
    final String id = ctx.pathParam("id");
    final DiggoSettings settings = SettingsHolder.get();
    // A mutable copy of the current list, kept so a failed write can restore it.
    final List<String> previous = addedSources(settings);
    // SourcesManagerChoice decides the new list from the shop catalog; empty means the id is not a
    // known source, which answers 404.
    final Optional<List<String>> next = SourcesManagerChoice.added(ShopCatalog.defaults(), previous, id);
    if (next.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    if (!saveAddedSources(settings, previous, next.get())) {
      ctx.status(500).result(Messages.t("error.generic"));
      return;
    }
    DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Source {} added to the Tracks page", id);
    // Success answers 204 with no body, so the caller updates its own view.
    ctx.status(204);
  }

  /**
   * Remove a source from the Tracks page and drop its session (tokens, cookie or ARL).
   */
  public void handleSourceRemove(final Context ctx) {
    final String id = ctx.pathParam("id");
    final DiggoSettings settings = SettingsHolder.get();
    final List<String> previous = addedSources(settings);
    // Removal does no 404 check on the id. The session is cleared only after the shortened list
    // has been written.
    if (!saveAddedSources(settings, previous, SourcesManagerChoice.removed(previous, id))) {
      ctx.status(500).result(Messages.t("error.generic"));
      return;
    }
    // A removed source takes its open session with it.
    clearSourceSession(settings, id);
    DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Source {} removed from the Tracks page", id);
    ctx.status(204);
  }

  private static java.util.List<String> addedSources(final DiggoSettings settings) {
    // Copied so a failed save can restore the previous list.
    final java.util.List<String> shops = settings.getOnboarding().getShops();
    // A null stored list becomes a new empty list, so callers can always edit the result.
    return shops == null ? new ArrayList<>() : new ArrayList<>(shops);
  }

  /** Set the list and save the file; on failure the previous list is restored in memory. */
  private static boolean saveAddedSources(
      final DiggoSettings settings, final List<String> previous, final List<String> next) {
    // The new list is set before the write; on an IOException the old list is put back, so memory
    // matches the file's previous content.
    settings.getOnboarding().setShops(next);
    try {
      DiggoSettingsWriter.save(settings);
      return true;
    } catch (final IOException e) {
      settings.getOnboarding().setShops(previous);
      log.warn("Could not save the added sources: {}", e.toString());
      return false;
    }
  }

  /** Drop the removed source's session: Spotify tokens, or the Deezer ARL / Bandcamp cookie and
   * its verified flag, which are then saved best effort (a failure is logged). */
  private void clearSourceSession(final DiggoSettings settings, final String id) {
    switch (id) {
      case "spotify" -> {
        // For "spotify" only tokens are dropped, through the persistence hook and the shared token
        // provider; the settings file is not written.
        SpotifyUserTokenPersistence.onTokensCleared().run();
        SpotifyTokenProvider.clearShared();
      }
      case "deezer" -> {
        // Clearing the ARL also unverifies the plugin and fires onDeezerArlChanged before the
        // best-effort write.
        settings.getCredentials().setDeezerCookieArl(null);
        settings.setPluginVerified("deezer", false);
        onDeezerArlChanged.run();
        persistQuietly(settings);
      }
      case "bandcamp" -> {
        settings.getCredentials().setBandcampCookie(null);
        settings.setPluginVerified("bandcamp", false);
        // Clearing the cookie also forgets the cached Bandcamp account name and fires
        // onBandcampCookieChanged.
        fr.zalritia.diggo.provider.bandcamp.BandcampAccountName.forget();
        onBandcampCookieChanged.run();
        persistQuietly(settings);
      }
      default -> {
        // Other sources have no session to clear.
      }
    }
  }

  /**
   * Writes the settings and only logs an IOException; the in-memory change stays either way.
   */
  private static void persistQuietly(final DiggoSettings settings) {
    try {
      DiggoSettingsWriter.save(settings);
    } catch (final IOException e) {
      log.warn("Could not save the removed source session: {}", e.toString());
    }
  }

  /**
   * {@code POST /settings/plugins/spotify/disconnect} — drop the cached user OAuth tokens and
   * bounce back to the Spotify page.
   */
  public void handlePluginsSpotifyDisconnect(Context ctx) {
    if (!requirePluginVisible(ctx, "spotify")) {
      return;
    }
    // The same two steps as removing the Spotify source: the persistence hook first, then the
    // shared token cache.
    SpotifyUserTokenPersistence.onTokensCleared().run();
    SpotifyTokenProvider.clearShared();
    ctx.status(303).header("Location", "/settings/plugins/spotify");
  }

  /**
   * {@code GET /settings/plugins/deezer} — the Deezer plugin's own settings page: the ARL save
   * form and the Test-connection result.
   */
  public void handlePluginsDeezerGet(Context ctx) {
    if (!requirePluginVisible(ctx, "deezer")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panel = deezerSettingsPanel();
    if (panel.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // test and detail come from a test-connection redirect; pluginsTestResultMessage turns them
    // into the flash text.
    String test = ctx.queryParam("test");
    String detail = ctx.queryParam("detail");
    JteRenderer.render(
        templates, ctx, "settings/plugins_deezer.jte",
        pluginsDeezerParams(settings, saved, "", test, detail, panel.get()));
  }

  /** {@code POST /settings/plugins/deezer} — persist the Deezer settings, then return to the page. */
  public void handlePluginsDeezerPost(Context ctx) {
    if (!requirePluginVisible(ctx, "deezer")) {
      return;
    }
    DiggoSettings settings = SettingsHolder.get();
    Optional<ProviderSettingsContribution> panelOpt = deezerSettingsPanel();
    if (panelOpt.isEmpty()) {
      ctx.status(404).result(Messages.t("error.not_found"));
      return;
    }
    ProviderSettingsContribution panel = panelOpt.get();
    // The ARL is applied through the panel, and onDeezerArlChanged fires on any change, before the
    // write.
    applyPluginsDeezerForm(ctx, settings);
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      log.warn("Could not save Deezer plugin settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/plugins_deezer.jte",
          pluginsDeezerParams(settings, false, Messages.t("error.generic"), null, null, panel));
      return;
    }
    ctx.status(303).header("Location", "/settings/plugins/deezer?saved=1");
  }

  /** Whether the request comes from a loopback address. */
  static boolean isLoopbackRequest(io.javalin.http.Context ctx) {
    String ip = ctx.ip();
    if (ip == null || ip.isBlank()) {
      return false;
    }
    try {
      return InetAddress.getByName(ip.strip()).isLoopbackAddress();
    } catch (Exception e) {
      return false;
    }
  }

  static void markDeezerConnectionResult(DiggoSettings settings, boolean ok) {
    // A failed test only marks the plugin unverified; a passing test also enables all of its
    // features.
    settings.setPluginVerified("deezer", ok);
    if (ok) {
      settings.setAllPluginFeatures("deezer", true);
    }
  }

  /** Apply the URL plugin's submitted settings via its panel; the returned patches are not used. */
  private void applyPluginsUrlForm(Context ctx, DiggoSettings settings) {
    Optional<ProviderSettingsContribution> panel = urlSettingsPanel();
    if (panel.isEmpty()) {
      return;
    }
    // Only the first value of each form name is kept, because formParam returns the first value.
    java.util.Map<String, String> form = new java.util.HashMap<>();
    for (String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    // The panel's apply result is discarded here; the download-directory context carries no
    // current values.
    panel.get().apply(form, simplePluginSettingsViewContext("url"));
  }

  /** Apply the YouTube settings form via its panel. */
  private void applyPluginsYoutubeForm(final Context ctx, final DiggoSettings settings) {
    final Optional<ProviderSettingsContribution> panel = youtubeSettingsPanel();
    if (panel.isEmpty()) {
      return;
    }
    final java.util.Map<String, String> form = new java.util.HashMap<>();
    for (final String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    panel.get().apply(form, simplePluginSettingsViewContext("youtube"));
  }

  /** Apply the SoundCloud settings form via its panel. Same shape as YouTube's. */
  private void applyPluginsSoundcloudForm(final Context ctx, final DiggoSettings settings) {
    final Optional<ProviderSettingsContribution> panel = soundcloudSettingsPanel();
    if (panel.isEmpty()) {
      return;
    }
    final java.util.Map<String, String> form = new java.util.HashMap<>();
    for (final String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    panel.get().apply(form, simplePluginSettingsViewContext("soundcloud"));
  }

  private static Optional<ProviderSettingsContribution> urlSettingsPanel() {
    // Empty when no "url" provider is registered or it offers no settings panel.
    return ExternalProviders.find("url").flatMap(ExternalProvider::settings);
  }

  // ------------------------------------------------------------------------------------
  // Bandcamp settings
  // ------------------------------------------------------------------------------------

  private static Optional<ProviderSettingsContribution> bandcampSettingsPanel() {
    return ExternalProviders.find("bandcamp").flatMap(ExternalProvider::settings);
  }

  /** Apply the Bandcamp plugin's submitted settings (cookie, toggles, purchase format). */
  private void applyPluginsBandcampForm(
      final Context ctx, final DiggoSettings settings, final ProviderSettingsContribution panel) {
    final java.util.Map<String, String> form = new java.util.HashMap<>();
    for (final String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    // The cookie is captured before the panel runs, so the change check below catches any set,
    // replace or clear.
    final String previousCookie = settings.getCredentials().getBandcampCookie();
    final ProviderSettingsApplyResult result =
        panel.apply(form, bandcampSettingsViewContext(settings));
    // A null patch means the form left the cookie field alone; a blank patch clears the stored
    // cookie.
    final String cookiePatch = result.credentialPatches().get("cookie");
    if (cookiePatch != null) {
      // Empty-means-remove: a blank field clears the cookie.
      settings.getCredentials().setBandcampCookie(cookiePatch.isBlank() ? null : cookiePatch);
    }
    // Any cookie change unverifies the plugin, forgets the cached account name and fires the
    // callback, so the next use starts from the new cookie.
    if (!java.util.Objects.equals(previousCookie, settings.getCredentials().getBandcampCookie())) {
      settings.setPluginVerified("bandcamp", false);
      fr.zalritia.diggo.provider.bandcamp.BandcampAccountName.forget();
      onBandcampCookieChanged.run();
    }
    // An absent toggle reads as off.
    settings.getBandcamp().setSplitArtistTitle("true".equals(form.get("splitArtistTitle")));
    settings.getBandcamp().setRemoveComment("true".equals(form.get("removeComment")));
    // An absent purchaseFormat keeps the stored value. A key that is unknown or not importable is
    // replaced by "mp3-320".
    final String format = form.get("purchaseFormat");
    if (format != null) {
      settings.getBandcamp().setPurchaseFormat(
          fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat.fromKey(format)
              .filter(fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat::importable)
              .map(fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat::key)
              .orElse("mp3-320"));
    }
  }

  /**
   * Values are passed as strings, so the booleans become "true" or "false". The cookie appears
   * only in masked form, or as "" when unset or blank.
   */
  private static ProviderSettingsViewContext bandcampSettingsViewContext(final DiggoSettings settings) {
    final java.util.Map<String, String> values = new java.util.HashMap<>();
    values.put("splitArtistTitle", Boolean.toString(settings.getBandcamp().isSplitArtistTitle()));
    values.put("removeComment", Boolean.toString(settings.getBandcamp().isRemoveComment()));
    values.put("purchaseFormat", settings.getBandcamp().getPurchaseFormat());
    // The cookie is masked in view; a missing cookie shows as an empty field.
    final String cookie = settings.getCredentials().getBandcampCookie();
    values.put("cookieMasked", cookie == null || cookie.isBlank() ? "" : CredentialMasker.masked(cookie));
    final java.util.Map<String, String> labels = new java.util.HashMap<>();
    labels.put("save", Messages.t("settings.plugins.bandcamp.save"));
    labels.put("back", Messages.t("settings.panel.back"));
    labels.put("blurb", Messages.t("settings.plugins.bandcamp.blurb"));
    labels.put("splitArtistTitle", Messages.t("settings.plugins.bandcamp.split_artist_title"));
    labels.put("splitArtistTitleHint", Messages.t("settings.plugins.bandcamp.split_artist_title_hint"));
    labels.put("removeComment", Messages.t("settings.plugins.bandcamp.remove_comment"));
    labels.put("cookie", Messages.t("settings.plugins.bandcamp.cookie"));
    labels.put("connect", Messages.t("settings.plugins.bandcamp.connect"));
    labels.put("connectWorking", Messages.t("settings.plugins.bandcamp.connect_working"));
    labels.put("connectOk", Messages.t("settings.plugins.bandcamp.connect_ok"));
    labels.put("connectFail", Messages.t("settings.plugins.bandcamp.connect_fail"));
    labels.put("connectPairing", Messages.t("settings.plugins.bandcamp.connect_pairing"));
    labels.put("connectDesktopOnly", Messages.t("settings.plugins.bandcamp.connect_desktop_only"));
    labels.put("connectWizard", Messages.t("sources.connect.bandcamp.settings.connect"));
    labels.put("connectReconfigure", Messages.t("sources.connect.bandcamp.settings.reconfigure"));
    labels.put("cookieHint", Messages.t("settings.plugins.bandcamp.cookie_hint"));
    labels.put("purchaseFormat", Messages.t("settings.plugins.bandcamp.purchase_format"));
    labels.put("purchaseFormatHint", Messages.t("settings.plugins.bandcamp.purchase_format_hint"));
    labels.put("removeCommentHint", Messages.t("settings.plugins.bandcamp.remove_comment_hint"));
    // The third argument is 0 here, whereas the Spotify context passes the server port.
    return new ProviderSettingsViewContext(values, labels, 0);
  }

  private Map<String, Object> pluginsBandcampParams(
      final DiggoSettings settings,
      final boolean saved,
      final String error,
      final ProviderSettingsContribution panel) {
    // The panel renders against the same Bandcamp context that applyPluginsBandcampForm uses, so
    // the form fields and the labels match.
    return pluginPageParams(
        settings, "bandcamp", saved, error, panel.renderHtml(bandcampSettingsViewContext(settings)));
  }

  // ------------------------------------------------------------------------------------
  // SoundCloud, YouTube and Spotify settings
  // ------------------------------------------------------------------------------------

  private static Optional<ProviderSettingsContribution> soundcloudSettingsPanel() {
    return ExternalProviders.find("soundcloud").flatMap(ExternalProvider::settings);
  }

  private static Optional<ProviderSettingsContribution> youtubeSettingsPanel() {
    return ExternalProviders.find("youtube").flatMap(ExternalProvider::settings);
  }

  /** View context for the download-dir panels (URL, YouTube, SoundCloud). */
  private static ProviderSettingsViewContext simplePluginSettingsViewContext(final String providerId) {
    // The values map is empty, and the save label key is built from the id, as in
    // "settings.plugins.youtube.save".
    final java.util.Map<String, String> values = new java.util.HashMap<>();
    final java.util.Map<String, String> labels = new java.util.HashMap<>();
    labels.put("save", Messages.t("settings.plugins." + providerId + ".save"));
    labels.put("back", Messages.t("settings.panel.back"));
    labels.put("downloadDirHint", Messages.t("settings.plugins.download_dir_fixed_hint"));
    return new ProviderSettingsViewContext(values, labels, 0);
  }

  /** Apply submitted Spotify client fields via its provider panel. */
  private void applyPluginsSpotifyForm(
      final Context ctx, final DiggoSettings settings) {
    final Optional<ProviderSettingsContribution> panel = spotifySettingsPanel();
    if (panel.isEmpty()) {
      return;
    }
    final java.util.Map<String, String> form = new java.util.HashMap<>();
    for (final String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    final ProviderSettingsApplyResult applied =
        panel.get().apply(form, spotifySettingsViewContext(settings, ctx.port()));
    // Credential patches are applied only when the panel reports the form as ok.
    if (applied.ok()) {
      applySpotifyCredentialPatches(settings, applied.credentialPatches());
    }
  }

  /**
   * Empty when no "spotify" provider is registered or it offers no settings panel.
   */
  static Optional<ProviderSettingsContribution> spotifySettingsPanel() {
    return ExternalProviders.find("spotify")
        .flatMap(fr.zalritia.diggo.lib.externalsource.ExternalProvider::settings);
  }

  static ProviderSettingsViewContext spotifySettingsViewContext(
      final DiggoSettings settings, final int serverPort) {
    final CredentialsSettings creds = settings.getCredentials();
    final java.util.Map<String, String> values = new java.util.HashMap<>();
    final String maskedId = CredentialMasker.masked(creds.getSpotifyClientId());
    final String maskedSecret = CredentialMasker.masked(creds.getSpotifyClientSecret());
    // A null masked value becomes "", so the panel never reads null.
    values.put("clientIdMasked", maskedId != null ? maskedId : "");
    values.put("clientSecretMasked", maskedSecret != null ? maskedSecret : "");
    values.put("redirectUri", spotifyOAuthRedirectUri(serverPort));
    // Connect is ready only when at least one Spotify feature is enabled and both the client ID
    // and secret are non-blank.
    values.put("connectReady", Boolean.toString(spotifyPluginConnectReady(settings)));
    values.put("hasUserOAuth", Boolean.toString(CredentialsSettings.hasSpotifyUserOAuth(creds)));
    final java.util.Map<String, String> labels = new java.util.HashMap<>();
    labels.put("clientId", Messages.t("settings.cred.spotify_id"));
    labels.put("clientSecret", Messages.t("settings.cred.spotify_secret"));
    labels.put("connect", Messages.t("settings.plugins.spotify.connect"));
    labels.put("save", Messages.t("settings.plugins.spotify.save"));
    labels.put("back", Messages.t("settings.panel.back"));
    labels.put("hint", Messages.t("settings.plugins.spotify.hint"));
    labels.put("redirectHint", Messages.t("settings.plugins.spotify.redirect_uri_hint"));
    labels.put("downloadDirHint", Messages.t("settings.plugins.download_dir_fixed_hint"));
    labels.put("connected", Messages.t("settings.plugins.spotify.connected"));
    labels.put("disconnect", Messages.t("settings.plugins.spotify.disconnect"));
    return new ProviderSettingsViewContext(values, labels, serverPort);
  }

  /**
   * With a reset marker, a blank or missing value clears the credential: {"clientIdReset": "",
   * "clientId": ""} sets the ID to null. Without the marker the value is stored as given:
   * {"clientSecret": "abc"} sets the secret and leaves the ID alone. Any non-empty patch map ends
   * by clearing the shared token cache.
   */
  static void applySpotifyCredentialPatches(
      final DiggoSettings settings, final Map<String, String> patches) {
    if (patches == null || patches.isEmpty()) {
      return;
    }
    final CredentialsSettings credentials = settings.getCredentials();
    if (patches.containsKey("clientIdReset") || patches.containsKey("clientId")) {
      if (patches.containsKey("clientIdReset")) {
        final String v = patches.get("clientId");
        credentials.setSpotifyClientId((v == null || v.isBlank()) ? null : v);
      } else {
        credentials.setSpotifyClientId(patches.get("clientId"));
      }
    }
    if (patches.containsKey("clientSecretReset") || patches.containsKey("clientSecret")) {
      if (patches.containsKey("clientSecretReset")) {
        final String v = patches.get("clientSecret");
        credentials.setSpotifyClientSecret((v == null || v.isBlank()) ? null : v);
      } else {
        credentials.setSpotifyClientSecret(patches.get("clientSecret"));
      }
    }
    SpotifyTokenProvider.clearShared();
  }

  // ------------------------------------------------------------------------------------
  // Deezer settings — the ARL save form.
  // ------------------------------------------------------------------------------------

  private static Optional<ProviderSettingsContribution> deezerSettingsPanel() {
    return ExternalProviders.find("deezer").flatMap(fr.zalritia.diggo.lib.externalsource.ExternalProvider::settings);
  }

  /**
   * Only the masked ARL is put into the view; an unset ARL shows as "".
   */
  private static ProviderSettingsViewContext deezerSettingsViewContext(final DiggoSettings settings) {
    final CredentialsSettings creds = settings.getCredentials();
    final java.util.Map<String, String> values = new java.util.HashMap<>();
    final String masked = CredentialMasker.masked(creds.getDeezerCookieArl());
    values.put("arlMasked", masked != null ? masked : "");
    final java.util.Map<String, String> labels = new java.util.HashMap<>();
    labels.put("arl", Messages.t("settings.cred.deezer_arl"));
    labels.put("save", Messages.t("settings.plugins.save"));
    labels.put("back", Messages.t("settings.panel.back"));
    labels.put("downloadDirHint", Messages.t("settings.plugins.download_dir_fixed_hint"));
    return new ProviderSettingsViewContext(values, labels, 0);
  }

  /**
   * A reset marker or an ARL key triggers an update, and both go the same way. The posted ARL is
   * stored, and a blank or missing one becomes null, so {"cookieArlReset": "true"} on its own
   * clears it. Any change also marks the plugin unverified.
   */
  private static void applyDeezerCredentialPatches(
      final DiggoSettings settings, final java.util.Map<String, String> patches) {
    if (patches == null || patches.isEmpty()) {
      return;
    }
    final CredentialsSettings credentials = settings.getCredentials();
    if (patches.containsKey("cookieArlReset") || patches.containsKey("cookieArl")) {
      final String previous = credentials.getDeezerCookieArl();
      String next = patches.get("cookieArl");
      if (next != null && next.isBlank()) {
        next = null;
      }
      credentials.setDeezerCookieArl(next);
      if (!java.util.Objects.equals(previous, next)) {
        // A new ARL is unproven until its own test-connection succeeds.
        settings.setPluginVerified("deezer", false);
      }
    }
  }

  /** Apply the Deezer plugin's submitted settings (ARL field via its provider panel). */
  void applyPluginsDeezerForm(final Context ctx, final DiggoSettings settings) {
    final Optional<ProviderSettingsContribution> panel = deezerSettingsPanel();
    if (panel.isEmpty()) {
      return;
    }
    // Captured before the panel runs, so the callback below fires only when the stored ARL
    // actually changed.
    final String previousArl = settings.getCredentials().getDeezerCookieArl();
    final java.util.Map<String, String> form = new java.util.HashMap<>();
    for (final String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    final ProviderSettingsApplyResult applied =
        panel.get().apply(form, deezerSettingsViewContext(settings));
    if (applied.ok()) {
      applyDeezerCredentialPatches(settings, applied.credentialPatches());
    }
    // (Re)build the downloader for the new ARL — or drop it when it was cleared.
    final String updatedArl = settings.getCredentials().getDeezerCookieArl();
    if (!java.util.Objects.equals(previousArl, updatedArl)) {
      onDeezerArlChanged.run();
    }
  }

  private Map<String, Object> pluginsUrlParams(
      final DiggoSettings settings,
      final boolean saved,
      final String error,
      final ProviderSettingsContribution panel) {
    return pluginPageParams(
        settings, "url", saved, error, panel.renderHtml(simplePluginSettingsViewContext("url")));
  }

  /**
   * Without the download entitlement the panel HTML is "", so the plugin page renders with no
   * form.
   */
  private Map<String, Object> pluginsYoutubeParams(
      final DiggoSettings settings,
      final boolean saved,
      final String error,
      final ProviderSettingsContribution panel) {
    // The panel renders only while YouTube download is granted.
    final String html =
        youtubeDownloadGranted()
            ? panel.renderHtml(simplePluginSettingsViewContext("youtube"))
            : "";
    return pluginPageParams(settings, "youtube", saved, error, html);
  }

  /** Whether YouTube's download feature is available. */
  private static boolean youtubeDownloadGranted() {
    // Looks up the YouTube DOWNLOAD entitlement; the YouTube GET params and the POST check both
    // use it.
    return fr.zalritia.diggo.lib.settings.PluginEntitlements.available(
        "youtube", ExternalCapability.DOWNLOAD);
  }

  private Map<String, Object> pluginsSoundcloudParams(
      final DiggoSettings settings,
      final boolean saved,
      final String error,
      final ProviderSettingsContribution panel) {
    return pluginPageParams(
        settings, "soundcloud", saved, error, panel.renderHtml(simplePluginSettingsViewContext("soundcloud")));
  }

  private Map<String, Object> pluginsSpotifyParams(
      final DiggoSettings settings, final boolean saved, final String error,
      final int serverPort, final String oauth) {
    final Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("plugin", pluginView(settings, "spotify"));
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    // Only "ok" or "error" in the oauth flash sets a flag; any other value, or null, sets neither.
    params.put("oauthOk", "ok".equals(oauth));
    params.put("oauthError", "error".equals(oauth));
    params.put("connected", CredentialsSettings.hasSpotifyUserOAuth(settings.getCredentials()));
    params.put("configured", spotifyPluginCredentialsReady(settings));
    final fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext viewCtx =
        spotifySettingsViewContext(settings, serverPort);
    // The masked values come from the same view context the panel uses, so the page and the panel
    // show the same masking.
    params.put("clientIdMasked", viewCtx.value("clientIdMasked"));
    params.put("clientSecretMasked", viewCtx.value("clientSecretMasked"));
    return params;
  }
  /** Loopback redirect URI for the Spotify OAuth callback. */
  static String spotifyOAuthRedirectUri(final int serverPort) {
    return "http://127.0.0.1:" + serverPort + "/oauth/spotify/callback";
  }

  /**
   * Both the client ID and the secret must be non-null and non-blank.
   */
  private static boolean spotifyPluginCredentialsReady(final DiggoSettings settings) {
    final CredentialsSettings creds = settings.getCredentials();
    final String id = creds.getSpotifyClientId();
    final String secret = creds.getSpotifyClientSecret();
    return id != null && !id.isBlank() && secret != null && !secret.isBlank();
  }

  private static boolean spotifyPluginConnectReady(final DiggoSettings settings) {
    return settings.pluginAnyEnabled("spotify") && spotifyPluginCredentialsReady(settings);
  }

  private Map<String, Object> pluginsDeezerParams(
      final DiggoSettings settings,
      final boolean saved,
      final String error,
      final String test,
      final String detail,
      final ProviderSettingsContribution panel) {
    final Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("plugin", pluginView(settings, "deezer"));
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    params.put("testResult", pluginsTestResultMessage(test, detail));
    params.put("testOk", "ok".equals(test));
    // The Deezer panel is always rendered here, so callers must have found it first;
    // deezerSettingsPanel is checked before each call.
    params.put("panelHtml", new TrustedHtmlFragment(panel.renderHtml(deezerSettingsViewContext(settings))));
    return params;
  }
  /**
   * "ok" gives the success text. "fail" gives the failure text with the stripped detail, or a
   * generic reason when the detail is blank. Any other value, including null, gives "".
   */
  private static String pluginsTestResultMessage(final String test, final String detail) {
    if ("ok".equals(test)) {
      return Messages.t("settings.plugins.test_ok");
    }
    if ("fail".equals(test)) {
      final String explanation = (detail != null && !detail.isBlank())
          ? detail.strip()
          : Messages.t("settings.plugins.error.generic");
      return Messages.t("settings.plugins.test_fail", explanation);
    }
    return "";
  }

  /**
   * {@code POST /settings/language} — persist {@code display.language}, {@code
   * display.currency}, {@code display.dateFormat} and {@code display.numberFormat} in one write.
   * A value that is neither {@code auto} nor in its offered set is rejected; on success the
   * request redirects to a safe {@code returnTo}.
   */
  public void handleLanguagePost(final Context ctx) {
    final DiggoSettings settings = SettingsHolder.get();
    final String language = ctx.formParam("display.language");
    final String currency = ctx.formParam("display.currency");
    final String dateFormat = ctx.formParam("display.dateFormat");
    final String numberFormat = ctx.formParam("display.numberFormat");
    String error = null;
    // Checks run in a fixed order and the first failing one sets the error. Language accepts only
    // "auto", "en" or "fr"; the other three accept "auto" or an offered id.
    if (language != null && !List.of("auto", "en", "fr").contains(language)) {
      error = Messages.t("error.invalid_language");
    } else if (currency != null
        && !"auto".equals(currency)
        && !fr.zalritia.diggo.lib.settings.DisplayFormatResolver.OFFERED_CURRENCIES.contains(currency)) {
      error = Messages.t("error.invalid_currency");
    } else if (dateFormat != null
        && !"auto".equals(dateFormat)
        && fr.zalritia.diggo.lib.settings.DateFormatChoice.fromId(dateFormat).isEmpty()) {
      error = Messages.t("error.invalid_date_format");
    } else if (numberFormat != null
        && !"auto".equals(numberFormat)
        && fr.zalritia.diggo.lib.settings.NumberFormatChoice.fromId(numberFormat).isEmpty()) {
      error = Messages.t("error.invalid_number_format");
    }
    if (error != null) {
      ctx.status(400);
      JteRenderer.render(templates, ctx, "settings/hub.jte", hubViewParams(settings, false, error));
      return;
    }
    final fr.zalritia.diggo.lib.settings.DisplaySettings display = settings.getDisplay();
    // A field missing from the form leaves its stored value unchanged, so a form can post only
    // some of the four.
    if (language != null) {
      display.setLanguage(language);
    }
    if (currency != null) {
      display.setCurrency(currency);
    }
    if (dateFormat != null) {
      display.setDateFormat(dateFormat);
    }
    if (numberFormat != null) {
      display.setNumberFormat(numberFormat);
    }
    try {
      DiggoSettingsWriter.save(settings);
    } catch (final IOException e) {
      log.warn("Could not save language and formats: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/hub.jte", hubViewParams(settings, false, Messages.t("error.generic")));
      return;
    }
    // The redirect target comes from returnTo after safeReturnTo has checked it, falling back to
    // /settings.
    ctx.status(303).header("Location", safeReturnTo(ctx.formParam("returnTo")));
  }

  /** Rebuild the chat availability after a settings save; a no-op without a {@link ChatService}. */
  private void invalidateChatAvailability() {
    if (chatService != null) {
      chatService.get().invalidateAvailability();
    }
  }

  /** {@code GET /settings/chat} — redirects to the plugins grid filtered on LLM providers. */
  public void handleChatGet(Context ctx) {
    boolean saved = "1".equals(ctx.queryParam("saved"));
    // A 302 to the plugins grid filtered on LLM providers; saved=1 is passed on when present.
    ctx.status(302).header("Location",
        "/settings/plugins?type=llm" + (saved ? "&saved=1" : ""));
  }

  /**
   * {@code GET /settings/chat/{provider}} — one LLM provider: the plugin's settings panel plus
   * Test connection. The Test result rides the query ({@code ?test=}). 404 for an unregistered
   * provider.
   */
  public void handleChatProviderGet(final Context ctx) {
    final DiggoSettings settings = SettingsHolder.get();
    final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider =
        parseChatProviderSlug(ctx.pathParam("provider"));
    // A slug that does not resolve to a registered LLM provider answers 404 with an empty body.
    if (provider == null) {
      ctx.status(404);
      return;
    }
    final boolean saved = "1".equals(ctx.queryParam("saved"));
    final String test = ctx.queryParam("test");
    final String detail = ctx.queryParam("detail");
    JteRenderer.render(
        templates,
        ctx,
        "settings/chat_provider.jte",
        chatProviderParams(settings, provider, saved, "", test, detail));
  }

  /**
   * {@code GET /settings/chat/{provider}/models} — re-render the model field with the provider's
   * models ({@code ?refresh=1} asks for a fresh list). 404 for an unregistered provider.
   */
  public void handleChatModelsGet(Context ctx) {
    final DiggoSettings settings = SettingsHolder.get();
    final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider =
        parseChatProviderSlug(ctx.pathParam("provider"));
    if (provider == null) {
      ctx.status(404);
      return;
    }
    final boolean refresh = "1".equals(ctx.queryParam("refresh"));
    // Without a ChatService the field renders with an empty model list, a null second value and no
    // refresh.
    final ChatService.ModelList list =
        chatService == null
            ? new ChatService.ModelList(List.of(), null, 0, false, java.time.Instant.now())
            : chatService.get().listModels(provider.id(), refresh);
    // A missing model option is shown as an empty current value.
    final String current = settings.pluginOption(provider.id(), "model");
    final ChatModelFieldView view =
        ChatModelFieldView.of(
            provider.id(),
            LlmCardViews.viewContext(provider, settings).label("model"),
            LlmSettingsKeys.optionField(provider.id(), "model"),
            current == null ? "" : current,
            "",
            list);
    JteRenderer.render(templates, ctx, "settings/_chat_model_field.jte", Map.of("view", view));
  }

  /**
   * {@code POST /settings/chat/{provider}} — persist (form-driven save). Applies the submitted
   * provider, credentials and options, validates them, saves, then redirects to the LLM plugins
   * grid.
   */
  public void handleChatProviderPost(Context ctx) {
    final DiggoSettings settings = SettingsHolder.get();
    final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider =
        parseChatProviderSlug(ctx.pathParam("provider"));
    if (provider == null) {
      ctx.status(404);
      return;
    }
    try {
      // Applying the form, writing and invalidating the chat availability happen in one try. An
      // IllegalArgumentException from applyChatForm gives 400 with its message; an IOException
      // gives 500 with a generic message.
      applyChatForm(ctx, settings, provider.id());
      DiggoSettingsWriter.save(settings);
      invalidateChatAvailability();
    } catch (IllegalArgumentException e) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/chat_provider.jte",
          chatProviderParams(settings, provider, false, e.getMessage(), null, null));
      return;
    } catch (IOException e) {
      log.warn("Could not save chat settings: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/chat_provider.jte",
          chatProviderParams(settings, provider, false, Messages.t("error.generic"), null, null));
      return;
    }
    // Post-Redirect-Get back to the LLM card grid.
    ctx.status(303).header("Location", "/settings/plugins?type=llm&saved=1");
  }

  /**
   * {@code POST /settings/chat/{provider}/test} — Save-then-Test: persist the submitted settings
   * first (a failed save answers 500 — never test unsaved settings), then run
   * {@link ChatService#testConnection(String)}. The result is JSON or a redirect back to the
   * provider page with {@code ?test=ok|fail} (plus the failure detail).
   */
  public void handleChatProviderTestPost(Context ctx) {
    final DiggoSettings settings = SettingsHolder.get();
    final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider =
        parseChatProviderSlug(ctx.pathParam("provider"));
    if (provider == null) {
      ctx.status(404);
      return;
    }
    try {
      applyChatForm(ctx, settings, provider.id());
      DiggoSettingsWriter.save(settings);
      invalidateChatAvailability();
    } catch (IllegalArgumentException e) {
      ctx.status(400);
      JteRenderer.render(
          templates, ctx, "settings/chat_provider.jte",
          chatProviderParams(settings, provider, false, e.getMessage(), null, null));
      return;
    } catch (IOException e) {
      log.warn("Could not save chat settings before test: {}", e.toString());
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/chat_provider.jte",
          chatProviderParams(settings, provider, false, Messages.t("error.generic"), null, null));
      return;
    }
    // The test runs only after the write succeeded, against the provider's own page path.
    runChatConnectionTest(ctx, "/settings/chat/" + provider.id(), provider.id());
  }

  /** Run the connection test and answer JSON (fetch) or redirect with {@code ?test=} (plain form). */
  private void runChatConnectionTest(Context ctx, String stayBasePath, String providerId) {
    // Uses prefersJson, which reads only the Accept header; an htmx header alone does not switch
    // this answer to JSON.
    boolean wantsJson = prefersJson(ctx);
    if (chatService == null) {
      if (wantsJson) {
        String generic = Messages.t("settings.chat.error.generic");
        // With no ChatService, JSON callers still get status 200 with ok false and the generic
        // message in both message and detail.
        ctx.status(200).json(Map.of("ok", false, "message", generic, "hint", "", "detail", generic));
      } else {
        ctx.status(303).header("Location", stayBasePath + "?test=fail");
      }
      return;
    }
    try {
      // testConnection signals failure by throwing a RuntimeException; a normal return counts as
      // success.
      chatService.get().testConnection(providerId);
      if (wantsJson) {
        ctx.status(200).json(Map.of("ok", true));
      } else {
        ctx.status(303).header("Location", stayBasePath + "?test=ok");
      }
    } catch (RuntimeException e) {
      final ChatConnectionErrors.Failure failure = ChatConnectionErrors.describe(e);
      log.warn(
          "Chat connection test failed for {}: {}",
          providerId,
          failure.message().replaceAll("\\s+", " ").strip());
      log.debug("Chat connection test failure detail for {}", providerId, e);
      if (wantsJson) {
        ctx.status(200).json(Map.of(
            "ok", false,
            "message", failure.message(),
            "hint", failure.hint(),
            "detail", failure.detail()));
      } else {
        ctx.status(303).header(
            "Location",
            stayBasePath + "?test=fail&detail=" + urlEncode(ChatConnectionErrors.userText(failure)));
      }
    }
  }

  /**
   * Whether the request wants a JSON answer: an htmx request ({@code HX-Request: true}) or an
   * {@code Accept} header naming {@code application/json}.
   */
  static boolean wantsJson(Context ctx) {
    // Only the exact value "true" of HX-Request counts, unlike isHtmx, which accepts any non-blank
    // value.
    if ("true".equals(ctx.header("HX-Request"))) {
      return true;
    }
    return prefersJson(ctx);
  }

  private static boolean prefersJson(Context ctx) {
    String accept = ctx.header("Accept");
    // A substring match, so "text/html, application/json;q=0.9" also counts as wanting JSON.
    return accept != null && accept.contains("application/json");
  }

  /** Per-provider panel params (the plugin's {@link fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution}) plus the chat-card framing. */
  private Map<String, Object> chatProviderParams(
      final DiggoSettings settings,
      final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider,
      final boolean saved,
      final String error,
      final String test,
      final String detail) {
    final Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("providerId", provider.id());
    params.put("title", Messages.t("settings.chat.provider." + provider.id()));
    params.put("logoUrl", LlmCardViews.logoUrl(provider));
    // The provider's panel HTML is wrapped in TrustedHtmlFragment; a provider without a panel
    // gives "".
    params.put("panelHtml", new TrustedHtmlFragment(renderLlmPanel(provider, settings)));
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    params.put("testResult", chatTestResultMessage(test, detail));
    params.put("testOk", "ok".equals(test));
    // The Test button is enabled only when LlmCardViews reports the provider as configured.
    params.put("testEnabled", LlmCardViews.configured(provider, settings));
    // Required field names are joined with commas into one string for the page.
    params.put("requiredFields", String.join(",", LlmCardViews.requiredFields(provider)));
    return params;
  }

  /** The plugin's settings panel HTML ("" when it declares none). */
  private static String renderLlmPanel(
      final fr.zalritia.diggo.lib.externalsource.ExternalProvider provider,
      final DiggoSettings settings) {
    // The panel renders against LlmCardViews.viewContext, the same context handleChatModelsGet
    // uses for the model label.
    return provider
        .settings()
        .map(panel -> panel.renderHtml(LlmCardViews.viewContext(provider, settings)))
        .orElse("");
  }

  /**
   * Same three-way mapping as pluginsTestResultMessage, with the chat message keys.
   */
  private static String chatTestResultMessage(final String test, final String detail) {
    if ("ok".equals(test)) {
      return Messages.t("settings.chat.test_ok");
    }
    if ("fail".equals(test)) {
      final String explanation = (detail != null && !detail.isBlank())
          ? detail.strip()
          : Messages.t("settings.chat.error.generic");
      return Messages.t("settings.chat.test_fail", explanation);
    }
    return "";
  }

  /**
   * Apply a provider's submitted form onto the settings: the preferred provider id, every panel
   * credential field (keep/replace/reset), and the option fields. A provider left unconfigured is
   * rejected unless a credential was explicitly reset. Throws {@link IllegalArgumentException}
   * with a plain message for the view's error band.
   */
  static void applyChatForm(Context ctx, DiggoSettings settings, String provider) {
    // A null or unregistered provider throws IllegalArgumentException with the generic message,
    // which the callers turn into a 400.
    if (provider == null) {
      throw new IllegalArgumentException(Messages.t("error.generic"));
    }
    LlmProviders registry = LlmProviders.defaults();
    ExternalProvider plugin =
        registry.find(provider).orElseThrow(() -> new IllegalArgumentException(Messages.t("error.generic")));
    // The previous preferred provider is kept so it can be restored when this provider ends up
    // unconfigured.
    final String previousPreferred = settings.getChat().getProvider();
    // The preferred provider is switched before the fields are applied. The branches below
    // restore the previous choice when the provider ends up unconfigured.
    settings.getChat().setProvider(provider);
    CredentialsSettings credentials = settings.getCredentials();
    boolean cleared = false;
    // With no catalog info, the provider has no credential fields and only the options are
    // applied.
    java.util.List<ProviderCredentialField> fields =
        plugin.catalogInfo().map(ProviderCatalogInfo::credentialFields).orElse(List.of());
    for (ProviderCredentialField field : fields) {
      final String current = ProviderCredentialBridge.get(provider, field.key(), credentials);
      // cleared becomes true as soon as any field posts its ".reset" marker as "true"; it is read
      // after the loop.
      cleared |=
          "true".equals(
              ctx.formParam(
                  LlmSettingsKeys.credentialField(provider, field.key()) + ".reset"));
      ProviderCredentialBridge.set(
          provider,
          field.key(),
          applyCredential(ctx, LlmSettingsKeys.credentialField(provider, field.key()), current),
          credentials);
    }
    // Each option key is applied only when its field was posted.
    for (String key : LlmSettingsKeys.OPTION_KEYS) {
      applyOptionIfPosted(ctx, settings, provider, key, LlmSettingsKeys.optionField(provider, key));
    }
    // The credential and option values set above stay in memory in both branches. Example: with
    // "a" preferred, resetting "b" into an unconfigured state puts "a" back and returns with no
    // error; if "b" was already preferred, none is left preferred.
    if (!registry.isConfigured(provider, settings)) {
      if (cleared) {
        // A reset left the provider unconfigured: restore the previous preferred provider,
        // or none when it was this one.
        settings.getChat().setProvider(provider.equals(previousPreferred) ? null : previousPreferred);
        return;
      }
      // With no reset, the previous choice is restored and the error names the first required
      // field that is empty.
      settings.getChat().setProvider(previousPreferred);
      throw new IllegalArgumentException(Messages.t(missingFieldLabelKey(fields, provider, credentials)));
    }
  }

  /** The label key of the first required credential field left empty, so the error names the
   * missing field; {@code error.generic} when none is missing. */
  private static String missingFieldLabelKey(
      final List<ProviderCredentialField> fields,
      final String provider,
      final CredentialsSettings credentials) {
    // Fields are checked in catalog order against the stored credentials, so the first required
    // field that is blank or unset gives the label key.
    return fields.stream()
        .filter(ProviderCredentialField::required)
        .filter(f -> {
          final String v = ProviderCredentialBridge.get(provider, f.key(), credentials);
          return v == null || v.isBlank();
        })
        .map(ProviderCredentialField::labelKey)
        .findFirst()
        .orElse("error.generic");
  }

  /** Apply one provider option field when the form posted it (trimmed; blank clears). */
  private static void applyOptionIfPosted(
      final Context ctx,
      final DiggoSettings settings,
      final String pluginId,
      final String key,
      final String field) {
    // An absent field leaves the option as it is; a posted value is stripped, and a blank value
    // clears it to null.
    final String posted = ctx.formParam(field);
    if (posted != null) {
      settings.getPlugins().setOption(pluginId, key, blankToNull(posted));
    }
  }

  /** A URL slug resolved to the plugin owning that LLM provider id, or {@code null}. */
  static fr.zalritia.diggo.lib.externalsource.ExternalProvider parseChatProviderSlug(final String slug) {
    if (slug == null || slug.isBlank()) {
      return null;
    }
    // The slug is normalised by ChatSettings first; a null result means no provider.
    final String id = ChatSettings.normalizeProviderId(slug);
    return id == null ? null : LlmProviders.defaults().find(id).orElse(null);
  }

  /**
   * Encodes with UTF-8 form encoding, so spaces become "+". Any exception, such as a null value,
   * yields "".
   */
  private static String urlEncode(final String value) {
    try {
      return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * {@code returnTo} guard: an interior path only (absolute {@code /…}, not protocol-relative
   * {@code //…} or backslash tricks), else the settings hub. Keeps the POST redirect from
   * becoming an open redirect.
   */
  static String safeReturnTo(String returnTo) {
    if (returnTo == null || returnTo.isBlank()) {
      return "/settings";
    }
    if (!returnTo.startsWith("/")
        || returnTo.startsWith("//")
        || returnTo.contains("://")
        || returnTo.contains("\\")) {
      return "/settings";
    }
    return returnTo;
  }

  /**
   * The write used by the hub's music form when the filesystem provider is not active. A failure
   * re-renders the hub with 500 and the save error.
   */
  private void saveHubSettings(Context ctx, DiggoSettings settings) {
    try {
      DiggoSettingsWriter.save(settings);
    } catch (IOException e) {
      ctx.status(500);
      JteRenderer.render(
          templates, ctx, "settings/hub.jte",
          hubViewParams(settings, false, Messages.t("error.save_settings", e.getMessage())));
      return;
    }
    ctx.status(303).header("Location", "/settings?saved=1");
  }

  /** Hand-rolled JSON of the default values, keyed by form field name. */
  private static String buildDefaultsJson(DiggoSettings d) {
    // Keys are the advanced form's field names. Strings are escaped with CueDataJson.jsonEscape
    // and a null string becomes JSON null; ints print as "20" and doubles as "0.5".
    StringBuilder sb = new StringBuilder("{");
    appendStr(sb, "rename.template", d.getRename().getTemplate());
    sb.append(',');
    appendStr(sb, "duplicates.matchTemplate", d.getDuplicates().getMatchTemplate());
    sb.append(',');
    appendStr(sb, "duplicates.showTemplate", d.getDuplicates().getShowTemplate());
    sb.append(',');
    appendNum(sb, "backup.retentionDays", d.getBackup().getRetentionDays());
    sb.append(',');
    appendStr(sb, "exchange.dir", d.getExchange().getDir());
    sb.append(',');
    appendNum(sb, "display.pageSize", d.getDisplay().getPageSize());
    sb.append(',');
    // The boolean is added as a bare JSON literal, true or false.
    sb.append("\"display.developerMode\":").append(d.getDisplay().isDeveloperMode()).append(',');
    // enrich.sources is an array of the enabled enrich source ids from the defaults, each escaped.
    sb.append("\"enrich.sources\":[");
    final java.util.List<String> sources = d.enabledEnrichSources();
    for (int i = 0; i < sources.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append('"').append(CueDataJson.jsonEscape(sources.get(i))).append('"');
    }
    sb.append("],");
    appendNum(sb, "scoring.titleExact", d.getScoring().getTitleExact());
    sb.append(',');
    appendNum(sb, "scoring.titleFuzzy", d.getScoring().getTitleFuzzy());
    sb.append(',');
    appendNum(sb, "scoring.artistExact", d.getScoring().getArtistExact());
    sb.append(',');
    appendNum(sb, "scoring.artistFuzzy", d.getScoring().getArtistFuzzy());
    sb.append(',');
    appendNum(sb, "scoring.genreBoost", d.getScoring().getGenreBoost());
    sb.append(',');
    appendNum(sb, "scoring.bpmBoost", d.getScoring().getBpmBoost());
    sb.append(',');
    appendNum(sb, "scoring.keyBoost", d.getScoring().getKeyBoost());
    sb.append(',');
    appendNum(sb, "scoring.yearBoost", d.getScoring().getYearBoost());
    sb.append(',');
    appendNum(sb, "scoring.durationBoost", d.getScoring().getDurationBoost());
    sb.append(',');
    appendNum(sb, "scoring.sigmaSec", d.getScoring().getSigmaSec());
    sb.append(',');
    appendNum(sb, "scoring.minScore", d.getScoring().getMinScore());
    sb.append('}');
    return sb.toString();
  }

  /**
   * Writes "key": followed by null or a quoted, escaped string; the key itself is not escaped.
   */
  private static void appendStr(StringBuilder sb, String key, String value) {
    sb.append('"').append(key).append("\":");
    if (value == null) {
      sb.append("null");
    } else {
      sb.append('"').append(CueDataJson.jsonEscape(value)).append('"');
    }
  }

  /**
   * A double prints through StringBuilder, so a weight of 1 appears as 1.0.
   */
  private static void appendNum(StringBuilder sb, String key, double value) {
    sb.append('"').append(key).append("\":").append(value);
  }

  /**
   * The int overload keeps whole-number fields such as display.pageSize free of a ".0" suffix.
   */
  private static void appendNum(StringBuilder sb, String key, int value) {
    sb.append('"').append(key).append("\":").append(value);
  }

  /**
   * Resolve one credential input against the field's current stored value.
   *
   * <p>A blank submission keeps the current value EXCEPT when the field's {@code .reset} marker is
   * sent — then the blank clears it (submits {@code null}). This makes removing a credential
   * explicit, so a stray-blank refresh can't wipe it (Keep-on-blank + explicit reset).
   */
  private static String applyCredential(Context ctx, String name, String current) {
    // With a stored "abc": a blank post gives "abc", " xyz " gives "xyz", and a blank post with
    // name.reset=true gives null.
    if ("true".equals(ctx.formParam(name + ".reset"))) {
      return blankToNull(ctx.formParam(name));
    }
    return keepIfBlank(ctx.formParam(name), current);
  }

  /**
   * {@code POST /settings/enrich/cache-clear-all} — clear every enrich cache entry (each source)
   * at the effective cache dir. Responds 303 back to {@code /settings/plugins} with the count in the
   * flash.
   */
  public void handleEnrichCacheClearAll(Context ctx) {
    long started = System.nanoTime();
    DiggoSettings settings = SettingsHolder.get();
    Path enrichDir = settings.getEnrich().effectiveCacheDir();
    // Clears every source's entries in the effective directory, whether custom or default, and
    // returns how many entries were removed.
    int cleared = new EnrichCache(enrichDir).clearAll();
    DiggoLog.info(
        log,
        DiggoLog.Kind.SETTINGS,
        "Cleared {} enrich cache entr{} from {} in {}",
        cleared,
        cleared == 1 ? "y" : "ies",
        enrichDir,
        DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000));
    // The count goes back to the plugins page as cleared, where handlePluginsGet reads it for the
    // flash.
    ctx.status(303).header("Location", "/settings/plugins?cleared=" + cleared);
  }

  /**
   * {@code POST /settings/advanced/diggo-cache-clear} — delete the files under the Diggo cache
   * root (the enrich cache only when it uses the default dir), then re-initialise the cache-backed
   * stores.
   */
  public void handleDiggoCacheClear(Context ctx) {
    long started = System.nanoTime();
    DiggoSettings settings = SettingsHolder.get();
    boolean defaultEnrichCache = usesDefaultEnrichCacheDir(settings);
    DiggoCachePaths paths = DiggoCachePaths.os();
    // The flag is passed so the clear handles the enrich cache the same way the stats do.
    int cleared = DiggoCacheMaintenance.clearAll(paths, defaultEnrichCache);
    // The stores are re-initialised after the files are deleted, then the callback fires, so
    // listeners run against freshly opened stores.
    reinitDiggoCacheStores(settings);
    onDiggoCacheCleared.run();
    DiggoLog.info(
        log,
        DiggoLog.Kind.SETTINGS,
        "Cleared {} file(s) from Diggo cache root {} in {}",
        cleared,
        paths.root(),
        DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000));
    ctx.status(303).header("Location", "/settings/advanced?diggoCacheCleared=" + cleared);
  }

  /**
   * Null or blank means no custom enrich cache directory, so the default location is in use.
   */
  private static boolean usesDefaultEnrichCacheDir(DiggoSettings settings) {
    String custom = settings.getEnrich().getCacheDir();
    return custom == null || custom.isBlank();
  }

  /**
   * Migration runs first, before any store is initialised; each store is then reopened from the
   * path that the settings or DiggoPaths give it.
   */
  static void reinitDiggoCacheStores(DiggoSettings settings) {
    DiggoCachePaths paths = DiggoCachePaths.os();
    DiggoCacheMigrator.migrate(paths);
    DuplicateDismissalStore.init(settings.getDuplicates().dismissalsPath());
    ArtistDismissalStore.init(settings.getArtists().dismissalsPath());
    GenreDismissalStore.init(settings.getGenres().dismissalsPath());
    GenreMappingStore.init(DiggoPaths.genreMappingsFile());
    LowBitrateDeezerDismissalStore.init(DiggoPaths.lowBitrateDeezerDismissalsFile());
    RenameOfferDecisions.init(DiggoPaths.renameOfferDecisionsFile());
  }

  /**
   * {@code POST /settings/backups/clean} — manually remove every backup DB older than the configured
   * retention. Responds with a flash of how many files were deleted.
   */
  public void handleBackupsClean(Context ctx) {
    // Deletes backups older than the configured retention in the backup path or its default; the
    // number deleted is flashed on the advanced page.
    BackupSettings backup = SettingsHolder.get().getBackup();
    int deleted =
        fr.zalritia.diggo.lib.internal.safety.BackupManager.cleanOlderThan(
            backup.pathOrDefault(), backup.getRetentionDays());
    log.info("Manually cleaned {} old backup(s)", deleted);
    ctx.status(303).header("Location", "/settings/advanced?backupsCleaned=" + deleted);
  }

  private Map<String, Object> libraryIndexParams(DiggoSettings settings, boolean saved, String error) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    String providerId = activeProviderId.get();
    params.put("activeProviderId", providerId);
    params.put("activeProviderLabel", providerLabel(providerId));
    params.put("rekordboxVersion", WebLayoutInfo.rekordboxVersionTested());
    LibraryResolution resolution = libraryResolution.get();
    // Rekordbox counts as configured whenever the current resolution is not the demo library.
    params.put("rekordboxConfigured", !resolution.demo());
    params.put("filesystemConfigured", filesystemConfigured(settings));
    // A null report supplier gives a null schemaReport parameter.
    params.put("schemaReport", schemaReport == null ? null : schemaReport.get());
    return params;
  }

  /**
   * EffectivePaths decides the root, including any fallback when rename.rootDir is unset.
   */
  static String musicRootForDisplay(DiggoSettings settings) {
    return EffectivePaths.of(settings).musicRoot().toString();
  }

  /**
   * True only when rename.rootDir is set and names an existing directory; a string that cannot be
   * a path reads false instead of throwing.
   */
  static boolean filesystemConfigured(DiggoSettings settings) {
    String root = settings.getRename().getRootDir();
    if (root == null || root.isBlank()) {
      return false;
    }
    try {
      return java.nio.file.Files.isDirectory(java.nio.file.Path.of(root));
    } catch (java.nio.file.InvalidPathException e) {
      return false;
    }
  }

  private Map<String, Object> libraryProviderParams(
      DiggoSettings settings,
      String providerId,
      LibrarySettingsPanel panel,
      boolean saved,
      String error) {
    Map<String, Object> params = new java.util.HashMap<>();
    params.put("settings", settings);
    params.put("providerId", providerId);
    params.put("providerLabel", providerLabel(providerId));
    // active tells the template whether saving this panel can trigger a library reopen.
    params.put("active", providerId.equals(activeProviderId.get()));
    params.put("saved", saved);
    params.put("error", error != null ? error : "");
    params.put(
        "panelHtml",
        new TrustedHtmlFragment(panel.renderHtml(buildViewContext(settings, providerId))));
    return params;
  }

  private LibrarySettingsViewContext buildViewContext(DiggoSettings settings, String panelProviderId) {
    // A blank library rekordbox path falls back to the database path, the same fallback
    // panelOpenWouldChange uses.
    String rbPath = settings.getLibrary().getRekordbox().getPath();
    if (rbPath == null || rbPath.isBlank()) {
      rbPath = settings.getDatabase().getPath();
    }
    String musicRoot = musicRootForDisplay(settings);
    List<String> extras = settings.getLibrary().getFilesystem().getExtraRoots();
    // Null extra roots become an immutable empty list so panels never receive null.
    if (extras == null) {
      extras = java.util.List.of();
    }
    Map<String, String> labels =
        java.util.Map.of(
            "path", Messages.t("settings.library.panel.rekordbox.path"),
            "primary", Messages.t("settings.library.panel.filesystem.primary"),
            "extraRoots", Messages.t("settings.library.panel.filesystem.extra_roots"),
            "browse", Messages.t("settings.browse"),
            "primaryHint", Messages.t("settings.library.panel.filesystem.primary_hint"),
            "musicSettings", Messages.t("settings.library.panel.filesystem.music_settings"),
            "back", Messages.t("settings.panel.back"),
            "save", Messages.t("settings.library.panel.save"));
    // The context carries the currently active provider id, which panels can compare with their
    // own.
    return new LibrarySettingsViewContext(
        activeProviderId.get(),
        rbPath,
        musicRoot,
        extras,
        labels);
  }

  /**
   * When no translation exists, Messages.t returns the key itself, and the raw id is shown
   * instead; for example, "filesystem" with no entry displays as "filesystem".
   */
  private static String providerLabel(String providerId) {
    String key = "settings.library.provider." + providerId;
    String translated = Messages.t(key);
    return translated.equals(key) ? providerId : translated;
  }

  /**
   * Keeps the first value of each form name, matching what the panels read.
   */
  private static Map<String, String> formParams(Context ctx) {
    Map<String, String> form = new java.util.HashMap<>();
    for (String name : ctx.formParamMap().keySet()) {
      form.put(name, ctx.formParam(name));
    }
    return form;
  }

  private static void applyMusicForm(Context ctx, DiggoSettings settings) {
    // A blank root is ignored, so this form cannot clear the primary root.
    String rootDir = blankToNull(ctx.formParam("rename.rootDir"));
    if (rootDir != null) {
      settings.getRename().setRootDir(rootDir);
    }
    // The relocate directories are always set from the raw text field, even when it was not
    // posted.
    settings.getRename().setRelocateSearchDirsFromText(ctx.formParam("rename.relocateSearchDirs"));
  }

  /**
   * Only the parts the panel returned are applied; an empty Optional leaves that setting
   * unchanged.
   */
  private static void applyPanelPatch(DiggoSettings settings, LibrarySettingsApplyResult result) {
    result.rekordboxPath().ifPresent(path -> settings.getLibrary().getRekordbox().setPath(path));
    result.extraRoots().ifPresent(roots -> settings.getLibrary().getFilesystem().setExtraRoots(roots));
  }

  private static void syncLegacyDatabasePath(DiggoSettings settings) {
    // A blank library path leaves the database path as it was.
    String path = settings.getLibrary().getRekordbox().getPath();
    if (path != null && !path.isBlank()) {
      settings.getDatabase().setPath(path);
    }
  }

  /** Drop the primary music root from the extra library roots. */
  private static void stripPrimaryFromLibraryExtras(final DiggoSettings settings) {
    final Path primary = settings.getRename().rootDirOrNull();
    final List<String> raw = settings.getLibrary().getFilesystem().getExtraRoots();
    // A null or empty list is left as it is.
    if (raw == null || raw.isEmpty()) {
      return;
    }
    final List<Path> paths = new ArrayList<>();
    // Blank lines are dropped and the others trimmed before being handed to
    // LibraryRoots.stripPrimary.
    for (final String line : raw) {
      if (line != null && !line.isBlank()) {
        paths.add(Path.of(line.trim()));
      }
    }
    final List<Path> stripped = fr.zalritia.diggo.lib.library.LibraryRoots.stripPrimary(primary, paths);
    final List<String> kept = stripped.stream().map(Path::toString).toList();
    settings.getLibrary().getFilesystem().setExtraRoots(kept);
  }

  /**
   * For "rekordbox", a blank old path falls back to the database path before comparing. For
   * example, an old library path that is blank with a database path of "/x/db", and a new path of
   * "/x/db", means no reopen. For "filesystem" the extra roots are compared after normalising.
   * Every other provider returns false.
   */
  private boolean panelOpenWouldChange(DiggoSettings before, DiggoSettings after, String providerId) {
    if ("rekordbox".equals(providerId)) {
      String beforePath = before.getLibrary().getRekordbox().getPath();
      String afterPath = after.getLibrary().getRekordbox().getPath();
      if (beforePath == null || beforePath.isBlank()) {
        beforePath = before.getDatabase().getPath();
      }
      return !nullToEmpty(beforePath).equals(nullToEmpty(afterPath));
    }
    if ("filesystem".equals(providerId)) {
      return !extraRootsEqual(
          before.getLibrary().getFilesystem().getExtraRoots(),
          after.getLibrary().getFilesystem().getExtraRoots());
    }
    return false;
  }

  /**
   * The comparison keeps order, so the same roots in a different order count as a change.
   */
  private static boolean extraRootsEqual(List<String> a, List<String> b) {
    List<String> left = normalizeRootStrings(a);
    List<String> right = normalizeRootStrings(b);
    return left.equals(right);
  }

  private static List<String> normalizeRootStrings(List<String> raw) {
    if (raw == null || raw.isEmpty()) {
      return List.of();
    }
    List<String> out = new ArrayList<>();
    for (String line : raw) {
      if (line == null || line.isBlank()) {
        continue;
      }
      // Each root is trimmed, made absolute and normalised, so "/music/./dj" and "/music/dj"
      // compare equal. A relative root is resolved against the working directory.
      out.add(Path.of(line.trim()).toAbsolutePath().normalize().toString());
    }
    return out;
  }

  private static String nullToEmpty(String value) {
    // Strips as well, so " /x " and "/x" compare equal.
    return value == null ? "" : value.strip();
  }

  /**
   * The IOException is returned rather than thrown, so callers can pick the status and message.
   */
  private Optional<IOException> saveSettingsOnly(DiggoSettings settings) {
    try {
      DiggoSettingsWriter.save(settings);
      return Optional.empty();
    } catch (IOException e) {
      return Optional.of(e);
    }
  }

  private Optional<IOException> saveWithLibraryRollback(
      DiggoSettings beforeOpen,
      String providerBeforeOpen,
      DiggoSettings settingsToPersist) {
    try {
      DiggoSettingsWriter.save(settingsToPersist);
      return Optional.empty();
    } catch (IOException e) {
      // On a failed write the previous provider is reopened from the pre-open snapshot. If that
      // reopen also fails it is only logged, and the save error is still returned.
      log.warn(
          "Could not save settings after library hot-swap; rolling back to provider {}: {}",
          providerBeforeOpen,
          e.toString());
      Optional<String> rollbackError = libraryOpen.apply(providerBeforeOpen, beforeOpen);
      if (rollbackError.isPresent()) {
        log.error("Library rollback after failed settings save also failed: {}", rollbackError.get());
      }
      // The live library fields are then copied back from the snapshot, so the settings in memory
      // match the library that was reopened.
      restoreLibraryStateFromSnapshot(settingsToPersist, beforeOpen);
      return Optional.of(e);
    }
  }

  /**
   * Copies back exactly the six library-related fields that snapshotForLibraryOpen copies, other
   * than the rename template, making fresh copies of the lists.
   */
  private static void restoreLibraryStateFromSnapshot(DiggoSettings target, DiggoSettings snapshot) {
    target.getLibrary().setProviders(new ArrayList<>(snapshot.getLibrary().getProviders()));
    target.getLibrary().getRekordbox().setPath(snapshot.getLibrary().getRekordbox().getPath());
    var extras = snapshot.getLibrary().getFilesystem().getExtraRoots();
    target.getLibrary().getFilesystem().setExtraRoots(extras == null ? null : new ArrayList<>(extras));
    target.getDatabase().setPath(snapshot.getDatabase().getPath());
    target.getRename().setRootDir(snapshot.getRename().getRootDir());
    target.getRename().setRelocateSearchDirs(snapshot.getRename().getRelocateSearchDirs());
  }

  /**
   * Builds a new DiggoSettings holding only the library-related fields; everything else keeps its
   * defaults. Lists and the DatabaseSettings are fresh copies, so editing the copy leaves base
   * unchanged.
   */
  static DiggoSettings snapshotForLibraryOpen(DiggoSettings base) {
    DiggoSettings copy = new DiggoSettings();
    fr.zalritia.diggo.lib.settings.DatabaseSettings database =
        new fr.zalritia.diggo.lib.settings.DatabaseSettings();
    database.setPath(base.getDatabase().getPath());
    copy.setDatabase(database);
    copy.getLibrary().setProviders(new ArrayList<>(base.getLibrary().getProviders()));
    copy.getLibrary().getRekordbox().setPath(base.getLibrary().getRekordbox().getPath());
    var extras = base.getLibrary().getFilesystem().getExtraRoots();
    copy.getLibrary().getFilesystem().setExtraRoots(extras == null ? null : new ArrayList<>(extras));
    copy.getRename().setTemplate(base.getRename().getTemplate());
    copy.getRename().setRootDir(base.getRename().getRootDir());
    var relocateRoots = base.getRename().getRelocateSearchDirs();
    copy.getRename().setRelocateSearchDirs(relocateRoots == null ? null : new ArrayList<>(relocateRoots));
    return copy;
  }

  /**
   * Example: "Could not open Rekordbox library: file locked" becomes error.open_library with "file
   * locked". The prefix with no ": " gives the no-detail message, and any other text is returned
   * unchanged.
   */
  static String translateLibraryOpenError(String raw) {
    if (raw == null || raw.isBlank()) {
      return "";
    }
    final String prefix = "Could not open Rekordbox library";
    if (raw.startsWith(prefix + ": ")) {
      // Adding 2 to the prefix length skips the ": " separator, leaving only the detail.
      return Messages.t("error.open_library", raw.substring(prefix.length() + 2));
    }
    if (raw.startsWith(prefix)) {
      return Messages.t("error.open_library_nodetail");
    }
    return raw;
  }

  private static String formatBackupStats(fr.zalritia.diggo.lib.internal.safety.BackupManager.BackupStats stats) {
    // Zero backups give the none message; one and several use separate keys, so languages can word
    // the singular apart.
    if (stats.count() == 0) {
      return Messages.t("settings.backup.none");
    }
    final String size = formatBytes(stats.totalBytes());
    if (stats.count() == 1) {
      return Messages.t("settings.backup.count_one", stats.count(), size);
    }
    return Messages.t("settings.backup.count_many", stats.count(), size);
  }

  private static String formatDiggoCacheStats(final DiggoCacheMaintenance.Stats stats) {
    // Same zero, one and many split as the backup label, keyed on the file count.
    if (stats.fileCount() == 0) {
      return Messages.t("settings.diggo_cache.none");
    }
    final String size = formatBytes(stats.totalBytes());
    if (stats.fileCount() == 1) {
      return Messages.t("settings.diggo_cache.count_one", stats.fileCount(), size);
    }
    return Messages.t("settings.diggo_cache.count_many", stats.fileCount(), size);
  }

  /**
   * Binary units with one decimal. Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5 x
   * 1024^3 gives "5.0 GB". Locale.US keeps the decimal point whatever the default locale.
   */
  private static String formatBytes(final long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    if (bytes < 1024L * 1024) {
      return String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0);
    }
    if (bytes < 1024L * 1024 * 1024) {
      return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
    return String.format(java.util.Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
  }

  /**
   * Non-blank values come back stripped, so "  /music " is stored as "/music".
   */
  private static String blankToNull(String value) {
    return value == null || value.isBlank() ? null : value.strip();
  }

  /**
   * Keep the stored value when the submitted one is blank — so an untouched masked secret field is
   * preserved rather than wiped on save.
   */
  private static String keepIfBlank(String submitted, String existing) {
    return submitted == null || submitted.isBlank() ? existing : submitted.strip();
  }
}
