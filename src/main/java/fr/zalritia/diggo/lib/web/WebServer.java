/*
 * Hosts the local web UI. It resolves and opens one track library (a Rekordbox database, a demo
 * copy of one, or a filesystem music root), builds a search index, caches and a similarity index
 * over that library, and registers every HTTP route on a Javalin server bound to 127.0.0.1. Route
 * handlers are built lazily by accessor methods and mostly reach the library, index and caches
 * through suppliers. A library swap or post-write refresh therefore only rebuilds that shared
 * state and nulls the handlers that captured values directly. start must run before any route is
 * served: it binds process-wide gates and stores and starts background executors, and stop closes
 * them and restores the previously bound write gate and pending-edit store.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.chat.ChatAvailabilities;
import fr.zalritia.diggo.chat.ChatModelLists;
import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.chat.ChatSessionStore;
import fr.zalritia.diggo.chat.ChatStartupProbe;
import fr.zalritia.diggo.chat.ChatToolBridge;
import fr.zalritia.diggo.chat.UiApplyGate;
import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.core.ArtistDismissalStore;
import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.DeezerStartupValidator;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.EditorArtworkStore;
import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.GenreDismissalStore;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.LoggingConfigurator;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.PlaylistFolderExportService;
import fr.zalritia.diggo.core.PluginsStartupStatus;
import fr.zalritia.diggo.core.RenameHistoryStore;
import fr.zalritia.diggo.core.RenameOfferDecisions;
import fr.zalritia.diggo.core.RenameOfferService;
import fr.zalritia.diggo.core.SearchService;
import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.alternatives.AlternativesSearchService;
import fr.zalritia.diggo.core.cleaning.CleaningDashboardService;
import fr.zalritia.diggo.core.cleaning.CleanupAdvice;
import fr.zalritia.diggo.core.cleaning.CleanupParallelGatherer;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.LibraryFactsRefresher;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.core.cleaning.LibraryWarmup;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.deezer.DeezerVersionFinder;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceService;
import fr.zalritia.diggo.core.discover.DiscoverHistory;
import fr.zalritia.diggo.core.discover.DiscoverSearchService;
import fr.zalritia.diggo.core.discover.LibraryMatcher;
import fr.zalritia.diggo.core.download.AlternativeJobStore;
import fr.zalritia.diggo.core.download.batch.BatchItem;
import fr.zalritia.diggo.core.download.batch.BatchStore;
import fr.zalritia.diggo.core.firststeps.FirstStepsCandidates;
import fr.zalritia.diggo.core.firststeps.FirstStepsTracker;
import fr.zalritia.diggo.core.license.DefaultLicenseService;
import fr.zalritia.diggo.core.license.Feature;
import fr.zalritia.diggo.core.license.LicenseActivationService;
import fr.zalritia.diggo.core.license.LicenseCache;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseWriteGate;
import fr.zalritia.diggo.core.license.PolarClient;
import fr.zalritia.diggo.core.license.PolarConfig;
import fr.zalritia.diggo.core.license.SyncLedger;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.core.onboarding.EnrichCatalog;
import fr.zalritia.diggo.core.onboarding.EnrichRecommender;
import fr.zalritia.diggo.core.onboarding.LocalAssetsProbe;
import fr.zalritia.diggo.core.onboarding.OnboardingApplier;
import fr.zalritia.diggo.core.onboarding.RekordboxProbe;
import fr.zalritia.diggo.core.readiness.TrackReadiness;
import fr.zalritia.diggo.core.readonly.ReadOnlyMonitor;
import fr.zalritia.diggo.core.rekordbox.OsRekordboxLauncher;
import fr.zalritia.diggo.core.rekordbox.RekordboxLauncher;
import fr.zalritia.diggo.core.soiree.SoireeBundleInbox;
import fr.zalritia.diggo.core.tagsync.TagSyncStore;
import fr.zalritia.diggo.core.timesaved.TimeSavedTracker;
import fr.zalritia.diggo.core.tools.ApplyTokenStore;
import fr.zalritia.diggo.core.tools.CleanupToolSnapshot;
import fr.zalritia.diggo.core.tools.DiggoToolContext;
import fr.zalritia.diggo.core.tools.DiggoToolService;
import fr.zalritia.diggo.lib.LibraryReadOnlyException;
import fr.zalritia.diggo.lib.LibraryResolution;
import fr.zalritia.diggo.lib.LibraryResolver;
import fr.zalritia.diggo.lib.alternatives.AlternativesSidecarStore;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.catalog.CatalogSessionCache;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampDownloader;
import fr.zalritia.diggo.lib.download.deezer.DeezerDownloader;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.fx.EcbRatesFetcher;
import fr.zalritia.diggo.lib.fx.ExchangeRatesService;
import fr.zalritia.diggo.lib.fx.ExchangeRatesStore;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.LibraryProvider;
import fr.zalritia.diggo.lib.library.LibraryProviders;
import fr.zalritia.diggo.lib.library.LibraryRoots;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.library.WriteGate;
import fr.zalritia.diggo.lib.library.WriteGates;
import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.TrackMetadataWriteHooks;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.search.TrackSearchIndex;
import fr.zalritia.diggo.lib.settings.BackupSettings;
import fr.zalritia.diggo.lib.settings.DiggoCacheMigrator;
import fr.zalritia.diggo.lib.settings.DiggoCachePaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.EnrichSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.PurgeSettingsPolicies;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.mcp.DiggoMcpAccessServlet;
import fr.zalritia.diggo.mcp.DiggoMcpServer;
import fr.zalritia.diggo.provider.bandcamp.BandcampCookieHandlers;
import fr.zalritia.diggo.provider.deezer.DeezerArlHandlers;
import fr.zalritia.diggo.provider.spotify.SpotifyCredentialVerifier;
import fr.zalritia.diggo.wiring.AlternativesSourcesFactory;
import fr.zalritia.diggo.wiring.DownloadersFactory;
import fr.zalritia.diggo.wiring.EnrichSourcesFactory;
import fr.zalritia.diggo.wiring.LlmProviders;
import fr.zalritia.diggo.wiring.ProviderRuntimes;
import fr.zalritia.diggo.wiring.StyleAnalyzers;

import gg.jte.ContentType;
import gg.jte.TemplateEngine;

import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.http.staticfiles.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers that need the library receive suppliers such as () -> library rather than the instance,
 * so they see a replacement after a swap without being rebuilt. The enrich wizard and playlist
 * export handlers capture the library value directly, and resetLibraryHandlers nulls them so the
 * next request rebuilds them against the current library.
 */
public class WebServer {
    private static final Logger log = LoggerFactory.getLogger(WebServer.class);
    /**
     * Provider ids as registered with LibraryProviders and listed in settings. Only these two ids
     * get special handling in this class: the Rekordbox id gets backups and demo detection, and
     * the filesystem id gets extra roots and a music-root location.
     */
    static final String PROVIDER_REKORDBOX = "rekordbox";
    static final String PROVIDER_FILESYSTEM = "filesystem";

    /**
     * Port requested at construction. getPort prefers the port reported by the running server, so
     * a requested 0 resolves to the port Jetty actually bound.
     */
    private final int port;
    /**
     * Explicit database path from the constructor. When it is non-null, configuredRekordboxPath
     * returns it ahead of anything in settings.
     */
    private final Path dbPath;
    /**
     * True when a BackupManager was injected. swapLibrary and openLibraryFromSettings then reuse
     * it for every database instead of creating a manager per database and taking a startup
     * backup.
     */
    private final boolean backupManagerProvided;
    private Javalin app;
    private TrackLibrary library;
    private TemplateEngine templates;
    private TracksBrowserService browser;
    private TrackSearchIndex trackSearchIndex;
    /**
     * Built once and rebuilt in place after every search-index rebuild. It is closed when a
     * rebuild fails and when the search index is closed.
     */
    private final CleanupSimilarityIndex similarityIndex = new CleanupSimilarityIndex();
    private final Clock clock = Clock.systemUTC();
    private TrackIndexSync trackIndexSync;
    private SearchService searchService;
    private FacetService facetService;
    private LibraryWarmup libraryWarmup;
    private LibraryFactsRefresher factsRefresher;
    /**
     * Becomes true after the first rebuildSearchIndex, so the "Library loaded" timing line is
     * logged once per process and later rebuilds skip the nanoTime measurement.
     */
    private volatile boolean libraryStartupLogged;
    /**
     * stop can run twice, once when called directly and once from the JVM shutdown hook. This flag
     * keeps the shutdown log line to a single occurrence.
     */
    private volatile boolean lifecycleShutdownLogged;
    /**
     * Location of the open library: the database file for Rekordbox, or the normalized music root
     * for the filesystem provider. It stays null until start, and gateSchemaDrift and schemaReport
     * do nothing while it is null.
     */
    private Path resolvedDbPath;
    /**
     * Last Rekordbox database path in use. It is set during start even when a filesystem library
     * ends up active, so resolveRekordboxPath still has a path when switching back to Rekordbox.
     */
    private Path rekordboxDbPath;
    private String activeProviderId = PROVIDER_REKORDBOX;
    /**
     * Outcome of LibraryResolver during start. Swaps to a Rekordbox database replace it with a
     * CONFIGURED resolution, and filesystem swaps leave it unchanged.
     */
    private LibraryResolution libraryResolution;
    /**
     * Null until start unless one was injected. It is replaced by swaps that create a new manager,
     * and it is kept as is by filesystem swaps, which pass null.
     */
    private BackupManager backupManager;
    /**
     * Incremented once per hot swap inside the write coordinator's exclusive section.
     */
    private long libraryGeneration;
    /**
     * Passed to every handler that writes to the library. swapLibrary, applyLibraryHotSwap and
     * rereadLibrary run their replacement steps through its exclusive method.
     */
    private final WriteCoordinator writeCoordinator = new WriteCoordinator();
    /**
     * Starts as a disabled placeholder so that stop, the read-only gate and the status routes can
     * call it before startReadOnlyMonitor installs a real monitor.
     */
    private volatile ReadOnlyMonitor readOnlyMonitor = ReadOnlyMonitor.disabled();
    private DuplicateMergeWebHandler duplicateMergeHandler;
    private EnrichWizardWebHandler enrichWizardHandler;
    private GenreSuggestionsWebHandler genreSuggestionsHandler;
    private TrackEditorWebHandler trackEditorHandler;
    private final EditorArtworkStore editorArtworkStore = new EditorArtworkStore();
    private DownloadWebHandler downloadHandler;
    /**
     * Prepared batch plans, looked up by id in batchSeams. An unknown id there raises
     * IllegalStateException.
     */
    private final BatchPlanStore batchPlans = new BatchPlanStore();
    private final BatchStore batchStore = new BatchStore();
    private BatchRunner batchRunner;
    private BatchDownloadWebHandler batchDownloadHandler;
    private DeezerVersionsWebHandler deezerVersionsHandler;
    /**
     * Test seams. Each setter nulls the handlers that captured the previous seam, so the next
     * request rebuilds them; null means production behaviour.
     */
    private Supplier<TrackAudioReplaceService> replaceServiceOverride;
    private DeezerVersionFinder deezerVersionFinderOverride;
    private Supplier<TrackLibrary> trackLibraryOverride;
    private PlaylistExportWebHandler playlistExportHandler;
    private RenameWebHandler renameHandler;
    private RenameOfferWebHandler renameOfferHandler;
    private RenameAfterWrite renameAfterWriteHook;
    private RenameOfferService renameOfferService;
    private CleanupWebHandler cleanupHandler;
    private TagSyncWebHandler tagSyncHandler;
    private TracksWebHandler tracksHandler;
    /**
     * Per-source catalog sessions. The settings handler invalidates the "deezer" or "bandcamp"
     * entry when that source's credential changes.
     */
    private final CatalogSessionCache catalogSessionCache = new CatalogSessionCache();

    CatalogSessionCache catalogSessionCache() {
        return catalogSessionCache;
    }
    private PlaylistsWebHandler playlistsHandler;
    private SoireesWebHandler soireesHandler;
    /**
     * Volatile because the tracks and soirées handlers read it through suppliers, possibly on
     * other threads, after a test override replaces it.
     */
    private volatile RekordboxLauncher rekordboxLauncher = OsRekordboxLauncher.forCurrentOs();
    private AlternativesWebHandler alternativesHandler;
    private AlternativeDownloadWebHandler alternativeDownloadHandler;
    private AlternativeDownloadJobsWebHandler alternativeDownloadJobsHandler;
    private AlternativeJobRunner alternativeJobRunner;
    private final AlternativeJobStore alternativeJobStore = new AlternativeJobStore();
    private AlternativesSearchService alternativesService;
    /**
     * Test overrides for alternatives search. Setting or clearing them nulls alternativesService
     * and its handler so the next request rebuilds them with the new sources and cache directory.
     */
    private Supplier<List<AlternativesSource>> alternativesSourcesOverride;
    private Path alternativesCacheDirOverride;
    /**
     * Runs ownership warming on one daemon thread named bandcamp-ownership-warm, so queued
     * warm-ups never keep the JVM alive. Each run calls warmBandcampOwnership.
     */
    private final BandcampOwnershipWarmer bandcampWarmer = new BandcampOwnershipWarmer(
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "bandcamp-ownership-warm");
                t.setDaemon(true);
                return t;
            }),
            this::warmBandcampOwnership);
    private Supplier<List<AlternativesSource>> discoverSourcesOverride;
    private Path discoverHistoryDirOverride;
    private DiscoverSearchWebHandler discoverSearchHandler;
    private StatsWebHandler statsHandler;
    private SettingsWebHandler settingsHandler;
    private SpotifyWizardWebHandler spotifyWizardHandler;
    private BandcampWizardWebHandler bandcampWizardHandler;
    /**
     * Package-visible and read on every call through the lambda given to SpotifyWizardWebHandler.
     * Replacing it takes effect even after that handler exists.
     */
    Supplier<SpotifyCredentialVerifier> spotifyVerifier = SpotifyWizardWebHandler::productionVerifier;
    private EffnetPluginWebHandler effnetPluginHandler;
    private DevTryWebHandler devTryHandler;
    private ProviderWebMount providerWebMount;
    private DevWebHandler devHandler;
    private HelpWebHandler helpHandler;
    private CueDataJson cueDataJson;

    private final CleaningDashboardService cleaningService = new CleaningDashboardService();

    /**
     * Rename planning state. It is reset on every library swap because its plans refer to tracks
     * of the previous library.
     */
    RenameSessionService renameSession = new RenameSessionService();
    private final RenameHistoryStore renameHistory = RenameHistoryStore.defaultStore();
    private final RecentPlaylistsStore recentPlaylistsStore = new RecentPlaylistsStore();
    private TrackListCache trackListCache;

    /**
     * Settings are read and saved through SettingsHolder and DiggoSettingsWriter. The third
     * supplier enables soirée-related steps only once a library is open and its capabilities allow
     * soirées, and it returns false before start opens one.
     */
    private final FirstStepsTracker firstStepsTracker = new FirstStepsTracker(
            SettingsHolder::get,
            DiggoSettingsWriter::save,
            () -> library != null && LibraryViewSupport.showSoirees(library.capabilities()));

    private final TimeSavedTracker timeSavedTracker = TimeSavedTracker.system();

    private LicenseService licenseService;
    private OnboardingWebHandler onboardingHandler;
    /**
     * Test overrides; passing null to the matching override method restores these defaults.
     */
    private EnrichRecommender.LocalAssets onboardingLocalAssets = LocalAssetsProbe::present;
    private SourceConnectWebHandler sourceConnectHandler;
    private OnboardingLicenseActivator onboardingLicenseActivator = this::defaultOnboardingActivation;
    private LicenseWebHandler licenseHandler;
    /**
     * Executors created in start and shut down with shutdownNow in stop, which then nulls the
     * fields.
     */
    private java.util.concurrent.ScheduledExecutorService licenseRefresher;
    private java.util.concurrent.ScheduledExecutorService soireeBundleWatcher;
    private SoireeBundleInbox soireeBundleInbox;
    /**
     * Values returned by the process-wide bind calls in start. stop binds them back so the global
     * write gate and pending-edit store return to what they were before this server started.
     */
    private WriteGate previousWriteGate;
    private PendingFileEdits previousPendingEdits;
    private SetupWebHandler setupHandler;
    private SchemaDriftWebHandler schemaDriftHandler;
    private ChatWebHandler chatHandler;
    private BackgroundTasksWebHandler backgroundTasksHandler;
    private CrashReportWebHandler crashReportHandler;
    private WhatsNewWebHandler whatsNewHandler;
    private HelpDocsService helpDocs;
    private DiggoToolService chatTools;
    private UiApplyGate chatGate;
    private ChatToolBridge chatBridge;
    private ChatSessionStore chatSessions;
    /**
     * Shared by every ChatService built in chatService, so availability states and model lists
     * survive across the per-request service instances.
     */
    private final ChatAvailabilities chatAvailabilities = new ChatAvailabilities();
    private final ChatModelLists chatModelLists = new ChatModelLists();
    private java.util.function.Function<String, LlmProvider> chatLlmOverride;
    /**
     * Shared with DiggoMcpAccessServlet, which is mounted once, so starting or stopping the MCP
     * server only swaps the reference and never remounts the servlet.
     */
    private final AtomicReference<DiggoMcpServer> mcpServer = new AtomicReference<>();
    private GenreMappingsWebHandler genreMappingsHandler;
    private NotificationsWebHandler notificationsHandler;
    private HomeSuggestWebHandler homeSuggestHandler;

    /**
     * System property that, when set and non-blank, moves the alternatives cache under a
     * per-process subdirectory (see alternativesCacheDir).
     */
    static final String ALTERNATIVES_CACHE_DIR_PROPERTY = "diggo.alternatives.cacheDir";

    public WebServer(int port, Path dbPath) {
        this(port, dbPath, null);
    }

    /**
     * backupManager may be null, in which case start chooses one based on the opened library. The
     * onFlip callback logs each LLM provider availability change with its display name and an up
     * or down mark.
     */
    WebServer(int port, Path dbPath, BackupManager backupManager) {
        this.port = port;
        this.dbPath = dbPath;
        this.backupManagerProvided = (backupManager != null);
        this.backupManager = backupManager;
        chatAvailabilities.onFlip((provider, old, now) -> DiggoLog.info(log, DiggoLog.Kind.SETTINGS,
                "LLM {} {}", LlmProviders.defaults().displayName(provider), now.isUp() ? "✅" : "❌"));
    }

    /**
     * Throws IllegalStateException when the Rekordbox provider is not registered. start needs it
     * for the demo copy and the default location, and the settings handler's cache-clear callback
     * needs it to restore the demo copy.
     */
    private static LibraryProvider rekordboxProvider() {
        return LibraryProviders.find(PROVIDER_REKORDBOX)
                .orElseThrow(() -> new IllegalStateException("Rekordbox library provider is unavailable"));
    }

    /**
     * A filesystem request never carries a backup manager and gets the extra roots (null becomes
     * an empty list). Any other provider gets the given backup manager and no extra roots. Both
     * share the trash directory from current settings.
     */
    private LibraryOpenRequest openRequest(
            String providerId,
            Path location,
            BackupManager backup,
            List<Path> extraRoots) {
        if (PROVIDER_FILESYSTEM.equals(providerId)) {
            List<Path> extras = extraRoots == null ? List.of() : extraRoots;
            return new LibraryOpenRequest(location, null, trashDir(), extras);
        }
        return new LibraryOpenRequest(location, backup, trashDir());
    }

    /**
     * Opens with the currently active provider id and no extra roots.
     */
    private TrackLibrary openLibrary(Path location, BackupManager backup) {
        return openLibrary(activeProviderId, location, backup, List.of());
    }

    private TrackLibrary openLibrary(String providerId, Path location, BackupManager backup) {
        return openLibrary(providerId, location, backup, List.of());
    }

    /**
     * Every open in this class goes through here, so LibraryProviders decides which implementation
     * serves the id and fails for an unknown one.
     */
    private TrackLibrary openLibrary(
            String providerId,
            Path location,
            BackupManager backup,
            List<Path> extraRoots) {
        return LibraryProviders.open(providerId, openRequest(providerId, location, backup, extraRoots));
    }

    String activeProviderId() {
        return activeProviderId;
    }

    TrackLibrary trackLibrary() {
        return library;
    }

    /**
     * Null when no library location is known yet or when the open library offers no schema guard.
     * Otherwise it is the guard's description of the current location.
     */
    private SchemaDriftReport schemaReport() {
        if (resolvedDbPath == null) {
            return null;
        }
        return schemaGuard()
                .map(guard -> guard.describe(resolvedDbPath))
                .orElse(null);
    }

    /**
     * Empty before a library is opened and for providers without a schema guard.
     */
    private Optional<LibrarySchemaGuard> schemaGuard() {
        return library == null ? Optional.empty() : library.schemaGuard();
    }

    /**
     * Reopens the current location with the current backup manager and rebinds layout info, the
     * track list cache and the browser. Every caller runs rebuildSearchIndex right after, because
     * the browser built here still uses the old searchService until that rebuild replaces it and
     * builds a new browser.
     */
    private void rebindWritableLibrary() {
        if (library != null) {
            // The old instance is closed before the same location is reopened.
            library.close();
        }
        // Extra roots are read from current settings on each rebind, so edits to the filesystem
        // extra-roots list take effect the next time the library is reread.
        if (PROVIDER_FILESYSTEM.equals(activeProviderId)) {
            library = openLibrary(
                    activeProviderId,
                    resolvedDbPath,
                    backupManager,
                    extraRootsFromSettings());
        } else {
            library = openLibrary(resolvedDbPath, backupManager);
        }
        // Capabilities, provider id and schema guard are rebound because the layout reads them
        // process-wide and the new instance replaces the old one they came from.
        WebLayoutInfo.bindCapabilities(library.capabilities());
        WebLayoutInfo.bindProviderId(library.providerId());
        WebLayoutInfo.bindSchemaGuard(library.schemaGuard());
        // A fresh cache bound to the new instance; the old cache still points at the closed
        // library.
        trackListCache = new TrackListCache(library);
        browser = new TracksBrowserService(library, searchService);
        // These handlers captured state from the previous instance. Nulling them makes the
        // accessors rebuild them on the next request.
        tracksHandler = null;
        playlistsHandler = null;
        soireesHandler = null;
        alternativesHandler = null;
        alternativesService = null;
        duplicateMergeHandler = null;
        enrichWizardHandler = null;
        genreSuggestionsHandler = null;
        renameHandler = null;
        renameOfferHandler = null;
        renameOfferService = null;
        renameAfterWriteHook = null;
        statsHandler = null;
        settingsHandler = null;
        downloadHandler = null;
        cleanupHandler = null;
        tagSyncHandler = null;
    }

    /**
     * Boot sequence. It probes tools and settings, prepares caches, resolves and opens the
     * library, initializes the file-backed stores, sets up backups, reopens the library with its
     * backup manager and indexes it, installs licensing and other process-wide bindings, and then
     * starts the HTTP server followed by the background monitors. The order matters: routes use
     * the library, templates and licenseService directly, so Javalin starts only after all three
     * exist.
     */
    public void start() {
        FirstStepsView.bind(firstStepsTracker, this::firstStepsCandidates);
        // The probe calls cleanup() only when it is evaluated, so the cleanup handler is not built
        // here.
        firstStepsTracker.setMaintenance(FirstStepsMaintenanceProbe.of(
                () -> cleanup().librarySnapshot().dashboard()));
        // External tool detection runs once at boot. Later code reads the cached results through
        // isAvailable and osFamily.
        FfmpegDetector.probe();
        EssentiaDetector.probe();
        // One settings snapshot drives all boot decisions below. Later reads go through
        // SettingsHolder.get and see any changes saved afterwards.
        DiggoSettings bootSettings = SettingsHolder.get();
        validateDeezerIfConfigured(bootSettings);
        // Cache migration runs before any cache-backed service below is built.
        DiggoCacheMigrator.migrate(DiggoCachePaths.os());
        // An eviction failure is only logged, so start continues. warmIndex on the next line is
        // not guarded, so a failure there aborts start.
        try {
            alternativesService().evict();
        } catch (RuntimeException e) {
            log.warn("Alternatives cache trim failed at startup: {}", e.toString());
        }
        alternativesService().warmIndex();
        crashReport().purgeOldReports();
        // The demo copy is materialized on every start because LibraryResolver needs it as one of
        // its candidates. If it cannot be produced, start fails with IllegalStateException.
        Path demoCache = DiggoPaths.demoDbCacheFile();
        Path demo = rekordboxProvider().materializeDemoLibrary(demoCache).orElseThrow(
                () -> new IllegalStateException("Demo library is unavailable"));
        Path osDefault = rekordboxProvider().defaultLocation().orElse(null);
        Path configuredRekordbox = configuredRekordboxPath(bootSettings);
        // LibraryResolver chooses among the configured path (constructor path, then settings), the
        // provider's default location and the demo copy. rekordboxDbPath takes its choice even if
        // a filesystem library is opened below.
        libraryResolution = LibraryResolver.resolve(configuredRekordbox, osDefault, demo);
        rekordboxDbPath = libraryResolution.path();

        // Throws IllegalStateException when settings list more than one provider or name one that
        // is not registered, so start stops before anything is opened.
        String configuredProvider = configuredProviderId(bootSettings);
        boolean filesystemBootFallback = false;
        // Cleared first so a previous value never survives; the real value is bound after the
        // provider is chosen.
        WebLayoutInfo.bindFilesystemBootFallback(false);
        // A configured filesystem provider whose music root is unset or not a directory falls back
        // to the resolved Rekordbox location, and the fallback flag lets the UI show that. For
        // example, a music root pointing at an unmounted drive boots Rekordbox with
        // filesystemBootFallback = true.
        if (PROVIDER_FILESYSTEM.equals(configuredProvider)) {
            Optional<ResolvedLibraryOpen> filesystemOpen =
                    resolveLibraryOpen(PROVIDER_FILESYSTEM, bootSettings);
            if (filesystemOpen.isPresent()) {
                activeProviderId = PROVIDER_FILESYSTEM;
                ResolvedLibraryOpen target = filesystemOpen.get();
                resolvedDbPath = target.location();
                // Filesystem libraries are opened without a backup manager; only the Rekordbox
                // branch below receives one, later in rebindWritableLibrary.
                library = openLibrary(PROVIDER_FILESYSTEM, target.location(), null, target.extraRoots());
            } else {
                filesystemBootFallback = true;
                activeProviderId = PROVIDER_REKORDBOX;
                resolvedDbPath = libraryResolution.path();
                // Opened without a backup manager because none is chosen yet.
                // rebindWritableLibrary further down reopens it with the manager.
                library = openLibrary(resolvedDbPath, null);
            }
        } else {
            activeProviderId = PROVIDER_REKORDBOX;
            resolvedDbPath = libraryResolution.path();
            library = openLibrary(resolvedDbPath, null);
        }
        // Only the Rekordbox side can be a demo library; a filesystem library is never treated as
        // one, whatever the resolution says.
        boolean demoLibrary = !PROVIDER_FILESYSTEM.equals(activeProviderId)
                && libraryResolution.demo();
        writeCoordinator.setDemoLibrary(demoLibrary);
        WebLayoutInfo.bind(demoLibrary);
        WebLayoutInfo.bindFilesystemBootFallback(filesystemBootFallback);
        WebLayoutInfo.bindCapabilities(library.capabilities());
        WebLayoutInfo.bindProviderId(library.providerId());
        WebLayoutInfo.bindSchemaGuard(library.schemaGuard());
        trackListCache = new TrackListCache(library);
        // The cue data reads the library through a supplier, so it follows later swaps without
        // being rebuilt.
        cueDataJson = new CueDataJson(() -> library);
        // The file-backed stores are initialized before the first request, and their paths come
        // from the boot snapshot of settings.
        DuplicateDismissalStore.init(bootSettings.getDuplicates().dismissalsPath());
        ArtistDismissalStore.init(bootSettings.getArtists().dismissalsPath());
        GenreDismissalStore.init(bootSettings.getGenres().dismissalsPath());
        GenreMappingStore.init(DiggoPaths.genreMappingsFile());
        LowBitrateDeezerDismissalStore.init(DiggoPaths.lowBitrateDeezerDismissalsFile());
        RenameOfferDecisions.init(DiggoPaths.renameOfferDecisionsFile());
        // Any metadata write through the shared hooks marks the tag-sync state stale, whichever
        // handler performed it.
        TrackMetadataWriteHooks.setOnUpdated(trackId -> TagSyncStore.get().markStale());
        PurgeSettingsPolicies.installFromHolder();
        templates = TemplateEngine.createPrecompiled(ContentType.Html);
        // Only runs when no manager was injected. Filesystem and demo libraries get skip managers.
        // A real Rekordbox database gets a directory-backed manager, a startup backup of the file,
        // and retention-based cleanup of old backups.
        if (backupManager == null) {
            if (PROVIDER_FILESYSTEM.equals(activeProviderId)) {
                backupManager = BackupManager.skip("filesystem library");
            } else if (libraryResolution.demo()) {
                backupManager = BackupManager.skip("demo library");
            } else {
                BackupSettings bs = bootSettings.getBackup();
                backupManager = BackupManager.forDirectory(bs.pathOrDefault());
                backupManager.performStartupBackup(resolvedDbPath);
                autoCleanBackupsIfEnabled();
            }
        }
        // Reopens the library now that backupManager is set, then indexes it. At this point app is
        // still null, so rebuildSearchIndex does not start the warmup; start does that after the
        // server is up.
        rebindWritableLibrary();
        rebuildSearchIndex();
        // The purge runs only for a real Rekordbox library. Boolean.parseBoolean treats any value
        // other than "true" (ignoring case) as false, so -Ddiggo.alternatives.startupPurge=no also
        // disables it; the default is "true".
        if (!demoLibrary && PROVIDER_REKORDBOX.equals(activeProviderId)
                && Boolean.parseBoolean(System.getProperty(
                        "diggo.alternatives.startupPurge", "true"))) {
            startAlternativeDismissalsPurge();
        }

        // The license service saves settings through a callback that rethrows any IOException as
        // UncheckedIOException. It gets its own UTC clock and an instance name derived from the
        // host.
        PolarConfig licenseConfig = PolarConfig.load();
        licenseService = new DefaultLicenseService(
                SettingsHolder::get,
                settings -> {
                    try {
                        DiggoSettingsWriter.save(settings);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                },
                PolarClient.create(licenseConfig),
                licenseConfig,
                LicenseCache.forDefaultLocation(),
                SyncLedger.forDefaultLocation(),
                Clock.systemUTC(),
                licenseInstanceName());
        WebLicenseInfo.bind(licenseService);
        WebLicenseInfo.bindConfig(licenseConfig);
        // From here on, writes pass through the license-based gate. The previously bound gate is
        // kept so stop can restore it.
        previousWriteGate = WriteGates.bind(new LicenseWriteGate(licenseService));
        previousPendingEdits = PendingFileEdits.bind(PendingFileEdits.forDefaultLocation());
        startLicenseRefresher();

        // Exchange rates, the editor artwork wipe and the friends entitlement are bound before the
        // server starts serving pages that may use them.
        startExchangeRates();
        startEditorArtworkWipe();
        PluginEntitlements.bindFriends(WebLicenseInfo::canDeezerDownload);

        // The readiness check reads current settings each time it runs, so enabling the analyzer
        // later needs no rebinding.
        EnrichSettings.bindDefaultReadiness("effnet",
                () -> StyleAnalyzers.ready("effnet", SettingsHolder.get()));
        // The resolver is fetched from the mapping store on every call, so mapping edits apply
        // without rebinding.
        GenreResolvers.bind(() -> GenreMappingStore.get().resolver());

        // Chat providers are probed once here and their states are logged together with the plugin
        // status. Any unknown configured provider produces a warning first (see
        // probeChatAtStartup).
        PluginsStartupStatus.logStatus(bootSettings, probeChatAtStartup(bootSettings));
        LoggingConfigurator.attachRingBufferAppender();

        // The MCP server starts only when the feature flag is on. It can be toggled later through
        // applyMcpServerEnabled without restarting the web server.
        if (SettingsHolder.get().getFeatures().isMcpServer()) {
            startMcpServer();
        }

        // Javalin is created and started only after the library, templates and licenseService
        // exist, because routes use them directly.
        app = Javalin.create(config -> configureJavalin(config));
        app.start();
        DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Web UI listening on http://127.0.0.1:{}", getPort());
        // Warmup, the read-only monitor and the soirée watcher start after the server is
        // listening; the warmup is skipped inside rebuildSearchIndex while app is still null.
        startLibraryWarmup();
        startReadOnlyMonitor();
        startSoireeBundleWatcher();

        // stop is also registered as a JVM shutdown hook, so it can run twice. The shutdown log
        // line is guarded by lifecycleShutdownLogged so it appears once.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    /**
     * Builds the tool context shared by chat tools and the MCP server. Most arguments are
     * suppliers evaluated at call time, but isDemoLibrary() is evaluated once here, so a context
     * built before a swap keeps the demo flag it had then.
     */
    private DiggoToolContext newToolContext() {
        return new DiggoToolContext(
                () -> library, isDemoLibrary(),
                () -> {
                    // Tools report writes as blocked while the user has chosen read-only mode for
                    // the detected schema drift.
                    if (WebLayoutInfo.schemaDriftDecision() == SchemaDriftDecision.READ_ONLY) {
                        return Optional.of("Schema drift: library is read-only for this session");
                    }
                    return Optional.empty();
                },
                () -> libraryWriteRefresh().afterWrite(WriteEffects.ALL),
                new ApplyTokenStore(),
                () -> fr.zalritia.diggo.wiring.EnrichSourcesFactory.fromSettings(SettingsHolder.get()),
                () -> SettingsHolder.get().getDuplicates().trashDirPath(),
                () -> fr.zalritia.diggo.lib.settings.EffectivePaths.of(SettingsHolder.get()).musicRoot(),
                () -> SettingsHolder.get().getRename().getTemplate(),
                () -> searchService,
                () -> facetService,
                this::cleanupToolSnapshot,
                () -> "http://127.0.0.1:" + port,
                () -> help().search(),
                Messages::resolvedLanguage);
    }

    /**
     * Reuses the cleanup handler's library snapshot, so tools see the same dashboard and totals as
     * the cleanup and home pages, with Diggoscore inclusion taken from current settings.
     */
    private CleanupToolSnapshot cleanupToolSnapshot() {
        var snap = cleanup().librarySnapshot();
        return new CleanupToolSnapshot(
                snap.dashboard(),
                snap.stats().totalTracks(),
                fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion
                        .from(SettingsHolder.get().getDiggoscore()));
    }

    /**
     * The reference is cleared before the old server closes, so the servlet sees no server during
     * the restart rather than a closing one. Calling this twice never leaves two servers running.
     */
    private void startMcpServer() {
        DiggoMcpServer previous = mcpServer.getAndSet(null);
        if (previous != null) {
            previous.close();
        }
        mcpServer.set(DiggoMcpServer.start(newToolContext()));
    }

    private void stopMcpServer() {
        DiggoMcpServer previous = mcpServer.getAndSet(null);
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Enabling while a server already runs does nothing, and disabling when none runs is harmless
     * because stopMcpServer only closes a non-null server.
     */
    void applyMcpServerEnabled(boolean enabled) {
        if (enabled) {
            if (mcpServer.get() == null) {
                startMcpServer();
            }
        } else {
            stopMcpServer();
        }
    }

    private void configureJavalin(JavalinConfig config) {
        config.staticFiles.add(c -> {
            c.hostedPath = "/static";
            c.directory = "/static";
            c.location = Location.CLASSPATH;
        });
        config.jetty.host = "127.0.0.1";
        config.jetty.port = port;
        config.jetty.modifyServletContextHandler(handler ->
                handler.addServlet(new ServletHolder(
                                new DiggoMcpAccessServlet(mcpServer, () -> SettingsHolder.get().getFeatures().isMcpServer())),
                        "/mcp/*"));
        // Handles java.lang.Error thrown while serving a request. It writes a plain-text 500 only
        // if the response is not yet committed; an IOException while writing that body is logged
        // and dropped.
        config.router.javaLangErrorHandler((res, err) -> {
            log.error("Java language error while servicing HTTP request", err);
            try {
                if (!res.isCommitted()) {
                    res.setStatus(500);
                    res.setContentType("text/plain;charset=utf-8");
                    res.getWriter().write(HttpErrorDetail.format(err));
                }
            } catch (IOException io) {
                log.warn("Unable to write fatal error response", io);
            }
        });
        registerRoutes(config.routes);
    }

    /**
     * Javalin matches endpoints in the order they are added, so literal paths such as
     * /tracks/fragment must be registered before parameter paths of the same shape such as
     * /tracks/{id}. Keep that order when adding routes. Before-handlers also run in registration
     * order.
     */
    private void registerRoutes(RoutesConfig routes) {
        // For LibraryReadOnlyException this specific mapping is chosen over the generic Exception
        // mapping, producing a 403 with the read-only message instead of a 500.
        routes.exception(LibraryReadOnlyException.class, (e, ctx) ->
                ctx.status(403).contentType("text/plain").result(WebWriteExceptions.readOnlyMessage(e)));
        // Once the response is committed, for example a stream that has already sent data, nothing
        // more is written; otherwise a plain-text 500 with the error detail is returned.
        routes.exception(Exception.class, (e, ctx) -> {
            log.warn("Unhandled exception on {} {}", ctx.method(), ctx.path(), e);
            if (ctx.res().isCommitted()) return;
            ctx.status(500).contentType("text/plain").result(HttpErrorDetail.format(e));
        });
        routes.before(HttpAccessLogging::start);
        routes.after(HttpAccessLogging::finish);
        // Static asset responses skip the quota header; every other response carries the current
        // license quota state.
        routes.after(ctx -> {
            if (!ctx.path().startsWith("/static/")) {
                QuotaRefresh.addHeader(ctx, licenseService);
            }
        });
        // The schema-drift gate runs before the read-only gate. Either one ends the request with
        // skipRemainingHandlers, so a request redirected for drift never reaches the read-only
        // check.
        routes.before(this::gateSchemaDrift);
        routes.before(this::gateReadOnly);
        // The current path is bound for menu rendering during the request and cleared afterwards,
        // so no path is left bound after the request ends.
        routes.before(ctx -> NavMenu.bindPath(ctx.path()));
        routes.after(ctx -> NavMenu.clearPath());
        // Runs after every request. A fresh first-steps handler inspects the request, and the
        // wizard title count is computed only if the detector asks for it.
        routes.after(ctx -> firstStepsHandler().detect(ctx, () -> wizardTitles(ctx)));
        routes.after(ctx -> TimeSavedMarks.afterRequest(ctx, timeSavedTracker));
        // The favicon is served from the classpath with an explicit content type; a missing
        // resource answers 404.
        routes.get("/favicon.ico", ctx -> serveClasspathResource(ctx,
                "/static/favicon.ico",
                "image/x-icon"));
        routes.get("/", this::renderHome);
        routes.get("/library/read-only", this::handleReadOnlyStatus);
        routes.post("/library/reread", this::handleReread);
        routes.get("/home/diggoscore/fragment", ctx -> cleanup().handleDiggoscoreFragment(ctx));
        routes.get("/cleanup/diggoscore/fragment", ctx -> cleanup().handleCleanupDiggoscoreFragment(ctx));
        routes.get("/fragments/camelot-picker", ctx -> JteRenderer.render(templates, ctx,
                "_camelot_picker_template.jte", Map.of()));
        // Reports the size of the full track list on each request.
        routes.get("/hello-fragment", ctx -> JteRenderer.render(templates, ctx,
                "_hello_fragment.jte",
                Map.of("trackCount", (long) library.tracks().size())));
        routes.get("/chat/panel", ctx -> chat().handlePanelGet(ctx));
        routes.get("/chat/debug", ctx -> chat().handleDebugGet(ctx));
        routes.post("/chat/open", ctx -> chat().handleOpenPost(ctx));
        routes.post("/chat/provider", ctx -> chat().handleProviderPost(ctx));
        routes.post("/chat/send", ctx -> chat().handleSendPost(ctx));
        routes.post("/chat/stream", ctx -> chat().handleStreamPost(ctx));
        routes.post("/chat/new", ctx -> chat().handleNewPost(ctx));
        routes.post("/chat/confirm", ctx -> chat().handleConfirmPost(ctx));
        routes.post("/chat/cancel", ctx -> chat().handleCancelPost(ctx));
        // With a non-blank ids query the track editor page is shown, otherwise the browser. For
        // example /tracks?ids=12,34 opens the editor, while /tracks?ids= or /tracks falls back to
        // the list.
        routes.get("/tracks", ctx -> {
            String ids = ctx.queryParam("ids");
            if (ids != null && !ids.isBlank()) {
                trackEditor().handlePage(ctx);
            } else {
                tracks().handleTracksPage(ctx);
            }
        });
        // The old Deezer playlist path becomes a 302 to the tracks page with the playlist
        // parameter built by CollectionSidebarIds.
        routes.get("/tracks/deezer/playlists/{id}", ctx -> ctx.redirect(
                "/tracks?playlist="
                        + fr.zalritia.diggo.lib.library.CollectionSidebarIds
                                .deezerPlaylistParam(ctx.pathParam("id")),
                io.javalin.http.HttpStatus.FOUND));
        // Catalog routes are keyed by source id and served by the tracks handler, which shares
        // catalogSessionCache with the settings callbacks.
        routes.get("/tracks/catalog/{sourceId}/playlists", ctx -> tracks().handleCatalogPlaylists(ctx));
        routes.post("/tracks/catalog/{sourceId}/refresh", ctx -> tracks().handleCatalogRefresh(ctx));
        routes.get("/tracks/catalog/{sourceId}/preview", ctx -> tracks().handleCatalogPreview(ctx));
        routes.post("/tracks/catalog/{sourceId}/preview/refresh",
                ctx -> tracks().handleCatalogPreviewRefresh(ctx));
        routes.post("/tracks/catalog/{sourceId}/playlists/{playlistId}/refresh",
                ctx -> tracks().handleCatalogPlaylistRefresh(ctx));
        routes.get("/tracks/preview/{providerId}", ctx -> tracks().handleProviderPreview(ctx));
        routes.get("/tracks/fragment", ctx -> tracks().handleTracksFragment(ctx));
        routes.get("/tracks/ids", ctx -> tracks().handleTrackIds(ctx));
        routes.get("/tracks/delete-box", ctx -> tracks().handleTracksDeleteBox(ctx));
        routes.post("/tracks/delete", ctx -> tracks().handleTracksDelete(ctx));
        routes.post("/tracks/reveal", ctx -> tracks().handleTracksReveal(ctx));
        // Analysis of a selection lives on the cleanup handler even though the path is under
        // /tracks.
        routes.post("/tracks/analyze", ctx -> cleanup().handleMirAnalyzeSelection(ctx));
        routes.get("/tracks/editor", ctx -> trackEditor().handleOpen(ctx));
        routes.post("/tracks/editor/open", ctx -> trackEditor().handleOpen(ctx));
        routes.post("/tracks/editor/save", ctx -> trackEditor().handleSave(ctx));
        routes.post("/tracks/editor/artwork", ctx -> trackEditor().handleArtworkUpload(ctx));
        routes.get("/tracks/editor/artwork/{id}", ctx -> trackEditor().handleArtworkPreview(ctx));
        routes.get("/tracks/editor/nav", ctx -> trackEditor().handleNav(ctx));
        routes.post("/tracks/editor/playlists/create", ctx -> trackEditor().handleCreatePlaylist(ctx));
        routes.get("/tracks/suggest", ctx -> tracks().handleTrackSuggest(ctx));
        routes.get("/tracks/column-filter", ctx -> tracks().handleColumnFilter(ctx));
        routes.get("/tracks/column-suggest", ctx -> tracks().handleColumnSuggest(ctx));
        // Registered before POST /tracks/{id} so "similar" is not taken as a track id.
        routes.post("/tracks/similar/criteria", ctx -> tracks().handleSimilarEditorCriteria(ctx));
        routes.get("/tracks/{id}/similar/fragment", ctx -> tracks().handleSimilarEditorFragment(ctx));
        routes.get("/tracks/similar/{id}", ctx -> tracks().handleSimilarBrowser(ctx));
        routes.get("/tracks/similar/{id}/fragment", ctx -> tracks().handleSimilarBrowserFragment(ctx));
        // Two-segment paths under /tracks/{id} are matched by their literal second segment, so
        // these do not clash with each other.
        routes.get("/tracks/{id}/legacy", ctx -> tracks().handleTrackDetails(ctx));
        routes.get("/tracks/{id}/rename-offer", ctx -> renameOffer().handleOffer(ctx));
        routes.post("/tracks/{id}/rename-offer", ctx -> renameOffer().handleDecide(ctx));
        routes.post("/tracks/{id}/rename-state", ctx -> renameOffer().handleState(ctx));
        routes.post("/tracks/{id}/rename", ctx -> renameOffer().handleRename(ctx));
        // Comes after the one-segment literal GET routes (/tracks/fragment, /tracks/ids,
        // /tracks/delete-box, /tracks/editor, /tracks/suggest and the column routes) so those
        // words are not treated as track ids.
        routes.get("/tracks/{id}", ctx -> trackEditor().handlePage(ctx));
        routes.sse("/tracks/{id}/proposals/progress", client ->
                tracks().handleProposalProgress(client));
        routes.get("/tracks/{id}/proposals/fragment",
                ctx -> tracks().handleTrackProposalsFragment(ctx));
        routes.post("/tracks/{id}/delete", ctx -> tracks().handleTrackDelete(ctx));
        routes.get("/tracks/{id}/view-form",
                ctx -> tracks().handleTrackViewFragment(ctx));
        // Comes after POST /tracks/delete, /tracks/reveal and /tracks/analyze so those actions are
        // not read as edits of a track with that id.
        routes.post("/tracks/{id}", ctx -> tracks().handleTrackEditPost(ctx));
        routes.post("/tracks/{id}/artwork", ctx -> tracks().handleTrackArtworkPost(ctx));
        routes.post("/tracks/{id}/rating", ctx -> tracks().handleRatingUpdate(ctx));
        routes.post("/tracks/{id}/field", ctx -> tracks().handleFieldUpdate(ctx));
        routes.post("/tracks/{id}/normalize-key", ctx -> tracks().handleTrackNormalizeKey(ctx));
        routes.post("/tracks/{id}/analyze-all", ctx -> tracks().handleTrackAnalyzeAll(ctx));
        routes.sse("/tracks/{id}/analyze-all/progress", client ->
                tracks().handleTrackAnalyzeProgress(client));
        routes.post("/tracks/{id}/fix-path", ctx -> tracks().handleTrackFixPath(ctx));
        routes.post("/tracks/{id}/fix-genre", ctx -> tracks().handleTrackFixGenre(ctx));
        routes.post("/tracks/{id}/set-genre", ctx -> tracks().handleTrackSetGenre(ctx));
        routes.get("/tracks/{id}/playlists/picker", ctx -> tracks().handlePlaylistPicker(ctx));
        // The literal create route is registered before the {playlistId} route on the next line so
        // "create" is not taken as a playlist id.
        routes.post("/tracks/{id}/playlists/create", ctx -> tracks().handleCreateAndAddToPlaylist(ctx));
        routes.post("/tracks/{id}/playlists/{playlistId}", ctx -> tracks().handleAddToPlaylist(ctx));
        routes.delete("/tracks/{id}/playlists/{playlistId}", ctx -> tracks().handleRemoveFromPlaylist(ctx));
        routes.post("/tracks/{id}/alternatives/dismiss/{otherId}", ctx -> alternatives().handleDismiss(ctx));
        routes.post("/tracks/{id}/alternatives/restore", ctx -> alternatives().handleRestore(ctx));
        routes.post("/tracks/{id}/alternatives/search", ctx -> alternatives().handleSearch(ctx));
        // The direct download goes through the alternative download handler, while the modal and
        // job routes below use the job handler, whose jobs run on the alternative job runner.
        routes.post("/tracks/{id}/alternatives/download", ctx -> alternativeDownloads().handleDownload(ctx));
        routes.get("/tracks/{id}/alternatives/download/modal",
                ctx -> alternativeDownloadJobs().handleModal(ctx));
        routes.post("/tracks/{id}/alternatives/download/jobs",
                ctx -> alternativeDownloadJobs().handleStart(ctx));
        // Job routes are keyed by job id, not track id, so they live under /tracks/alternatives
        // and never pass through the {id} segment.
        routes.sse("/tracks/alternatives/download/jobs/{jobId}/events",
                client -> alternativeDownloadJobs().handleEvents(client));
        routes.get("/tracks/alternatives/download/jobs/{jobId}",
                ctx -> alternativeDownloadJobs().handleSnapshot(ctx));
        routes.get("/tracks/alternatives/download/jobs/{jobId}/fields",
                ctx -> alternativeDownloadJobs().handleFields(ctx));
        routes.post("/tracks/alternatives/download/jobs/{jobId}/cancel",
                ctx -> alternativeDownloadJobs().handleCancel(ctx));
        routes.post("/tracks/alternatives/download/jobs/{jobId}/choose",
                ctx -> alternativeDownloadJobs().handleChoose(ctx));
        routes.get("/tracks/{id}/alternatives", ctx -> alternatives().handleFragment(ctx));
        routes.get("/tracks/{id}/alternatives/matrix", ctx -> alternatives().handleMatrix(ctx));
        routes.post("/tracks/{id}/alternatives/not-duplicate", ctx -> alternatives().handleNotDuplicate(ctx));
        routes.get("/tracks/{id}/alternatives/library-count",
                ctx -> alternatives().handleLibraryCount(ctx));
        routes.get("/tracks/{id}/alternatives/tail", ctx -> alternatives().handleTail(ctx));
        routes.get("/tracks/{id}/alternatives/head", ctx -> alternatives().handleHead(ctx));
        routes.post("/tracks/{id}/alternatives/dismiss-web",
                ctx -> alternatives().handleDismissWeb(ctx));
        routes.post("/tracks/{id}/alternatives/dismiss-row",
                ctx -> alternatives().handleDismissRow(ctx));
        routes.get("/strip/picker", ctx -> tracks().handleStripPicker(ctx));
        // The literal POST /strip/playlists is registered before POST /strip/{playlistId} so
        // "playlists" is not treated as a playlist id.
        routes.post("/strip/playlists", ctx -> tracks().handleStripCreatePlaylist(ctx));
        routes.post("/strip/{playlistId}", ctx -> tracks().handleStripPin(ctx));
        routes.delete("/strip/{playlistId}", ctx -> tracks().handleStripUnpin(ctx));
        routes.get("/playlists", ctx -> playlists().handleManageIndex(ctx));
        routes.post("/playlists", ctx -> playlists().handleCreatePlaylist(ctx));
        routes.post("/playlists/folders", ctx -> playlists().handleCreateFolder(ctx));
        // The assistant routes are registered before GET /playlists/{id} so "assistant" is not
        // treated as a playlist id; they reuse the tracks handler's similarity browser.
        routes.get("/playlists/assistant", ctx -> tracks().handleAssistantEntry(ctx));
        routes.get("/playlists/assistant/seed-search", ctx -> tracks().handleAssistantSeedSearch(ctx));
        routes.post("/playlists/assistant/seed", ctx -> tracks().handleAssistantSeedPick(ctx));
        routes.get("/playlists/assistant/{id}", ctx -> tracks().handleSimilarBrowser(ctx));
        routes.get("/playlists/assistant/{id}/fragment", ctx -> tracks().handleSimilarBrowserFragment(ctx));
        routes.get("/playlists/{id}/tracks", ctx -> tracks().handlePlaylistTracksFragment(ctx));
        routes.get("/playlists/{id}/readiness", ctx -> tracks().handlePlaylistReadiness(ctx));
        // Soirée pages and sharing go through the soirées handler, which also serves the Rekordbox
        // launch action.
        routes.get("/soirees", ctx -> soirees().handleList(ctx));
        routes.post("/soirees", ctx -> soirees().handleCreate(ctx));
        routes.get("/soirees/{id}", ctx -> soirees().handleSoiree(ctx));
        routes.post("/soirees/{id}/rename", ctx -> soirees().handleRename(ctx));
        routes.post("/soirees/{id}/delete", ctx -> soirees().handleDelete(ctx));
        routes.post("/soirees/{id}/playlists", ctx -> soirees().handleAddPlaylists(ctx));
        routes.post("/soirees/{id}/playlists/{playlistId}/remove", ctx -> soirees().handleRemovePlaylist(ctx));
        routes.post("/soirees/{id}/share", ctx -> soirees().handleShare(ctx));
        routes.post("/soirees/receive", ctx -> soirees().handleReceive(ctx));
        routes.post("/rekordbox/open", ctx -> soirees().handleOpenRekordbox(ctx));
        // Playlist edits are split between two handlers: rename, move and the manage pages use the
        // playlists handler, while track removal, deletion, purge, reorder and children use the
        // tracks handler.
        routes.post("/playlists/{id}/tracks/remove", ctx -> tracks().handleRemoveTracksFromPlaylist(ctx));
        routes.post("/playlists/{id}/rename", ctx -> playlists().handleRename(ctx));
        routes.post("/playlists/{id}/move", ctx -> playlists().handleMove(ctx));
        routes.get("/playlists/{id}", ctx -> playlists().handleManageSelected(ctx));
        routes.delete("/playlists/{id}", ctx -> tracks().handleDeletePlaylist(ctx));
        routes.delete("/playlists/{id}/purge-empty", ctx -> tracks().handlePurgeEmptyPlaylist(ctx));
        routes.post("/playlists/{id}/reorder", ctx -> tracks().handlePlaylistReorder(ctx));
        routes.get("/playlists/{id}/children", ctx -> tracks().handlePlaylistChildren(ctx));
        // Export preview, page and apply share one handler that captures the library value and is
        // dropped on every swap.
        routes.get("/playlists/{playlistId}/export/preview", ctx -> playlistExport().handleExportPreview(ctx));
        routes.get("/playlists/{playlistId}/export", ctx -> playlistExport().handleExportPage(ctx));
        routes.post("/playlists/{playlistId}/export", ctx -> playlistExport().handleExportApply(ctx));
        routes.get("/artwork/{id}", ctx -> tracks().handleArtwork(ctx));
        routes.get("/audio/{id}", ctx -> tracks().handleAudio(ctx));
        routes.get("/audio-file/status", ctx -> tracks().handleAudioFileStatus(ctx));
        routes.get("/audio-file", ctx -> tracks().handleAudioFile(ctx));
        routes.get("/metadata/artists", ctx -> tracks().handleMetadataArtists(ctx));
        routes.get("/metadata/genres", ctx -> tracks().handleMetadataGenres(ctx));
        routes.get("/metadata/albums", ctx -> tracks().handleMetadataAlbums(ctx));
        routes.get("/metadata/labels", ctx -> tracks().handleMetadataLabels(ctx));
        // POST /stats/scan-artwork and GET /stats/{category} use different methods, so they do not
        // compete for matching.
        routes.get("/stats", ctx -> stats().handleStatsIndex(ctx));
        routes.post("/stats/scan-artwork", ctx -> stats().handleStatsScanArtwork(ctx));
        routes.get("/stats/{category}", ctx -> stats().handleStatsCategory(ctx));
        routes.get("/cleanup/genres", ctx -> cleanup().handleGenresPage(ctx));
        routes.get("/cleanup/genre-normalize", ctx -> cleanup().handleGenreNormalizePage(ctx));
        routes.post("/cleanup/genre-normalize/apply", ctx -> cleanup().handleGenreNormalizeApply(ctx));
        routes.get("/cleanup/genre-suggestions", ctx -> genreSuggestions().handlePage(ctx));
        routes.post("/cleanup/genre-suggestions", ctx -> genreSuggestions().handleSave(ctx));
        routes.post("/cleanup/genre-suggestions/preselect",
                ctx -> genreSuggestions().handlePreselect(ctx));
        // Genre cluster routes are keyed by canonical id; DELETE on a cluster skips it rather than
        // deleting genres.
        routes.get("/cleanup/genres/clusters/{canonicalId}/detail",
                ctx -> cleanup().handleGenreClusterDetail(ctx));
        routes.post("/cleanup/genres/clusters/{canonicalId}/apply",
                ctx -> cleanup().handleGenreClusterApply(ctx));
        routes.delete("/cleanup/genres/clusters/{canonicalId}",
                ctx -> cleanup().handleGenreClusterSkip(ctx));
        routes.post("/cleanup/genres/{id}/rename", ctx -> cleanup().handleGenreRename(ctx));
        routes.post("/cleanup/genres/{id}/merge-into/{targetId}",
                ctx -> cleanup().handleGenreMerge(ctx));
        routes.delete("/cleanup/genres/{id}", ctx -> cleanup().handleGenreDelete(ctx));
        routes.delete("/cleanup/genres/{id}/delete-with-tracks",
                ctx -> cleanup().handleGenreDeleteWithTracks(ctx));
        routes.get("/cleanup", ctx -> cleanup().handleCleanup(ctx));
        routes.post("/cleanup/refresh", ctx -> cleanup().handleCleanupRefresh(ctx));
        routes.post("/cleanup/scan/artwork", ctx -> cleanup().handleCleanupScanArtworkRow(ctx));
        // Tags-out-of-sync scanning, writing, applying pending edits and undo all go through the
        // tag sync handler.
        routes.post("/cleanup/scan/tags-out-of-sync", ctx -> tagSync().handleScanStart(ctx));
        routes.get("/cleanup/tags-out-of-sync", ctx -> tagSync().handlePage(ctx));
        routes.post("/cleanup/tags-out-of-sync/write", ctx -> tagSync().handleWrite(ctx));
        routes.post("/cleanup/tags-out-of-sync/apply-pending", ctx -> tagSync().handleApplyPending(ctx));
        routes.post("/cleanup/tags-out-of-sync/undo", ctx -> tagSync().handleUndo(ctx));
        routes.get("/cleanup/orphan-files", ctx -> cleanup().handleOrphanFilesPage(ctx));
        routes.delete("/cleanup/orphan-files", ctx -> cleanup().handleOrphanFilesTrash(ctx));
        routes.get("/cleanup/normalize-keys/preview", ctx -> cleanup().handleNormalizeKeysPreview(ctx));
        routes.post("/cleanup/normalize-keys/apply", ctx -> cleanup().handleNormalizeKeysApply(ctx));
        routes.get("/cleanup/empty-folders", ctx -> cleanup().handleEmptyFoldersPage(ctx));
        routes.delete("/cleanup/empty-folders", ctx -> cleanup().handleDeleteEmptyFolders(ctx));
        routes.get("/cleanup/empty-playlists", ctx -> cleanup().handleEmptyPlaylistsPage(ctx));
        routes.delete("/cleanup/empty-playlists", ctx -> cleanup().handleEmptyPlaylistsDelete(ctx));
        routes.get("/cleanup/orphan-artists", ctx -> cleanup().handleOrphanArtistsPage(ctx));
        routes.delete("/cleanup/orphan-artists", ctx -> cleanup().handleOrphanArtistsDelete(ctx));
        routes.delete("/cleanup/hygiene/clean", ctx -> cleanup().handleHygieneClean(ctx));
        routes.delete("/cleanup/deleted-tracks", ctx -> cleanup().handleDeletedTracksPurgeAll(ctx));
        routes.get("/cleanup/deleted-tracks", ctx -> cleanup().handleDeletedTracksPage(ctx));
        routes.get("/cleanup/deleted-tracks/fragment", ctx -> cleanup().handleDeletedTracksFragment(ctx));
        routes.get("/cleanup/soft-deleted/{table}", ctx -> cleanup().handleSoftDeletedRowsPage(ctx));
        routes.delete("/cleanup/soft-deleted/{table}", ctx -> cleanup().handleSoftDeletedEntityPurge(ctx));
        routes.get("/cleanup/missing-files", ctx -> cleanup().handleMissingFilesPage(ctx));
        // Progress for the missing-files scan is streamed over server-sent events from the cleanup
        // handler.
        routes.sse("/cleanup/missing-files/progress", client ->
                cleanup().handleMissingFilesProgress(client));
        routes.post("/open-folder", FolderOpener::handle);
        routes.get("/crash-report/pending", ctx -> crashReport().handlePending(ctx));
        routes.post("/crash-report/send", ctx -> crashReport().handleSend(ctx));
        routes.post("/crash-report/dismiss", ctx -> crashReport().handleDismiss(ctx));
        routes.get("/whats-new/pending", ctx -> whatsNew().handlePending(ctx));
        routes.get("/whats-new/content", ctx -> whatsNew().handleContent(ctx));
        routes.post("/whats-new/seen", ctx -> whatsNew().handleSeen(ctx));
        // Resets the what's-new state from the dev area; it uses the same handler as the
        // user-facing routes.
        routes.post("/dev/whats-new/reset", ctx -> whatsNew().handleReset(ctx));
        routes.post("/cleanup/missing-files/open-folder", ctx -> cleanup().handleMissingFilesOpenFolder(ctx));
        routes.post("/cleanup/missing-files/auto-reconcile", ctx -> cleanup().handleMissingFilesAutoReconcile(ctx));
        routes.post("/cleanup/missing-files/remove-all", ctx -> cleanup().handleMissingFilesRemoveAll(ctx));
        routes.post("/cleanup/missing-files/relocate-unique", ctx -> cleanup().handleMissingFilesRelocateUnique(ctx));
        routes.post("/cleanup/missing-files/{id}/relocate", ctx -> cleanup().handleMissingFilesRelocate(ctx));
        routes.post("/cleanup/missing-files/{id}/remove", ctx -> cleanup().handleMissingFilesRemove(ctx));
        routes.get("/cleanup/needs-rename", ctx -> cleanup().handleNeedsRenamePage(ctx));
        routes.get("/cleanup/outside-root", ctx -> cleanup().handleOutsideRootPage(ctx));
        routes.get("/cleanup/low-bitrate", ctx -> cleanup().handleLowBitratePage(ctx));
        routes.post("/cleanup/low-bitrate/recalculate", ctx -> cleanup().handleLowBitrateRecalculate(ctx));
        routes.post("/cleanup/mir-analyze", ctx -> cleanup().handleMirAnalyze(ctx));
        routes.post("/cleanup/style-analyze", ctx -> cleanup().handleStyleAnalyze(ctx));
        routes.get("/cleanup/low-bitrate/deezer", ctx -> cleanup().handleLowBitrateDeezerPage(ctx));
        routes.post("/cleanup/low-bitrate/deezer/{trackId}/ignore",
                ctx -> cleanup().handleLowBitrateDeezerIgnore(ctx));
        routes.post("/cleanup/low-bitrate/deezer/{trackId}/undismiss",
                ctx -> cleanup().handleLowBitrateDeezerUndismiss(ctx));
        routes.post("/cleanup/low-bitrate/deezer-dismissals/clear",
                ctx -> cleanup().handleLowBitrateDeezerDismissalsClear(ctx));
        routes.get("/cleanup/low-bitrate/deezer/{trackId}/delete-preview",
                ctx -> cleanup().handleLowBitrateDeezerDeletePreview(ctx));
        routes.post("/cleanup/low-bitrate/deezer/{trackId}/delete",
                ctx -> cleanup().handleLowBitrateDeezerDelete(ctx));
        routes.get("/cleanup/rename-blocked", ctx -> cleanup().handleRenameBlockedPage(ctx));
        routes.get("/cleanup/artists", ctx -> cleanup().handleArtistCleanupIndex(ctx));
        // The artist cleanup progress stream is an SSE route, so it does not clash with the DELETE
        // on /cleanup/artists/{canonicalId}.
        routes.sse("/cleanup/artists/progress", client -> cleanup().handleArtistCleanupProgress(client));
        routes.post("/cleanup/artists/apply-high-confidence",
                ctx -> cleanup().handleArtistApplyHighConfidence(ctx));
        routes.get("/cleanup/artists/{canonicalId}/detail", ctx -> cleanup().handleArtistClusterDetail(ctx));
        routes.post("/cleanup/artists/{canonicalId}/apply", ctx -> cleanup().handleArtistClusterApply(ctx));
        routes.delete("/cleanup/artists/{canonicalId}", ctx -> cleanup().handleArtistClusterSkip(ctx));
        // The duplicate merge wizard flows from start through the merge page to done; apply, swap,
        // skip and dismiss are posted from the merge page.
        routes.get("/duplicates/merge/start", ctx -> duplicateMerge().handleStart(ctx));
        routes.get("/duplicates/merge", ctx -> duplicateMerge().handleMergePage(ctx));
        routes.get("/duplicates/merge/done", ctx -> duplicateMerge().handleDone(ctx));
        routes.post("/duplicates/merge/apply", ctx -> duplicateMerge().handleApply(ctx));
        routes.post("/duplicates/merge/swap", ctx -> duplicateMerge().handleSwap(ctx));
        routes.post("/duplicates/merge/skip", ctx -> duplicateMerge().handleSkip(ctx));
        routes.post("/duplicates/merge/dismiss", ctx -> duplicateMerge().handleDismissForever(ctx));
        routes.get("/enrich/start", ctx -> enrichWizard().handleStart(ctx));
        routes.post("/enrich/save-action", ctx -> enrichWizard().handleSaveAction(ctx));
        routes.post("/enrich/source-filter", ctx -> enrichWizard().handleSourceFilter(ctx));
        routes.get("/tasks", ctx -> backgroundTasks().handleList(ctx));
        routes.post("/tasks/{id}/cancel", ctx -> backgroundTasks().handleCancel(ctx));
        routes.get("/license", ctx -> licenseWeb().handleLicensePage(ctx));
        routes.post("/license/bedroom", ctx -> licenseWeb().handleBedroomPost(ctx));
        routes.post("/license/activate", ctx -> licenseWeb().handleActivatePost(ctx));
        routes.post("/license/deactivate", ctx -> licenseWeb().handleDeactivatePost(ctx));
        routes.post("/license/refresh", ctx -> licenseWeb().handleRefreshPost(ctx));
        routes.post("/first-steps/lessons/{id}/done", ctx -> firstStepsHandler().handleDone(ctx));
        routes.get("/first-steps/lessons/{id}/show", ctx -> firstStepsHandler().handleShow(ctx));
        routes.post("/first-steps/hide", ctx -> firstStepsHandler().handleHide(ctx));
        routes.post("/first-steps/visibility", ctx -> firstStepsHandler().handleVisibility(ctx));
        // Confirmation preferences are handled by static methods that need no per-server state.
        routes.post("/settings/confirmations", ConfirmationsWebHandler::handleSave);
        routes.post("/settings/confirmations/{key}/skip", ConfirmationsWebHandler::handleSkip);
        routes.post("/first-steps/intro/skip", ctx -> firstStepsHandler().handleSkipIntro(ctx));
        // Answers whether one track in the cached list currently passes every readiness check, as
        // JSON.
        routes.get("/first-steps/titles/{id}/complete", this::handleFirstStepsTitleComplete);
        routes.get("/onboarding", ctx -> onboarding().handleGet(ctx));
        routes.post("/onboarding/step/{step}", ctx -> onboarding().handleStep(ctx));
        routes.post("/onboarding/license", ctx -> onboarding().handleLicense(ctx));
        routes.post("/onboarding/rekordbox/path", ctx -> onboarding().handleRekordboxPath(ctx));
        routes.post("/onboarding/finish", ctx -> onboarding().handleFinish(ctx));
        routes.post("/onboarding/dismiss", ctx -> onboarding().handleDismiss(ctx));
        routes.get("/sources/{id}/connect", ctx -> sourceConnect().handleGet(ctx));
        routes.post("/sources/{id}/add", ctx -> settings().handleSourceAdd(ctx));
        routes.post("/sources/{id}/remove", ctx -> settings().handleSourceRemove(ctx));
        // Setup routes stay reachable during schema drift (see gateSchemaDrift), so a user can
        // still pick another library from here.
        routes.get("/setup", ctx -> setupWeb().handleSetupGet(ctx));
        routes.post("/setup/source", ctx -> setupWeb().handleSourcePost(ctx));
        routes.post("/setup/library", ctx -> setupWeb().handleLibraryPost(ctx));
        routes.post("/setup/filesystem", ctx -> setupWeb().handleFilesystemPost(ctx));
        routes.post("/setup/music", ctx -> setupWeb().handleMusicPost(ctx));
        routes.post("/setup/catalogs", ctx -> setupWeb().handleCatalogsPost(ctx));
        routes.get("/schema-drift", ctx -> schemaDriftWeb().handleGet(ctx));
        routes.post("/schema-drift/read-only", ctx -> schemaDriftWeb().handleReadOnly(ctx));
        routes.post("/schema-drift/accept-risk", ctx -> schemaDriftWeb().handleAcceptRisk(ctx));
        routes.get("/settings", ctx -> settings().handleSettingsGet(ctx));
        routes.get("/settings/library", ctx -> settings().handleLibraryIndexGet(ctx));
        routes.post("/settings/library", ctx -> settings().handleLibraryChoosePost(ctx));
        routes.get("/settings/library/{providerId}", ctx -> settings().handleLibraryProviderGet(ctx));
        routes.post("/settings/library/{providerId}", ctx -> settings().handleLibraryProviderPost(ctx));
        routes.post("/settings/music", ctx -> settings().handleMusicPost(ctx));
        routes.get("/settings/plugins", ctx -> settings().handlePluginsGet(ctx));
        // The literal plugin pages (url, youtube, soundcloud, bandcamp, spotify, deezer, local)
        // are registered before the /settings/plugins/{id} routes so their names are not taken as
        // plugin ids.
        routes.get("/settings/plugins/url", ctx -> settings().handlePluginsUrlGet(ctx));
        routes.post("/settings/plugins/url", ctx -> settings().handlePluginsUrlPost(ctx));
        routes.get("/settings/plugins/youtube", ctx -> settings().handlePluginsYoutubeGet(ctx));
        routes.post("/settings/plugins/youtube", ctx -> settings().handlePluginsYoutubePost(ctx));
        routes.get("/settings/plugins/soundcloud", ctx -> settings().handlePluginsSoundcloudGet(ctx));
        routes.post("/settings/plugins/soundcloud", ctx -> settings().handlePluginsSoundcloudPost(ctx));
        routes.get("/settings/plugins/bandcamp", ctx -> settings().handlePluginsBandcampGet(ctx));
        routes.post("/settings/plugins/bandcamp", ctx -> settings().handlePluginsBandcampPost(ctx));
        routes.get("/settings/plugins/spotify", ctx -> settings().handlePluginsSpotifyGet(ctx));
        routes.post("/settings/plugins/spotify/credentials", ctx -> spotifyWizard().handleCredentialsPost(ctx));
        routes.post("/settings/plugins/spotify/verify", ctx -> spotifyWizard().handleVerifyPost(ctx));
        routes.get("/settings/plugins/spotify/status", ctx -> spotifyWizard().handleStatusGet(ctx));
        routes.get("/settings/plugins/bandcamp/status", ctx -> bandcampWizard().handleStatusGet(ctx));
        routes.post("/settings/plugins/bandcamp/verify", ctx -> bandcampWizard().handleVerifyPost(ctx));
        routes.post("/settings/plugins/spotify/disconnect", ctx -> settings().handlePluginsSpotifyDisconnect(ctx));
        // Provider-contributed routes are registered before the generic /settings/plugins/{id}
        // routes below, so any literal path they add under /settings/plugins is matched first.
        providerWeb().registerRoutes(routes);
        routes.get("/settings/plugins/deezer", ctx -> settings().handlePluginsDeezerGet(ctx));
        routes.post("/settings/plugins/deezer", ctx -> settings().handlePluginsDeezerPost(ctx));
        routes.post("/settings/plugins/effnet/models/download", ctx -> effnetPlugin().handleDownload(ctx));
        routes.post("/settings/plugins/effnet/models/cancel", ctx -> effnetPlugin().handleCancel(ctx));
        routes.get("/settings/plugins/effnet/models/progress", ctx -> effnetPlugin().handleProgress(ctx));
        // The try routes use the dev-try handler, which reads the library through librarySupplier
        // and so follows the test override.
        routes.post("/settings/plugins/{id}/try", ctx -> devTry().handleStart(ctx));
        routes.get("/settings/plugins/{id}/try/results", ctx -> devTry().handleResults(ctx));
        routes.post("/settings/plugins/{id}/try/cancel", ctx -> devTry().handleCancel(ctx));
        routes.post("/settings/plugins/local/patterns", ctx -> settings().handlePluginLocalPatternsPost(ctx));
        routes.get("/settings/plugins/{id}", ctx -> settings().handlePluginGet(ctx));
        routes.post("/settings/plugins/{id}/credentials", ctx -> settings().handlePluginCredentialsPost(ctx));
        routes.post("/settings/plugins/{id}/features", ctx -> settings().handlePluginFeaturesPost(ctx));
        routes.post("/settings/language", ctx -> settings().handleLanguagePost(ctx));
        routes.post("/settings/diggoscore", ctx -> settings().handleDiggoscorePost(ctx));
        routes.get("/settings/purge", ctx -> settings().handlePurgeGet(ctx));
        routes.post("/settings/purge", ctx -> settings().handlePurgePost(ctx));
        routes.post("/settings/purge/decisions/{store}/clear", ctx -> settings().handlePurgeDecisionClear(ctx));
        routes.get("/settings/genre-mappings", ctx -> genreMappings().handleGet(ctx));
        routes.post("/settings/genre-mappings", ctx -> genreMappings().handlePost(ctx));
        routes.post("/settings/genre-mappings/reset", ctx -> genreMappings().handleReset(ctx));
        routes.get("/settings/genre-mappings/candidates",
                ctx -> genreMappings().handleCandidates(ctx));
        routes.post("/settings/genre-mappings/one", ctx -> genreMappings().handlePostOne(ctx));
        routes.delete("/settings/genre-mappings/one", ctx -> genreMappings().handleDeleteOne(ctx));
        routes.get("/settings/notifications", ctx -> notifications().handleGet(ctx));
        routes.post("/settings/notifications/mute", ctx -> notifications().handleMute(ctx));
        routes.post("/settings/notifications/unmute", ctx -> notifications().handleUnmute(ctx));
        routes.post("/settings/notifications/reset", ctx -> notifications().handleReset(ctx));
        routes.get("/settings/advanced", ctx -> settings().handleAdvancedGet(ctx));
        routes.post("/settings/advanced", ctx -> settings().handleAdvancedPost(ctx));
        routes.get("/settings/chat", ctx -> settings().handleChatGet(ctx));
        routes.get("/settings/chat/{provider}", ctx -> settings().handleChatProviderGet(ctx));
        routes.post("/settings/chat/{provider}/test", ctx -> settings().handleChatProviderTestPost(ctx));
        routes.post("/settings/chat/{provider}", ctx -> settings().handleChatProviderPost(ctx));
        routes.get("/settings/chat/{provider}/models", ctx -> settings().handleChatModelsGet(ctx));
        // Cache, enrichment cache and backup cleanup actions are all served by the settings
        // handler.
        routes.post("/enrich-cache/clear-all", ctx -> settings().handleEnrichCacheClearAll(ctx));
        routes.post("/settings/cache/clear", ctx -> settings().handleDiggoCacheClear(ctx));
        routes.post("/backups/clean", ctx -> settings().handleBackupsClean(ctx));
        routes.get("/dev", ctx -> dev().handleDevIndex(ctx));
        routes.post("/dev/features", ctx -> dev().handleFeaturesPost(ctx));
        routes.get("/dev/paths", ctx -> dev().handlePathsPage(ctx));
        routes.get("/dev/logs", ctx -> dev().handleLogsPage(ctx));
        routes.get("/dev/logs/fragment", ctx -> dev().handleLogsFragment(ctx));
        routes.get("/dev/logs/download", ctx -> dev().handleLogsDownload(ctx));
        routes.post("/dev/logs/clear", ctx -> dev().handleLogsClear(ctx));
        routes.post("/dev/logs/level", ctx -> dev().handleLogsLevelPost(ctx));
        routes.get("/dev/chat-system-prompt", ctx -> dev().handleChatSystemPromptPage(ctx));
        routes.post("/dev/chat-system-prompt", ctx -> dev().handleChatSystemPromptPost(ctx));
        routes.get("/help", ctx -> help().handleIndex(ctx));
        // The angle-bracket segment matches across slashes, so nested asset paths reach one
        // handler.
        routes.get("/help/assets/<path>", ctx -> help().handleAsset(ctx));
        routes.get("/help/search", ctx -> help().handleSearch(ctx));
        routes.get("/home/suggest", ctx -> homeSuggest().handle(ctx));
        // Registered before /help/{slug} so the old page name answers with a 301 instead of being
        // looked up as a help slug.
        routes.get("/help/exchange", ctx -> ctx.status(io.javalin.http.HttpStatus.MOVED_PERMANENTLY)
                .header("Location", "/help/soirees"));
        routes.get("/help/{slug}", ctx -> help().handlePage(ctx));
        routes.post("/tracks/{id}/proposals/clear-cache", ctx -> tracks().handleTrackProposalsClearCache(ctx));
        // Cue data is returned as JSON built by cueDataJson, which reads the library through a
        // supplier.
        routes.get("/tracks/{id}/cues", ctx -> ctx.contentType("application/json")
                .result(cueDataJson.forTrack(ctx.pathParam("id"))));
        // The rename flow lives under /cleanup/rename. The example and offer-count routes come
        // from the rename offer handler, and the rest from the rename handler.
        routes.get("/cleanup/rename", ctx -> rename().handleIndex(ctx));
        routes.post("/cleanup/rename/plan", ctx -> rename().handlePlan(ctx));
        routes.post("/cleanup/rename/settings", ctx -> rename().handleSettings(ctx));
        routes.get("/cleanup/rename/preview", ctx -> rename().handlePreview(ctx));
        routes.get("/cleanup/rename/example", ctx -> renameOffer().handleExample(ctx));
        routes.get("/cleanup/rename/offer-count", ctx -> renameOffer().handleCount(ctx));
        routes.post("/cleanup/rename/reset", ctx -> rename().handleReset(ctx));
        routes.get("/cleanup/rename/history/{filename}", ctx -> rename().handleHistoryDownload(ctx));
        routes.get("/cleanup/rename/review/moves", ctx -> rename().handleReviewMoves(ctx));
        routes.get("/cleanup/rename/review/skipped", ctx -> rename().handleReviewSkipped(ctx));
        routes.get("/cleanup/rename/review/collisions", ctx -> rename().handleReviewCollisions(ctx));
        routes.get("/cleanup/rename/confirm-detail", ctx -> rename().handleConfirmDetail(ctx));
        routes.get("/cleanup/rename/apply/status", ctx -> rename().handleApplyStatus(ctx));
        routes.sse("/cleanup/rename/apply/progress", client -> rename().handleApplyProgress(client));
        routes.post("/cleanup/rename/apply", ctx -> rename().handleApply(ctx));
        routes.get("/cleanup/rename/undo", ctx -> rename().handleUndoList(ctx));
        routes.post("/cleanup/rename/undo", ctx -> rename().handleUndo(ctx));
        // Every old /rename route redirects to the same sub-path under /cleanup/rename, query
        // string included.
        routes.get("/rename", WebServer::redirectLegacyRename);
        routes.post("/rename/plan", WebServer::redirectLegacyRename);
        routes.post("/rename/settings", WebServer::redirectLegacyRename);
        routes.get("/rename/preview", WebServer::redirectLegacyRename);
        routes.post("/rename/reset", WebServer::redirectLegacyRename);
        routes.get("/rename/history/{filename}", WebServer::redirectLegacyRename);
        routes.get("/rename/review/moves", WebServer::redirectLegacyRename);
        routes.get("/rename/review/skipped", WebServer::redirectLegacyRename);
        routes.get("/rename/review/collisions", WebServer::redirectLegacyRename);
        routes.get("/rename/apply/status", WebServer::redirectLegacyRename);
        routes.post("/rename/apply", WebServer::redirectLegacyRename);
        routes.get("/rename/undo", WebServer::redirectLegacyRename);
        routes.post("/rename/undo", WebServer::redirectLegacyRename);
        // <rest> catches any depth under /exchange, so every old exchange URL lands on /soirees.
        routes.get("/exchange", WebServer::redirectLegacyExchange);
        routes.get("/exchange/<rest>", WebServer::redirectLegacyExchange);
        routes.post("/export/open-dir", ctx -> playlistExport().handleOpenDir(ctx));

        String dl = "/discover/download";
        routes.get("/discover", ctx -> renderDiscover(ctx));
        // Replay requests are accepted only when a stored history exists for q; new searches must
        // pass validQuery. A rejected request writes its rejection and skips the SSE handler
        // below.
        routes.before("/discover/search/stream", ctx -> {
            if (DiscoverSearchWebHandler.isReplay(ctx)) {
                if (!discoverSearch().hasHistory(ctx.queryParam("q"))) {
                    discoverSearch().rejectUnknownReplay(ctx);
                    ctx.skipRemainingHandlers();
                }
            } else if (!DiscoverSearchWebHandler.validQuery(ctx.queryParam("q"))) {
                discoverSearch().rejectInvalid(ctx);
                ctx.skipRemainingHandlers();
            }
        });
        routes.sse("/discover/search/stream", client -> discoverSearch().handleStream(client));
        routes.get("/discover/search/history", ctx -> discoverSearch().handleHistory(ctx));
        routes.get(dl, ctx -> download().handleIndex(ctx));
        routes.get(dl + "/modal", ctx -> alternativeDownloadJobs().handleCatalogModal(ctx));
        routes.post(dl + "/jobs", ctx -> alternativeDownloadJobs().handleCatalogStart(ctx));
        routes.post(dl + "/resolve", ctx -> download().handleResolve(ctx));
        routes.sse(dl + "/resolve/progress", client -> download().handleResolveProgress(client));
        routes.post(dl + "/upload", ctx -> download().handleUpload(ctx));
        routes.get(dl + "/preview", ctx -> download().handleShowPreview(ctx));
        routes.post(dl + "/apply", ctx -> download().handleApply(ctx));
        routes.sse(dl + "/apply/progress", client -> download().handleApplyProgress(client));
        routes.get(dl + "/apply/status", ctx -> download().handleApplyStatus(ctx));
        // Batch plans are prepared first and started by plan id; snapshot, cancel, retry and
        // complete then use the batch id.
        String bd = dl + "/batch";
        routes.post(bd + "/prepare", ctx -> batchDownload().handlePrepare(ctx));
        routes.post(bd + "/{planId}/start", ctx -> batchDownload().handleStart(ctx));
        routes.get(bd + "/{batchId}/snapshot", ctx -> batchDownload().handleSnapshot(ctx));
        routes.post(bd + "/{batchId}/cancel", ctx -> batchDownload().handleCancel(ctx));
        routes.post(bd + "/{batchId}/retry-failures", ctx -> batchDownload().handleRetryFailures(ctx));
        routes.post(bd + "/{batchId}/complete", ctx -> batchDownload().handleComplete(ctx));
        // Old /download URLs keep their sub-path and query under /discover/download; see
        // redirectLegacyDownload for the status codes.
        routes.get("/download", WebServer::redirectLegacyDownload);
        routes.get("/download/<rest>", WebServer::redirectLegacyDownload);
        routes.post("/download/<rest>", WebServer::redirectLegacyDownload);
        routes.get("/deezer/versions/{trackId}", ctx -> deezerVersions().handleTrackCandidates(ctx));
        routes.get("/deezer/versions/playlist/{playlistId}",
                ctx -> deezerVersions().handlePlaylistBatch(ctx));
        routes.post("/deezer/versions/{trackId}/replace", ctx -> deezerVersions().handleReplace(ctx));
        // The replace-progress stream is only opened for users with the friends entitlement;
        // otherwise the check's response stands and the SSE handler is skipped.
        routes.before("/deezer/versions/replace/progress", ctx -> {
            if (!deezerVersions().requireFriends(ctx)) {
                ctx.skipRemainingHandlers();
            }
        });
        routes.sse("/deezer/versions/replace/progress", client -> deezerVersions().handleReplaceProgress(client));
    }

    /**
     * Background work is stopped first, then the process-wide bindings are restored, then the HTTP
     * server is stopped, and only then are the library and search index closed, so no new request
     * reaches a closed library.
     */
    public void stop() {
        if (!lifecycleShutdownLogged) {
            lifecycleShutdownLogged = true;
            DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "shutdown");
        }
        closeLibraryWarmup();
        readOnlyMonitor.close();
        if (soireeBundleWatcher != null) {
            soireeBundleWatcher.shutdownNow();
            soireeBundleWatcher = null;
        }
        stopMcpServer();
        AlternativesSearchJob.shutdown();
        if (licenseRefresher != null) {
            licenseRefresher.shutdownNow();
            licenseRefresher = null;
        }
        // Unbinding the rates keeps later formatting from using a service whose fetch thread
        // belonged to this server.
        DisplayFormats.bindRates(null);
        if (previousWriteGate != null) {
            WriteGates.bind(previousWriteGate);
            previousWriteGate = null;
        }
        if (previousPendingEdits != null) {
            PendingFileEdits.bind(previousPendingEdits);
            previousPendingEdits = null;
        }
        if (app != null) {
            app.stop();
            app = null;
        }
        if (library != null) {
            library.close();
            library = null;
        }
        closeSearchIndex();
    }

    /**
     * Before start, or after stop has nulled app, this returns the requested port.
     */
    public int getPort() {
        return app != null ? app.port() : port;
    }

    public LibraryResolution libraryResolution() {
        return libraryResolution;
    }

    /**
     * False before start because libraryResolution is still null, and always false while a
     * filesystem library is active.
     */
    public boolean isDemoLibrary() {
        return libraryResolution != null && !PROVIDER_FILESYSTEM.equals(activeProviderId)
                && libraryResolution.demo();
    }

    /**
     * Hot-swaps to a Rekordbox database at newDb and returns empty on success, or a localized
     * error message. The new library is opened, and backed up if no manager was injected, before
     * the exclusive section, so a failed open leaves the current library untouched. For example, a
     * path to a missing file returns "error.open_library" with the provider's message, or the
     * no-detail variant when that message is blank.
     */
    public Optional<String> swapLibrary(Path newDb) {
        if (newDb == null) {
            return Optional.of(Messages.t("error.open_library_nopath"));
        }
        Path normalizedDb = newDb.toAbsolutePath().normalize();
        TrackLibrary replacement = null;
        BackupManager replacementBackupManager = backupManager;
        try {
            // Without an injected manager, each target database gets its own manager from the
            // configured backup directory and a startup backup before it is opened.
            if (!backupManagerProvided) {
                BackupSettings bs = SettingsHolder.get().getBackup();
                replacementBackupManager = BackupManager.forDirectory(bs.pathOrDefault());
                replacementBackupManager.performStartupBackup(normalizedDb);
                autoCleanBackupsIfEnabled();
            }
            replacement = openLibrary(PROVIDER_REKORDBOX, normalizedDb, replacementBackupManager);
        } catch (RuntimeException e) {
            if (replacement != null) {
                replacement.close();
            }
            String detail = e.getMessage();
            if (detail != null && !detail.isBlank()) {
                return Optional.of(Messages.t("error.open_library", detail));
            }
            return Optional.of(Messages.t("error.open_library_nodetail"));
        }

        TrackLibrary finalReplacement = replacement;
        BackupManager finalReplacementBackupManager = replacementBackupManager;
        try {
            // Everything that refers to the library is replaced inside the exclusive section:
            // caches, index, browser, sessions and handlers. Name caches on the old tracks handler
            // are invalidated before that handler is dropped.
            writeCoordinator.exclusive(() -> {
                if (tracksHandler != null) {
                    tracksHandler.invalidateMetadataNameCaches();
                }
                library.close();
                library = finalReplacement;
                backupManager = finalReplacementBackupManager;
                resolvedDbPath = normalizedDb;
                rekordboxDbPath = normalizedDb;
                activeProviderId = PROVIDER_REKORDBOX;
                // A swapped-in database is always recorded as configured, so isDemoLibrary becomes
                // false even if the demo file itself was chosen.
                libraryResolution = new LibraryResolution(normalizedDb, LibraryResolution.Kind.CONFIGURED);
                libraryGeneration += 1;
                writeCoordinator.setDemoLibrary(false);
                WebLayoutInfo.bind(false);
                WebLayoutInfo.bindCapabilities(library.capabilities());
                WebLayoutInfo.bindProviderId(library.providerId());
                WebLayoutInfo.bindSchemaGuard(library.schemaGuard());
                // Clears the schema guard's acknowledgement state for the newly opened database.
                library.schemaGuard().ifPresent(LibrarySchemaGuard::resetAcknowledgement);
                trackListCache = new TrackListCache(library);
                rebuildSearchIndex();
                browser = new TracksBrowserService(library, searchService);
                // Rename plans and duplicate merge sessions refer to tracks of the previous
                // library, so both are cleared.
                renameSession.reset();
                DuplicateMergeSessionStore.get().clear();
                resetLibraryHandlers();
            });
        } catch (Exception e) {
            throw (RuntimeException) e;
        }
        return Optional.empty();
    }

    /**
     * Opens the library of the given provider at the location derived from settings. The id is
     * trimmed and lowercased first, so " Rekordbox " selects "rekordbox". An unknown id answers
     * "error.not_found". A filesystem provider without a usable music root gets its own message,
     * and any other provider without a path gets "error.open_library_nopath".
     */
    Optional<String> openLibraryFromSettings(String providerId, DiggoSettings settings) {
        if (providerId == null || providerId.isBlank()) {
            return Optional.of(Messages.t("error.not_found"));
        }
        String normalizedId = providerId.trim().toLowerCase();
        if (LibraryProviders.find(normalizedId).isEmpty()) {
            return Optional.of(Messages.t("error.not_found"));
        }
        Optional<ResolvedLibraryOpen> resolved = resolveLibraryOpen(normalizedId, settings);
        if (resolved.isEmpty()) {
            if (PROVIDER_FILESYSTEM.equals(normalizedId)) {
                return Optional.of(Messages.t("settings.library.error.no_music_root"));
            }
            return Optional.of(Messages.t("error.open_library_nopath"));
        }
        ResolvedLibraryOpen target = resolved.get();
        BackupManager replacementBackupManager = null;
        // Only Rekordbox targets get a backup manager. A filesystem target passes null, and
        // applyLibraryHotSwap then keeps the current backupManager.
        if (PROVIDER_REKORDBOX.equals(normalizedId)) {
            try {
                replacementBackupManager = backupManager;
                if (!backupManagerProvided) {
                    BackupSettings bs = SettingsHolder.get().getBackup();
                    replacementBackupManager = BackupManager.forDirectory(bs.pathOrDefault());
                    replacementBackupManager.performStartupBackup(target.location());
                    autoCleanBackupsIfEnabled();
                }
            } catch (RuntimeException e) {
                String detail = e.getMessage();
                if (detail != null && !detail.isBlank()) {
                    return Optional.of(Messages.t("error.open_library", detail));
                }
                return Optional.of(Messages.t("error.open_library_nodetail"));
            }
        }
        return applyLibraryHotSwap(normalizedId, target.location(), target.extraRoots(),
                replacementBackupManager);
    }

    /**
     * Location to open plus the extra roots; the roots are non-empty only for filesystem
     * libraries.
     */
    private record ResolvedLibraryOpen(Path location, List<Path> extraRoots) {
    }

    /**
     * A filesystem library needs a music root that is an existing directory. Rekordbox takes the
     * settings path or a remembered path. Any other registered provider gets empty here, so it
     * cannot be opened from settings through this method.
     */
    private Optional<ResolvedLibraryOpen> resolveLibraryOpen(
            String providerId, DiggoSettings settings) {
        if (PROVIDER_FILESYSTEM.equals(providerId)) {
            Path musicRoot = settings.getRename().rootDirOrNull();
            if (musicRoot == null || !Files.isDirectory(musicRoot)) {
                return Optional.empty();
            }
            return Optional.of(new ResolvedLibraryOpen(
                    musicRoot.toAbsolutePath().normalize(),
                    normalizedExtraRoots(settings)));
        }
        if (PROVIDER_REKORDBOX.equals(providerId)) {
            Path db = resolveRekordboxPath(settings);
            if (db == null) {
                return Optional.empty();
            }
            return Optional.of(new ResolvedLibraryOpen(db.toAbsolutePath().normalize(), List.of()));
        }
        return Optional.empty();
    }

    private Path configuredRekordboxPath(DiggoSettings settings) {
        if (dbPath != null) {
            return dbPath;
        }
        return rekordboxPathFromSettings(settings);
    }

    /**
     * The library-level Rekordbox path wins; the older database path setting is used only when the
     * first is null or blank. Null means neither is set.
     */
    private static Path rekordboxPathFromSettings(DiggoSettings settings) {
        String configured = settings.getLibrary().getRekordbox().getPath();
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        String legacy = settings.getDatabase().getPath();
        if (legacy != null && !legacy.isBlank()) {
            return Path.of(legacy);
        }
        return null;
    }

    /**
     * Any error from requireSingleProvider aborts start; otherwise the first listed id must be
     * registered with LibraryProviders.
     */
    private static String configuredProviderId(DiggoSettings settings) {
        settings.getLibrary().requireSingleProvider().ifPresent(error -> {
            throw new IllegalStateException(error);
        });
        String provider = settings.getLibrary().getProviders().getFirst();
        if (LibraryProviders.find(provider).isEmpty()) {
            throw new IllegalStateException("Configured library provider is unavailable: " + provider);
        }
        return provider;
    }

    /**
     * Settings first, then the last Rekordbox path used, then whatever location is open. Because
     * start always sets rekordboxDbPath, the last fallback only matters if this runs before start.
     */
    private Path resolveRekordboxPath(DiggoSettings settings) {
        Path configured = rekordboxPathFromSettings(settings);
        if (configured != null) {
            return configured;
        }

        if (rekordboxDbPath != null) {
            return rekordboxDbPath;
        }
        return resolvedDbPath;
    }

    private List<Path> extraRootsFromSettings() {
        return normalizedExtraRoots(SettingsHolder.get());
    }

    /**
     * Blank entries are dropped, and each remaining entry is trimmed, made absolute and normalized
     * (" /data/a/../b " becomes /data/b) before LibraryRoots.stripPrimary is given the normalized
     * primary root, which is null when unset.
     */
    private static List<Path> normalizedExtraRoots(DiggoSettings settings) {
        Path primary = settings.getRename().rootDirOrNull();
        Path primaryNorm = primary == null ? null : primary.toAbsolutePath().normalize();
        List<String> raw = settings.getLibrary().getFilesystem().getExtraRoots();
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<Path> paths = new ArrayList<>();
        for (String line : raw) {
            if (line != null && !line.isBlank()) {
                paths.add(Path.of(line.trim()).toAbsolutePath().normalize());
            }
        }
        return LibraryRoots.stripPrimary(primaryNorm, paths);
    }

    /**
     * Opens the replacement outside the exclusive section and returns a localized error if that
     * fails, leaving the current library in place. If the exclusive section throws, the
     * replacement is closed and the exception propagates. On success it returns empty.
     */
    private Optional<String> applyLibraryHotSwap(String newProviderId, Path location,
            List<Path> extraRoots, BackupManager replacementBackupManager) {
        TrackLibrary replacement;
        BackupManager finalBackupManager = replacementBackupManager;
        try {
            replacement = openLibrary(newProviderId, location, finalBackupManager, extraRoots);
        } catch (RuntimeException e) {
            String detail = e.getMessage();
            if (detail != null && !detail.isBlank()) {
                return Optional.of(Messages.t("error.open_library", detail));
            }
            return Optional.of(Messages.t("error.open_library_nodetail"));
        }
        TrackLibrary finalReplacement = replacement;
        try {
            writeCoordinator.exclusive(() -> {
                if (tracksHandler != null) {
                    tracksHandler.invalidateMetadataNameCaches();
                }
                library.close();
                library = finalReplacement;
                activeProviderId = newProviderId;
                // A null manager (filesystem swaps) keeps the current backupManager instead of
                // clearing it.
                if (finalBackupManager != null) {
                    backupManager = finalBackupManager;
                }
                resolvedDbPath = location;
                // Only a Rekordbox target updates the remembered database path and the resolution.
                // A filesystem swap keeps the old resolution, which isDemoLibrary ignores while
                // the filesystem provider is active.
                if (PROVIDER_REKORDBOX.equals(newProviderId)) {
                    rekordboxDbPath = location;
                    libraryResolution = new LibraryResolution(location, LibraryResolution.Kind.CONFIGURED);
                    writeCoordinator.setDemoLibrary(false);
                    WebLayoutInfo.bind(false);
                } else {
                    writeCoordinator.setDemoLibrary(false);
                    WebLayoutInfo.bind(false);
                }
                libraryGeneration += 1;
                // A successful swap replaces any library the boot fallback chose, so the fallback
                // banner is cleared.
                WebLayoutInfo.bindFilesystemBootFallback(false);
                WebLayoutInfo.bindCapabilities(library.capabilities());
                WebLayoutInfo.bindProviderId(library.providerId());
                WebLayoutInfo.bindSchemaGuard(library.schemaGuard());
                library.schemaGuard().ifPresent(LibrarySchemaGuard::resetAcknowledgement);
                trackListCache = new TrackListCache(library);
                rebuildSearchIndex();
                browser = new TracksBrowserService(library, searchService);
                renameSession.reset();
                DuplicateMergeSessionStore.get().clear();
                resetLibraryHandlers();
            });
        } catch (Exception e) {
            replacement.close();
            throw (RuntimeException) e;
        }
        return Optional.empty();
    }

    /**
     * Reads retention from current settings; zero or a negative value disables cleanup. Freed
     * space is the drop in total size, clamped at zero: for example 300 MB before and 120 MB after
     * logs 180 MB freed, while a directory that grew meanwhile logs 0.
     */
    private void autoCleanBackupsIfEnabled() {
        BackupSettings backup = SettingsHolder.get().getBackup();
        int retentionDays = backup.getRetentionDays();
        if (retentionDays <= 0) {
            log.debug("Backup auto-clean skipped (retentionDays={})", retentionDays);
            return;
        }
        Path dir = backup.pathOrDefault();
        BackupManager.BackupStats before = BackupManager.stats(dir);
        int deleted = BackupManager.cleanOlderThan(dir, retentionDays);
        BackupManager.BackupStats after = BackupManager.stats(dir);
        long freed = Math.max(0L, before.totalBytes() - after.totalBytes());
        log.debug("Backup auto-clean: deleted {} backup(s), freed {} in {} ({} \u2192 {}, retention {} day(s))",
                deleted,
                PlaylistExportWebHandler.formatSize(freed),
                dir,
                PlaylistExportWebHandler.formatSize(before.totalBytes()),
                PlaylistExportWebHandler.formatSize(after.totalBytes()),
                retentionDays);
    }

    /**
     * Full reload after a write: the old handler's name caches are cleared before the handler is
     * dropped, the library is reopened, the search index is rebuilt, a new index sync is bound,
     * and the library handlers are reset.
     */
    private void refreshLibraryAfterWrite() {
        if (tracksHandler != null) {
            tracksHandler.invalidateMetadataNameCaches();
        }
        rebindWritableLibrary();
        rebuildSearchIndex();
        trackIndexSync = new TrackIndexSync(trackSearchIndex, library);
        resetLibraryHandlers();
    }

    /**
     * Handlers not listed here, such as the track editor, genre suggestions and Deezer versions,
     * read the library and index through suppliers and keep working across swaps.
     */
    private void resetLibraryHandlers() {
        duplicateMergeHandler = null;
        enrichWizardHandler = null;
        playlistExportHandler = null;
        cleanupHandler = null;
        tagSyncHandler = null;
        renameHandler = null;
        renameOfferHandler = null;
        renameOfferService = null;
        renameAfterWriteHook = null;
        tracksHandler = null;
        playlistsHandler = null;
        soireesHandler = null;
        alternativesHandler = null;
        alternativesService = null;
        statsHandler = null;
        settingsHandler = null;
        setupHandler = null;
        downloadHandler = null;
    }

    /**
     * Collects the ids of all current tracks before handing them to the asynchronous purge; any
     * failure while gathering or starting is logged and start continues.
     */
    private void startAlternativeDismissalsPurge() {
        try {
            List<String> trackIds = library.tracks().stream().map(Track::id).toList();
            AlternativeDismissalsStartupPurge.startAsync(trackIds);
        } catch (RuntimeException e) {
            log.warn("Alternative dismissals startup purge not started: {}", e.toString());
        }
    }

    /**
     * Builds the new index completely before publishing it, so the old index keeps serving until
     * the swap. If building fails, the partial index is closed (a close failure is attached as
     * suppressed) and an UncheckedIOException is thrown, leaving the previous index, services and
     * browser in place.
     */
    private void rebuildSearchIndex() {
        // Timing is measured only for the first load; later calls skip nanoTime.
        long loadStartedNanos = libraryStartupLogged ? 0L : System.nanoTime();
        TrackSearchIndex replacement = null;
        List<Track> tracks = library.tracks();
        try {
            replacement = new TrackSearchIndex();
            replacement.rebuild(tracks);
        } catch (IOException e) {
            // The constructor may itself be what threw, in which case nothing was assigned and
            // there is nothing to close.
            if (replacement != null) {
                try {
                    replacement.close();
                } catch (IOException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            throw new UncheckedIOException("Unable to build track search index", e);
        }

        // Index, sync, search and facet services all move to the replacement together, so callers
        // never pair a new index with an old service.
        TrackSearchIndex previous = trackSearchIndex;
        trackSearchIndex = replacement;
        trackIndexSync = new TrackIndexSync(replacement, library);
        searchService = new SearchService(replacement);
        facetService = new FacetService(replacement);
        if (library != null) {
            browser = new TracksBrowserService(library, searchService);
        }
        // The cache receives the same track list the index was built from, so the two stay
        // consistent.
        if (trackListCache != null) {
            trackListCache.replace(tracks);
        }
        if (!libraryStartupLogged) {
            // Nanoseconds to milliseconds: for example 2_500_000_000 ns gives 2500 ms.
            long elapsedMs = (System.nanoTime() - loadStartedNanos) / 1_000_000;
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Library loaded: {} tracks in {}", tracks.size(),
                    DurationFormat.formatElapsed(elapsedMs));
            libraryStartupLogged = true;
        }
        rebuildCleanupSimilarity(tracks);
        // Warmup restarts only while the server runs; during start it is launched explicitly after
        // app.start.
        if (app != null) {
            startLibraryWarmup();
        }
        // The old index is closed last, after every service points at the replacement; a close
        // failure is only logged.
        if (previous != null) {
            try {
                previous.close();
            } catch (IOException e) {
                log.warn("Unable to close previous track search index", e);
            }
        }
    }

    /**
     * A failure is logged and the similarity index is closed, not rethrown, so a write or swap
     * still completes without similarity data.
     */
    private void rebuildCleanupSimilarity(List<Track> tracks) {
        try {
            similarityIndex.rebuild(tracks, library.genresWithTrackCounts(tracks));
        } catch (RuntimeException e) {
            log.warn("Unable to rebuild cleanup similarity index", e);
            similarityIndex.close();
        }
    }

    /**
     * Prefers the cached track list and reads the library only when no cache exists.
     */
    private void refreshCleanupSimilarity() {
        List<Track> tracks = trackListCache != null ? trackListCache.allTracks() : library.tracks();
        rebuildCleanupSimilarity(tracks);
    }

    /**
     * Clears every index-derived field before closing the index, so nothing keeps using a closed
     * index; the similarity index is closed as well.
     */
    private void closeSearchIndex() {
        closeLibraryWarmup();
        TrackSearchIndex index = trackSearchIndex;
        trackSearchIndex = null;
        trackIndexSync = null;
        searchService = null;
        facetService = null;
        similarityIndex.close();
        if (index == null) {
            return;
        }
        try {
            index.close();
        } catch (IOException e) {
            log.warn("Unable to close track search index", e);
        }
    }

    /**
     * Blocks until the warmup's probes and artwork pass have finished; returns at once when no
     * warmup exists.
     */
    void awaitLibraryWarmup() {
        if (libraryWarmup != null) {
            libraryWarmup.probes().await();
            libraryWarmup.awaitArtwork();
        }
    }

    ReadOnlyMonitor readOnlyMonitor() {
        return readOnlyMonitor;
    }

    /**
     * Closes the previous monitor, which is the disabled placeholder on first call, before
     * installing the new one. The poll interval comes from diggo.readOnly.pollMillis; Long.getLong
     * falls back to 3000 ms when the property is missing or not a number.
     */
    private void startReadOnlyMonitor() {
        readOnlyMonitor.close();
        readOnlyMonitor = new ReadOnlyMonitor(this::rekordboxRunning, this::rereadLibrary);
        WebLayoutInfo.bindReadOnlyMonitor(readOnlyMonitor);
        WebLayoutInfo.bindChatUsable(() -> chatService().isAvailable());
        readOnlyMonitor.start(Long.getLong("diggo.readOnly.pollMillis", 3000));
    }

    /**
     * Only libraries with the PROCESS_LOCK capability are watched. The field is read once into a
     * local so a concurrent swap cannot change it between the checks.
     */
    private boolean rekordboxRunning() {
        TrackLibrary current = library;
        return current != null
                && current.capabilities().has(fr.zalritia.diggo.lib.library.LibraryCapability.PROCESS_LOCK)
                && current.ownerAppRunning();
    }

    /**
     * Runs the full reload and cache invalidation in the exclusive section. Runtime exceptions
     * pass through unchanged and checked ones are wrapped in IllegalStateException.
     */
    private void rereadLibrary() {
        try {
            writeCoordinator.exclusive(() -> {
                refreshLibraryAfterWrite();
                invalidateTrackListCache();
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only requests that LibraryWriteRoutes classifies as writes are checked. A true result from
     * poll refuses the write with 409 and the localized read-only message, and stops the remaining
     * handlers.
     */
    private void gateReadOnly(Context ctx) {
        if (!LibraryWriteRoutes.isWrite(ctx.method().name(), ctx.path())) {
            return;
        }
        if (!readOnlyMonitor.poll()) {
            return;
        }
        log.debug("Write refused while Rekordbox is open: {} {}", ctx.method(), ctx.path());
        ctx.status(409).contentType("text/plain").result(Messages.t("error.read_only"));
        ctx.skipRemainingHandlers();
    }

    private void handleReadOnlyStatus(Context ctx) {
        // Map.of is immutable, so it is copied before the optional rules entry is added; the rules
        // are included whenever the rules parameter is present, whatever its value.
        Map<String, Object> status = new HashMap<>(readOnlyStatus());
        if (ctx.queryParam("rules") != null) {
            status.put("writeRoutes", LibraryWriteRoutes.browserRules());
        }
        ctx.json(status);
    }

    /**
     * Asks the monitor to reread now and answers with the status as it stands after that call.
     */
    private void handleReread(Context ctx) {
        readOnlyMonitor.rereadNow();
        ctx.json(readOnlyStatus());
    }

    private Map<String, Object> readOnlyStatus() {
        return Map.of(
                "readOnly", Boolean.valueOf(WebLayoutInfo.rekordboxReadOnly()),
                "active", Boolean.valueOf(WebLayoutInfo.readOnlyWatched()),
                "generation", Long.valueOf(readOnlyMonitor.rereadGeneration()));
    }

    LicenseService license() {
        return licenseService;
    }

    /**
     * Applies only to libraries whose capabilities show the schema guard. While drift awaits
     * acknowledgement, any path outside the allowlist is redirected home, where the drift choice
     * is shown.
     */
    private void gateSchemaDrift(Context ctx) {
        if (!LibraryViewSupport.showSchemaGuard(WebLayoutInfo.libraryCapabilities())) {
            return;
        }
        String path = ctx.path();
        // Pages that must stay reachable while an unacknowledged schema drift is pending.
        if ("/".equals(path)
                || "/favicon.ico".equals(path)
                || path.startsWith("/static")
                || path.startsWith("/home/diggoscore")
                || path.startsWith("/schema-drift")
                || path.startsWith("/license")
                || path.startsWith("/onboarding")
                || path.startsWith("/setup")
                || "/settings/language".equals(path)) {
            return;
        }
        // Before a library location is known there is nothing to compare, so the request passes.
        if (resolvedDbPath == null) {
            return;
        }
        boolean drift = schemaGuard()
                .map(guard -> guard.needsAcknowledgement(resolvedDbPath, isDemoLibrary()))
                .orElse(false);
        if (drift) {
            // 303 See Other makes the browser follow with a GET to "/" even when the blocked
            // request was a POST.
            ctx.status(303).header("Location", "/");
            ctx.skipRemainingHandlers();
        }
    }

    /**
     * Reads the whole resource into memory; a missing resource answers 404 and a read failure is
     * rethrown as UncheckedIOException.
     */
    private static void serveClasspathResource(Context ctx, String path, String contentType) {
        try (InputStream in = WebServer.class.getResourceAsStream(path)) {
            if (in == null) {
                ctx.status(404);
                return;
            }
            ctx.contentType(contentType).result(in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Builds the home page model from the cleanup snapshot, settings, first-steps, onboarding,
     * soirées, time saved and chat state. ?intro=1 forces the first-steps intro, fsPick is parsed
     * leniently by parseRoll, and ?welcome=1 reopens onboarding instead of showing it only when it
     * is due.
     */
    private void renderHome(Context ctx) {
        Map<String, Object> params = new HashMap<>();
        params.put("report", schemaGuard()
                .map(guard -> guard.describe(resolvedDbPath))
                .orElse(null));
        BackupSettings backup = SettingsHolder.get().getBackup();
        params.put("backupPath", backup.pathOrDefault().toString());
        boolean schemaGuard = LibraryViewSupport.showSchemaGuard(library.capabilities());
        // The drift choice is offered only when the guard applies to this library and the database
        // still needs acknowledgement.
        params.put("showDriftChoice", schemaGuard && schemaGuard()
                .map(guard -> guard.needsAcknowledgement(resolvedDbPath, isDemoLibrary()))
                .orElse(false));
        var snapshot = cleanup().librarySnapshot();
        params.put("stats", snapshot.stats());
        // The quality score combines the dashboard, the total track count and the Diggoscore
        // inclusion from current settings; its grade also feeds the next-action hint below.
        var quality = fr.zalritia.diggo.core.cleaning.LibraryQualityScore.of(
                snapshot.dashboard(), snapshot.stats().totalTracks(),
                fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion
                        .from(SettingsHolder.get().getDiggoscore()));
        params.put("quality", quality);
        FirstStepsView.Intro intro = FirstStepsView.intro(
                "1".equals(ctx.queryParam("intro")), parseRoll(ctx.queryParam("fsPick")),
                quality, snapshot.stats().totalTracks());
        OnboardingView onboarding = "1".equals(ctx.queryParam("welcome"))
                ? onboarding().reopenView()
                : onboarding().initialViewIfDue();
        params.put("intro", intro);
        params.put("onboarding", onboarding);
        var soirees = soirees().homeSoirees();
        params.put("soirees", soirees);
        params.put("timeSaved", TimeSavedView.card(timeSavedTracker.thisWeek()));
        params.put("next", HomeView.nextAction(
                soirees.shown(), soirees.upcoming(), soirees.count(),
                HomeView.missingFiles(snapshot.dashboard()),
                quality.grade()));
        params.put("shortcuts", HomeView.shortcuts(CleanupAdvice.of(snapshot.dashboard(), quality)));
        // The greeting depends on the local wall-clock time of the machine running the server.
        params.put("greeting", HomeView.greeting(LocalTime.now()));
        ChatService chat = chatService();
        boolean chatAvailable = chat.isAvailable();
        params.put("chatAvailable", chatAvailable);
        params.put("chatLlm", chatAvailable ? chat.llmChoice(null) : null);
        params.put("plugins", PluginViews.visible(SettingsHolder.get(), chat.llmStates()));
        params.put("ffmpegAvailable", fr.zalritia.diggo.lib.audio.FfmpegDetector.isAvailable());
        params.put("ffmpegOsFamily", fr.zalritia.diggo.lib.audio.FfmpegDetector.osFamily());
        params.put("essentiaAvailable", fr.zalritia.diggo.lib.audio.EssentiaDetector.isAvailable());
        params.put("essentiaOsFamily", fr.zalritia.diggo.lib.audio.EssentiaDetector.osFamily());
        JteRenderer.render(templates, ctx, "index.jte", params);
    }

    /**
     * The service is bound synchronously so formatting can use stored rates at once. The refresh
     * runs on a daemon thread so start never waits for a fetch and the thread never blocks JVM
     * exit.
     */
    private void startExchangeRates() {
        var service = new ExchangeRatesService(
                new ExchangeRatesStore(
                        fr.zalritia.diggo.lib.settings.DiggoCachePaths.os().exchangeRatesFile()),
                new fr.zalritia.diggo.lib.fx.EcbRatesFetcher(),
                java.time.Clock.systemUTC());
        DisplayFormats.bindRates(service);
        Thread fetch = new Thread(service::refreshIfStale, "diggo-exchange-rates");
        fetch.setDaemon(true);
        fetch.start();
    }

    /**
     * Synchronized because both the watcher thread and request handlers call it. The inbox is
     * rebuilt whenever the configured exchange directory differs from the current inbox's, so a
     * settings change from directory A to B switches to B on the next call.
     */
    synchronized SoireeBundleInbox soireeBundleInbox() {
        java.nio.file.Path dir =
                fr.zalritia.diggo.lib.settings.SettingsHolder.get().getExchange().dirOrDefault();
        if (soireeBundleInbox == null || !soireeBundleInbox.exchangeDir().equals(dir)) {
            soireeBundleInbox = new SoireeBundleInbox(
                    dir, SoireeBundles.stateFile());
        }
        return soireeBundleInbox;
    }

    /**
     * A poll interval of zero or less disables the watcher. The first run starts immediately, and
     * each next run starts the interval after the previous one ends. Exceptions are caught inside
     * the task because a scheduled task that throws gets no further runs.
     */
    private void startSoireeBundleWatcher() {
        long every = SoireeBundles.pollMillis();
        if (every <= 0L) {
            return;
        }
        java.util.concurrent.ScheduledExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "diggo-soiree-bundles");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(() -> {
            try {
                // When there is no library, soirées are unavailable for it, or the license lacks
                // EXCHANGE, prime() is called instead of announcing arrivals.
                TrackLibrary current = library;
                if (current == null
                        || !SoireesWebHandler.available(current)
                        || !licenseService.can(Feature.EXCHANGE)) {
                    soireeBundleInbox().prime();
                    return;
                }
                SoireeBundles.announce(
                        soireeBundleInbox().newArrivals(), current.playlistsIncludingEmpty());
            } catch (RuntimeException e) {
                log.debug("Soir\u00e9e bundle watch failed: {}", e.getMessage());
            }
        }, 0, every, java.util.concurrent.TimeUnit.MILLISECONDS);
        soireeBundleWatcher = executor;
    }

    /**
     * Replaces any running refresher. The first check runs after 5 seconds and then once an hour
     * after each run ends; failures are logged at debug level and caught so the schedule
     * continues.
     */
    private void startLicenseRefresher() {
        if (licenseRefresher != null) {
            licenseRefresher.shutdownNow();
        }
        java.util.concurrent.ScheduledExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "diggo-license-refresh");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(() -> {
            try {
                licenseService.refreshIfDue();
            } catch (RuntimeException e) {
                log.debug("Licence refresh failed: {}", e.getMessage());
            }
        }, 5, 3600, java.util.concurrent.TimeUnit.SECONDS);
        licenseRefresher = executor;
    }

    /**
     * Tries the HOSTNAME and COMPUTERNAME environment variables, then the local host name, and
     * finally "unknown", so an instance is labelled "Diggo on <host>". UnknownHostException is an
     * IOException, so that last fallback covers lookup failures.
     */
    private static String licenseInstanceName() {
        String host = System.getenv("HOSTNAME");
        if (host == null || host.isBlank()) {
            host = System.getenv("COMPUTERNAME");
        }
        if (host == null || host.isBlank()) {
            try {
                host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.io.IOException e) {
                host = "unknown";
            }
        }
        return "Diggo on " + host;
    }

    private LicenseWebHandler licenseWeb() {
        if (licenseHandler == null) {
            licenseHandler = new LicenseWebHandler(licenseService, templates);
        }
        return licenseHandler;
    }

    TimeSavedTracker timeSaved() {
        return timeSavedTracker;
    }

    FirstStepsTracker firstSteps() {
        return firstStepsTracker;
    }

    /**
     * Built fresh on every call, including the after-filter that runs on every request; all its
     * state lives in the shared tracker.
     */
    private FirstStepsWebHandler firstStepsHandler() {
        return new FirstStepsWebHandler(firstStepsTracker, () -> soirees().nextSoireeHref());
    }

    /**
     * Scans the cached track list for the id and answers 404 when the cache does not exist yet or
     * the id is unknown. A track is complete when TrackReadiness finds no failing check under the
     * current Diggoscore inclusion.
     */
    private void handleFirstStepsTitleComplete(Context ctx) {
        TrackListCache cache = this.trackListCache;
        String id = ctx.pathParam("id");
        Track track = cache == null ? null : cache.allTracks().stream()
                .filter(t -> id.equals(t.id())).findFirst().orElse(null);
        if (track == null) {
            ctx.status(404).result("Unknown title");
            return;
        }
        boolean complete = fr.zalritia.diggo.core.readiness.TrackReadiness
                .failing(track,
                        fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion
                                .from(SettingsHolder.get().getDiggoscore()),
                        tracks().readinessProbe(List.of(track)))
                .isEmpty();
        // The JSON is written by hand because the only value is a boolean, giving for example
        // {"complete":true}.
        ctx.contentType("application/json").result("{\"complete\":" + complete + "}");
    }

    /**
     * Empty until the track list cache exists; otherwise all cached tracks are ranked with the
     * current Diggoscore inclusion and the tracks handler's readiness probe.
     */
    private List<FirstStepsCandidates.Candidate> firstStepsCandidates() {
        TrackListCache cache = trackListCache;
        if (cache == null) {
            return List.of();
        }
        List<Track> all = cache.allTracks();
        return FirstStepsCandidates.rank(all,
                fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion.from(
                        SettingsHolder.get().getDiggoscore()),
                tracks().readinessProbe(all), 30);
    }

    /**
     * Lenient integer parse for the fsPick parameter: " 3 " gives 3, while null, blank or "x" give
     * 0.
     */
    private static int parseRoll(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(raw.strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Counts only for /tracks/editor/save. The session id comes from the query string, otherwise
     * from the form, is stripped, and yields that enrich wizard session's total; a missing or
     * unknown session gives 0.
     */
    private static int wizardTitles(Context ctx) {
        if (!"/tracks/editor/save".equals(ctx.path())) {
            return 0;
        }
        String sessionId = ctx.queryParam("session");
        if (sessionId == null || sessionId.isBlank()) {
            sessionId = ctx.formParam("session");
        }
        if (sessionId == null || sessionId.isBlank()) {
            return 0;
        }
        return EnrichWizardSessionStore.get().find(sessionId.strip())
                .map(EnrichWizardSession::total)
                .orElse(0);
    }

    /**
     * Wires onboarding to live settings, license status, the activator (which tests can replace),
     * the Rekordbox probe, swapLibrary for path changes and the enrich recommender whose
     * local-asset check also honours the test override.
     */
    private OnboardingWebHandler onboarding() {
        if (onboardingHandler == null) {
            onboardingHandler = new OnboardingWebHandler(
                    templates,
                    SettingsHolder::get,
                    () -> licenseService == null ? null : licenseService.status(),
                    key -> onboardingLicenseActivator.activate(key),
                    new fr.zalritia.diggo.core.onboarding.OnboardingApplier(
                            SettingsHolder::get, DiggoSettingsWriter::save),
                    new fr.zalritia.diggo.core.onboarding.RekordboxProbe(
                            this::rekordboxProbePath, this::isDemoPath),
                    new LibraryPathService(this::swapLibrary),
                    new EnrichRecommender(EnrichCatalog.defaults(), (id, settings) -> onboardingLocalAssets.present(id, settings)));
        }
        return onboardingHandler;
    }

    private SourceConnectWebHandler sourceConnect() {
        if (sourceConnectHandler == null) {
            sourceConnectHandler = new SourceConnectWebHandler(templates);
        }
        return sourceConnectHandler;
    }

    /**
     * Runs a real activation against the license service and maps its result to an error key,
     * which is empty on success.
     */
    private Optional<String> defaultOnboardingActivation(String raw) {
        return OnboardingLicenseActivator.toErrorKey(
                new fr.zalritia.diggo.core.license.LicenseActivationService(licenseService).activate(raw));
    }

    /**
     * Unlike resolveRekordboxPath, this uses only settings and the provider's default location,
     * never the currently open or demo path.
     */
    private Path rekordboxProbePath() {
        Path configured = rekordboxPathFromSettings(SettingsHolder.get());
        if (configured != null) {
            return configured;
        }
        return LibraryProviders.find(PROVIDER_REKORDBOX)
                .flatMap(p -> p.defaultLocation())
                .orElse(null);
    }

    /**
     * True only while the current resolution is the demo copy and the given path, once absolute
     * and normalized, equals the resolved path; false for null.
     */
    private boolean isDemoPath(Path p) {
        return libraryResolution != null && libraryResolution.demo()
                && p != null && p.toAbsolutePath().normalize().equals(libraryResolution.path());
    }

    /**
     * Passing null restores the production activator.
     */
    void overrideOnboardingLicenseActivatorForTests(OnboardingLicenseActivator activator) {
        this.onboardingLicenseActivator = activator != null ? activator : this::defaultOnboardingActivation;
    }

    void overrideOnboardingLocalAssetsForTests(EnrichRecommender.LocalAssets probe) {
        this.onboardingLocalAssets = probe != null ? probe : LocalAssetsProbe::present;
    }

    /**
     * Setup can swap to a Rekordbox database, open a provider from settings and show the schema
     * report; each is passed as a method reference so it acts on the current state.
     */
    private SetupWebHandler setupWeb() {
        if (setupHandler == null) {
            setupHandler = new SetupWebHandler(
                    templates,
                    () -> libraryResolution,
                    this::swapLibrary,
                    this::openLibraryFromSettings,
                    this::schemaReport);
        }
        return setupHandler;
    }

    /**
     * All three inputs are suppliers, so the handler is never reset on swaps and still sees the
     * current location and guard.
     */
    private SchemaDriftWebHandler schemaDriftWeb() {
        if (schemaDriftHandler == null) {
            schemaDriftHandler = new SchemaDriftWebHandler(
                    () -> resolvedDbPath,
                    this::schemaGuard,
                    this::isDemoLibrary);
        }
        return schemaDriftHandler;
    }

    /**
     * Reads library, facets and warmup through suppliers but is still nulled on swaps by
     * resetLibraryHandlers.
     */
    StatsWebHandler stats() {
        if (statsHandler == null) {
            statsHandler = new StatsWebHandler(
                    () -> library,
                    () -> facetService,
                    () -> libraryWarmup,
                    templates);
        }
        return statsHandler;
    }

    EffnetPluginWebHandler effnetPlugin() {
        if (effnetPluginHandler == null) {
            effnetPluginHandler = new EffnetPluginWebHandler(templates);
        }
        return effnetPluginHandler;
    }

    DevTryWebHandler devTry() {
        if (devTryHandler == null) {
            devTryHandler = new DevTryWebHandler(templates, librarySupplier());
        }
        return devTryHandler;
    }

    SpotifyWizardWebHandler spotifyWizard() {
        if (spotifyWizardHandler == null) {
            spotifyWizardHandler = new SpotifyWizardWebHandler(() -> spotifyVerifier.get());
        }
        return spotifyWizardHandler;
    }

    BandcampWizardWebHandler bandcampWizard() {
        if (bandcampWizardHandler == null) {
            bandcampWizardHandler = new BandcampWizardWebHandler();
        }
        return bandcampWizardHandler;
    }

    /**
     * Credential changes invalidate the matching catalog session. The same callbacks are installed
     * on the shared provider-side handler objects, so credential changes made there also
     * invalidate it. Each rebuild of the settings handler reinstalls them.
     */
    SettingsWebHandler settings() {
        if (settingsHandler == null) {
            settingsHandler = new SettingsWebHandler(
                    templates,
                    () -> libraryResolution,
                    this::activeProviderId,
                    this::openLibraryFromSettings,
                    () -> cleanup().librarySnapshot(),
                    this::chatService,
                    this::schemaReport);
            settingsHandler.onDeezerArlChanged =
                    () -> catalogSessionCache.invalidate("deezer");
            settingsHandler.onBandcampCookieChanged =
                    () -> catalogSessionCache.invalidate("bandcamp");
            // The demo library lives in the cleared cache: it is put back so the open library
            // stays readable.
            settingsHandler.onDiggoCacheCleared = () -> {
                alternativesService().invalidateIndex();
                rekordboxProvider().materializeDemoLibrary(DiggoPaths.demoDbCacheFile());
            };
            fr.zalritia.diggo.provider.deezer.DeezerArlHandlers.SHARED.onArlChanged =
                    settingsHandler.onDeezerArlChanged;
            fr.zalritia.diggo.provider.bandcamp.BandcampCookieHandlers.SHARED.onCookieChanged =
                    settingsHandler.onBandcampCookieChanged;
        }
        return settingsHandler;
    }

    /**
     * Genre recomputation goes through the current tracks handler, and the source choices are
     * built from current settings or the known external providers each time they are asked for.
     */
    GenreMappingsWebHandler genreMappings() {
        if (genreMappingsHandler == null) {
            genreMappingsHandler = new GenreMappingsWebHandler(
                    templates, librarySupplier(), this::isDemoLibrary,
                    (trackId, sourceId, force) ->
                            tracks().genreRecompute(trackId, sourceId, force),
                    () -> SourceChoice.forGenre(
                            fr.zalritia.diggo.wiring.EnrichSourcesFactory.fromSettings(
                                    fr.zalritia.diggo.lib.settings.SettingsHolder.get())),
                    () -> SourceChoice
                            .known(fr.zalritia.diggo.lib.externalsource.ExternalProviders.load()));
        }
        return genreMappingsHandler;
    }

    NotificationsWebHandler notifications() {
        if (notificationsHandler == null) {
            notificationsHandler = new NotificationsWebHandler(templates);
        }
        return notificationsHandler;
    }

    ProviderWebMount providerWeb() {
        if (providerWebMount == null) {
            providerWebMount = new ProviderWebMount();
        }
        return providerWebMount;
    }

    /**
     * Chat requests get a new ChatService per call through chatService, while sessions and
     * availability persist in the shared chat stack.
     */
    ChatWebHandler chat() {
        if (chatHandler == null) {
            chatHandler = new ChatWebHandler(templates, this::chatService, () -> library);
        }
        return chatHandler;
    }

    /**
     * Every provider id maps to the same supplied LLM.
     */
    void overrideChatLlm(Supplier<LlmProvider> llm) {
        overrideChatLlmById(id -> llm.get());
    }

    /**
     * All availability states are invalidated so the next check uses the override instead of a
     * cached result.
     */
    void overrideChatLlmById(java.util.function.Function<String, LlmProvider> factory) {
        this.chatLlmOverride = factory;
        chatAvailabilities.invalidateAll();
    }

    /**
     * The Deezer versions handler captured the previous service, so it is dropped and rebuilt on
     * next use.
     */
    void overrideTrackAudioReplaceService(Supplier<TrackAudioReplaceService> supplier) {
        this.replaceServiceOverride = supplier;
        this.deezerVersionsHandler = null;
    }

    /**
     * The cleanup and tag sync handlers are dropped too, because the cleanup handler received the
     * finder supplier.
     */
    void overrideDeezerVersionFinder(DeezerVersionFinder finder) {
        this.deezerVersionFinderOverride = finder;
        this.deezerVersionsHandler = null;
        this.cleanupHandler = null;
        this.tagSyncHandler = null;
    }

    /**
     * Only handlers built with librarySupplier see the override; handlers built with () -> library
     * keep reading the real library.
     */
    void overrideTrackLibraryForTests(Supplier<TrackLibrary> supplier) {
        this.trackLibraryOverride = supplier;
        this.cleanupHandler = null;
        this.tagSyncHandler = null;
        this.deezerVersionsHandler = null;
    }

    private Supplier<TrackLibrary> librarySupplier() {
        return trackLibraryOverride != null ? trackLibraryOverride : () -> library;
    }

    /**
     * Evaluated on each call, so an override set after a handler was built still applies wherever
     * the supplier is called.
     */
    private java.util.function.Supplier<DeezerVersionFinder> deezerVersionFinderSupplier() {
        return () -> deezerVersionFinderOverride != null
                ? deezerVersionFinderOverride
                : DeezerVersionsWebHandler.defaultFinder();
    }

    /**
     * Builds a new service on every call with the current settings and LLM factory, while the tool
     * service, gate, bridge, sessions, availabilities and model lists are shared between calls.
     */
    ChatService chatService() {
        ensureChatStack();
        return new ChatService(
                SettingsHolder.get(), LlmProviders.defaults(), chatLlmFactory(),
                chatTools, chatGate, chatBridge, chatSessions, chatAvailabilities, chatModelLists);
    }

    private java.util.function.Function<String, LlmProvider> chatLlmFactory() {
        return chatLlmOverride != null
                ? chatLlmOverride
                : id -> LlmProviders.defaults().create(id, SettingsHolder.get());
    }

    /**
     * A configured provider with no matching LLM plugin only produces a warning; the probe then
     * runs against the registered providers.
     */
    private List<PluginsStartupStatus.LlmStatus> probeChatAtStartup(DiggoSettings settings) {
        String selected = settings.getChat().getProvider();
        if (selected != null && LlmProviders.defaults().find(selected).isEmpty()) {
            log.warn("Chat provider '{}' is not available (no such LLM plugin)", selected);
        }
        return ChatStartupProbe.probe(LlmProviders.defaults(), settings, chatLlmFactory(), chatAvailabilities);
    }

    /**
     * Synchronized so concurrent first requests build one stack. The tool service gets a context
     * built now, so its demo flag reflects the library open at that moment.
     */
    private synchronized void ensureChatStack() {
        if (chatTools == null) {
            chatTools = new DiggoToolService(newToolContext());
        }
        if (chatGate == null) {
            chatGate = new UiApplyGate();
        }
        if (chatBridge == null) {
            chatBridge = new ChatToolBridge(chatTools, chatGate);
        }
        if (chatSessions == null) {
            chatSessions = new ChatSessionStore();
        }
    }

    /**
     * The dev handler toggles the MCP server through applyMcpServerEnabled.
     */
    DevWebHandler dev() {
        if (devHandler == null) {
            devHandler = new DevWebHandler(templates, this::applyMcpServerEnabled);
        }
        return devHandler;
    }

    private HelpDocsService helpDocs() {
        if (helpDocs == null) {
            helpDocs = new HelpDocsService();
        }
        return helpDocs;
    }

    /**
     * The suggestion box combines help search results, track and artist lookups from the tracks
     * handler, and soirées and playlists from the soirées handler, each resolved at call time.
     */
    private HomeSuggestWebHandler homeSuggest() {
        if (homeSuggestHandler == null) {
            homeSuggestHandler = new HomeSuggestWebHandler(
                    help().search(),
                    (query, limit) -> tracks().searchForHome(query, limit),
                    () -> tracks().tracksByArtist(),
                    () -> soirees().searchableSoirees(),
                    () -> soirees().searchablePlaylists());
        }
        return homeSuggestHandler;
    }

    HelpWebHandler help() {
        if (helpHandler == null) {
            helpHandler = new HelpWebHandler(templates, helpDocs());
        }
        return helpHandler;
    }

    /**
     * Merges write through the coordinator and trigger the full write refresh; the shared
     * similarity index and its refresh callback keep duplicate groups in step after a merge.
     */
    private DuplicateMergeWebHandler duplicateMerge() {
        if (duplicateMergeHandler == null) {
            duplicateMergeHandler = new DuplicateMergeWebHandler(() -> library, templates, writeCoordinator,
                    trackId -> cueDataJson.forTrack(trackId), licenseService, () -> trackIndexSync,
                    libraryWriteRefresh(),
                    similarityIndex,
                    this::refreshCleanupSimilarity);
        }
        return duplicateMergeHandler;
    }

    /**
     * Never reset on swaps: the library comes through librarySupplier and caches, refresh, index
     * sync and the tracks handler through suppliers.
     */
    TrackEditorWebHandler trackEditor() {
        if (trackEditorHandler == null) {
            trackEditorHandler = new TrackEditorWebHandler(librarySupplier(), templates,
                    writeCoordinator, () -> trackListCache, libraryWriteRefresh(), () -> trackIndexSync, licenseService,
                    () -> tracks().invalidateMetadataNameCaches(),
                    editorArtworkStore,
                    () -> tracks().navResolver(),
                    () -> renameAfterWrite());
        }
        return trackEditorHandler;
    }

    EditorArtworkStore editorArtworkStore() {
        return editorArtworkStore;
    }

    /**
     * Skipped when diggo.editorArtwork.startupWipe is anything other than "true". The cutoff
     * instant is captured before the thread starts, so it does not move with thread scheduling,
     * and failures are only logged.
     */
    private void startEditorArtworkWipe() {
        if (!Boolean.parseBoolean(System.getProperty(
                "diggo.editorArtwork.startupWipe", "true"))) {
            return;
        }
        Instant startedAt = Instant.now();
        Thread thread = new Thread(() -> {
            try {
                editorArtworkStore.wipeBefore(startedAt);
            } catch (RuntimeException e) {
                log.debug("Editor cover wipe failed", e);
            }
        }, "diggo-editor-artwork-wipe");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads all tracks from the track list cache at call time and clears the tracks handler's name
     * caches after changes.
     */
    private GenreSuggestionsWebHandler genreSuggestions() {
        if (genreSuggestionsHandler == null) {
            genreSuggestionsHandler = new GenreSuggestionsWebHandler(librarySupplier(), templates,
                    writeCoordinator, licenseService, () -> trackIndexSync, libraryWriteRefresh(),
                    () -> trackListCache.allTracks(), () -> tracks().invalidateMetadataNameCaches());
        }
        return genreSuggestionsHandler;
    }

    /**
     * Receives the library instance itself, which is why resetLibraryHandlers nulls this handler.
     */
    private EnrichWizardWebHandler enrichWizard() {
        if (enrichWizardHandler == null) {
            enrichWizardHandler = new EnrichWizardWebHandler(library);
        }
        return enrichWizardHandler;
    }

    /**
     * The what's-new popup consults the crash report handler, so the two pending notices can be
     * coordinated.
     */
    WhatsNewWebHandler whatsNew() {
        if (whatsNewHandler == null) {
            whatsNewHandler = new WhatsNewWebHandler(helpDocs(), () -> crashReport().hasPendingCrash());
        }
        return whatsNewHandler;
    }

    private CrashReportWebHandler crashReport() {
        if (crashReportHandler == null) {
            crashReportHandler = new CrashReportWebHandler();
        }
        return crashReportHandler;
    }

    private BackgroundTasksWebHandler backgroundTasks() {
        if (backgroundTasksHandler == null) {
            backgroundTasksHandler = new BackgroundTasksWebHandler();
        }
        return backgroundTasksHandler;
    }

    /**
     * Shares renameSession and renameHistory with the rest of the server; writes go through the
     * coordinator and the full write refresh.
     */
    RenameWebHandler rename() {
        if (renameHandler == null) {
            renameHandler = new RenameWebHandler(() -> library, templates, writeCoordinator, renameSession,
                    renameHistory, licenseService,
                    libraryWriteRefresh());
        }
        return renameHandler;
    }

    RenameOfferService renameOffers() {
        if (renameOfferService == null) {
            renameOfferService = new RenameOfferService(() -> library, SettingsHolder::get);
        }
        return renameOfferService;
    }

    /**
     * Resolves the offer service and the rename applier through suppliers, so it uses the
     * instances current at write time even after the rename handlers were rebuilt.
     */
    RenameAfterWrite renameAfterWrite() {
        if (renameAfterWriteHook == null) {
            renameAfterWriteHook = new RenameAfterWrite(
                    () -> renameOffers(),
                    () -> rename().applier(),
                    () -> library,
                    new WebWriteSupport(writeCoordinator),
                    licenseService,
                    () -> trackListCache,
                    () -> trackIndexSync);
        }
        return renameAfterWriteHook;
    }

    /**
     * Takes the applier from the current rename handler, building that handler if needed.
     */
    RenameOfferWebHandler renameOffer() {
        if (renameOfferHandler == null) {
            renameOfferHandler = new RenameOfferWebHandler(() -> library, templates,
                    writeCoordinator, renameOffers(), rename().applier(), licenseService,
                    () -> trackListCache, () -> trackIndexSync);
        }
        return renameOfferHandler;
    }

    /**
     * The Rekordbox launcher and the Bandcamp download check are bound after construction as
     * suppliers, so launcher overrides and settings changes apply without a rebuild.
     */
    TracksWebHandler tracks() {
        if (tracksHandler == null) {
            tracksHandler = new TracksWebHandler(() -> library, templates, writeCoordinator,
                    () -> browser, () -> facetService, () -> trackListCache, recentPlaylistsStore,
                    cueDataJson, libraryWriteRefresh(), () -> trackIndexSync,
                    licenseService, similarityIndex, () -> libraryWarmup,
                    catalogSessionCache, this::alternativesService, clock,
                    () -> renameAfterWrite());
            tracksHandler.bindRekordboxLauncher(() -> rekordboxLauncher);
            tracksHandler.bindBandcampDownloadAllowed(() -> alternativeDownloadAllowed("bandcamp"));
        }
        return tracksHandler;
    }

    void setCatalogSourcesTestOverride(Supplier<List<CatalogSource>> override) {
        tracks().setCatalogSourcesTestOverride(override);
    }

    /**
     * Clearing also invalidates every catalog session, so sessions created with test sources are
     * not reused.
     */
    void clearCatalogSourcesTestOverride() {
        tracks().setCatalogSourcesTestOverride(null);
        catalogSessionCache.invalidateAll();
    }

    CueDataJson cueDataJson() {
        return cueDataJson;
    }

    /**
     * Dismissals come from the shared store. Duplicate grouping uses the similarity index with the
     * current library, and ownership checks read cached Bandcamp state while warming runs on the
     * warmer thread.
     */
    AlternativesWebHandler alternatives() {
        if (alternativesHandler == null) {
            alternativesHandler = new AlternativesWebHandler(() -> library, templates,
                    () -> trackListCache, AlternativeDismissalStore::get,
                    this::alternativesService, clock, this::alternativeDownloadAllowed,
                    DuplicateGroupLookup.of(
                            similarityIndex, () -> library),
                    this::refreshCleanupSimilarity,
                    this::bandcampOwned, bandcampWarmer::warmAsync);
        }
        return alternativesHandler;
    }

    /**
     * False when no Bandcamp downloader is configured; otherwise this reads only the downloader's
     * cached ownership.
     */
    private boolean bandcampOwned(String bandcampUrl) {
        return bandcampDownloader()
                .map(downloader -> downloader.isOwnedCached(bandcampUrl))
                .orElse(false);
    }

    /**
     * Runs on the warmer thread; does nothing when no Bandcamp downloader is configured.
     */
    private void warmBandcampOwnership() throws Exception {
        var downloader = bandcampDownloader();
        if (downloader.isPresent()) {
            downloader.get().warmOwnership();
        }
    }

    /**
     * Builds the downloader list from current settings on every call and returns the first
     * Bandcamp instance, if any.
     */
    private java.util.Optional<fr.zalritia.diggo.lib.download.bandcamp.BandcampDownloader> bandcampDownloader() {
        return fr.zalritia.diggo.wiring.DownloadersFactory
                .fromSettings(fr.zalritia.diggo.lib.settings.SettingsHolder.get(), true).stream()
                .filter(download -> download
                        instanceof fr.zalritia.diggo.lib.download.bandcamp.BandcampDownloader)
                .map(download -> (fr.zalritia.diggo.lib.download.bandcamp.BandcampDownloader) download)
                .findFirst();
    }

    /**
     * Built once until reset. The cache directory, source list and cache percent come from
     * overrides or settings, and the sources and percent are read again on each use.
     */
    AlternativesSearchService alternativesService() {
        if (alternativesService == null) {
            Path base = alternativesCacheDirOverride != null
                    ? alternativesCacheDirOverride : alternativesCacheDir();
            Supplier<List<AlternativesSource>> sources = alternativesSourcesOverride != null
                    ? alternativesSourcesOverride
                    : () -> fr.zalritia.diggo.wiring.AlternativesSourcesFactory
                            .searchSourcesFromSettings(SettingsHolder.get());
            alternativesService = new AlternativesSearchService(new AlternativesSidecarStore(base),
                    sources, () -> SettingsHolder.get().getAlternatives().getCache().effectivePercent(),
                    clock);
        }
        return alternativesService;
    }

    /**
     * With the property set, each process gets its own subdirectory named by its pid: base
     * /tmp/alt in process 4242 gives /tmp/alt/4242. Without it, the OS cache directory is used.
     */
    static Path alternativesCacheDir() {
        String base = System.getProperty(ALTERNATIVES_CACHE_DIR_PROPERTY);
        if (base != null && !base.isBlank()) {
            return Path.of(base).resolve(Long.toString(ProcessHandle.current().pid()));
        }
        return DiggoCachePaths.os().alternativesDir();
    }

    /**
     * Both the service and its handler are dropped so the next request builds them with the test
     * sources and directory.
     */
    void setAlternativesTestOverride(Supplier<List<AlternativesSource>> sources, Path cacheDir) {
        this.alternativesSourcesOverride = sources;
        this.alternativesCacheDirOverride = cacheDir;
        this.alternativesService = null;
        this.alternativesHandler = null;
    }

    void clearAlternativesTestOverride() {
        this.alternativesSourcesOverride = null;
        this.alternativesCacheDirOverride = null;
        this.alternativesService = null;
        this.alternativesHandler = null;
    }

    void setDiscoverSourcesTestOverride(Supplier<List<AlternativesSource>> sources) {
        this.discoverSourcesOverride = sources;
        this.discoverSearchHandler = null;
    }

    void clearDiscoverSourcesTestOverride() {
        this.discoverSourcesOverride = null;
        this.discoverSearchHandler = null;
    }

    /**
     * The discover handler captured the history directory, so it is dropped to pick up the new
     * one.
     */
    void setDiscoverHistoryDirForTests(Path dir) {
        this.discoverHistoryDirOverride = dir;
        this.discoverSearchHandler = null;
    }

    /**
     * Uses the system default time zone clock, unlike the UTC clocks used elsewhere. Sharing
     * checks EXCHANGE on every call, so a license change applies without a rebuild.
     */
    SoireesWebHandler soirees() {
        if (soireesHandler == null) {
            soireesHandler = new SoireesWebHandler(() -> library, () -> browser, templates,
                    writeCoordinator, libraryWriteRefresh(),
                    tracks -> tracks().readinessProbe(tracks), () -> rekordboxLauncher,
                    Clock.systemDefaultZone(),
                    new SoireeSharingWebHandler(() -> library, writeCoordinator, libraryWriteRefresh(),
                            () -> trackIndexSync, this::soireeBundleInbox,
                            SoireeBundles::receivedDir,
                            () -> licenseService.can(Feature.EXCHANGE)));
        }
        return soireesHandler;
    }

    /**
     * Null installs RekordboxLauncher.NONE instead of the OS launcher.
     */
    void overrideRekordboxLauncherForTests(RekordboxLauncher launcher) {
        this.rekordboxLauncher = launcher != null ? launcher : RekordboxLauncher.NONE;
    }

    PlaylistsWebHandler playlists() {
        if (playlistsHandler == null) {
            playlistsHandler = new PlaylistsWebHandler(() -> browser, () -> library, writeCoordinator,
                    libraryWriteRefresh());
        }
        return playlistsHandler;
    }

    /**
     * The source must be in the downloadable set. The policy then weighs the entitlement, whether
     * the plugin is active for downloads, and whether a Deezer ARL and a Bandcamp cookie are
     * present; blank credentials count as absent.
     */
    private boolean alternativeDownloadAllowed(String source) {
        if (!AlternativeDownloadPolicy.DOWNLOADABLE.contains(source)) {
            return false;
        }
        DiggoSettings settings = SettingsHolder.get();
        String arl = settings.getCredentials().getDeezerCookieArl();
        String bandcampCookie = settings.getCredentials().getBandcampCookie();
        return AlternativeDownloadPolicy.canDownload(source,
                PluginEntitlements.available(source, ExternalCapability.DOWNLOAD),
                settings.pluginActive(source, ExternalCapability.DOWNLOAD),
                arl != null && !arl.isBlank(),
                bandcampCookie != null && !bandcampCookie.isBlank());
    }

    /**
     * Downloads reuse the download handler's service builder, and the response is re-rendered
     * through the alternatives matrix.
     */
    private AlternativeDownloadWebHandler alternativeDownloads() {
        if (alternativeDownloadHandler == null) {
            alternativeDownloadHandler = new AlternativeDownloadWebHandler(
                    () -> library, this::alternativeDownloadAllowed,
                    writeCoordinator, libraryWriteRefresh(),
                    writer -> download().buildService(writer, true),
                    ctx -> alternatives().handleMatrix(ctx));
        }
        return alternativeDownloadHandler;
    }

    /**
     * Discover uses all alternatives sources from settings (not only search sources) unless
     * overridden. History is stored under the cache directory in discover-searches unless a test
     * directory was set.
     */
    private DiscoverSearchWebHandler discoverSearch() {
        if (discoverSearchHandler == null) {
            discoverSearchHandler = new DiscoverSearchWebHandler(
                    new DiscoverSearchService(
                            discoverSourcesOverride != null ? discoverSourcesOverride
                                    : () -> fr.zalritia.diggo.wiring.AlternativesSourcesFactory
                                            .fromSettings(SettingsHolder.get()),
                            new LibraryMatcher(), () -> library, Clock.systemUTC(), Duration.ofMinutes(5)),
                    templates, WebAlternativesView::displayName,
                    new fr.zalritia.diggo.core.discover.DiscoverHistory(
                            discoverHistoryDirOverride != null ? discoverHistoryDirOverride
                                    : fr.zalritia.diggo.lib.path.DiggoPaths.cacheDir().resolve("discover-searches"),
                            Clock.systemUTC()));
        }
        return discoverSearchHandler;
    }

    private AlternativeDownloadJobsWebHandler alternativeDownloadJobs() {
        if (alternativeDownloadJobsHandler == null) {
            alternativeDownloadJobsHandler = new AlternativeDownloadJobsWebHandler(
                    () -> library, templates, this::alternativeDownloadAllowed,
                    writeCoordinator, alternativeJobStore, alternativeJobRunner(),
                    WebLayoutInfo::rekordboxReadOnly);
        }
        return alternativeDownloadJobsHandler;
    }

    /**
     * Built once and shared. Job seams are created per job through the supplier, so each job sees
     * the current library and write refresh, and jobs are registered as background tasks.
     */
    private AlternativeJobRunner alternativeJobRunner() {
        if (alternativeJobRunner == null) {
            alternativeJobRunner = new AlternativeJobRunner(
                    alternativeJobStore, AlternativeJobRunner.defaultExecutor(),
                    () -> new AlternativeJobSeams(
                            () -> library,
                            writeCoordinator, libraryWriteRefresh(),
                            this::alternativeDownloadAllowed),
                    BackgroundTaskRegistry.get());
        }
        return alternativeJobRunner;
    }

    /**
     * Uses the shared download session store, so sessions survive when this handler is rebuilt
     * after a swap.
     */
    private DownloadWebHandler download() {
        if (downloadHandler == null) {
            downloadHandler = new DownloadWebHandler(
                    () -> library, templates, writeCoordinator, DownloadSessionStore.get(), libraryWriteRefresh());
        }
        return downloadHandler;
    }

    private BatchDownloadWebHandler batchDownload() {
        if (batchDownloadHandler == null) {
            batchDownloadHandler = new BatchDownloadWebHandler(batchPlans, batchRunner(),
                    () -> download().buildService(null),
                    () -> fr.zalritia.diggo.wiring.DownloadersFactory.fromSettings(
                            fr.zalritia.diggo.lib.settings.SettingsHolder.get()));
        }
        return batchDownloadHandler;
    }

    /**
     * Each batch gets its own single-thread executor from the factory; state goes to the shared
     * batch store and background task registry.
     */
    private BatchRunner batchRunner() {
        if (batchRunner == null) {
            batchRunner = new BatchRunner(
                    java.util.concurrent.Executors::newSingleThreadExecutor,
                    this::batchSeams, Clock.systemUTC(), batchStore,
                    BackgroundTaskRegistry.get());
        }
        return batchRunner;
    }

    /**
     * The plan must still be stored under planId; otherwise IllegalStateException. Downloaders
     * come from current settings each time a batch starts.
     */
    private BatchStageSeamsAdapter batchSeams(
            String planId, List<fr.zalritia.diggo.core.download.batch.BatchItem> order) {
        fr.zalritia.diggo.lib.download.importplan.ImportPlan plan = batchPlans.get(planId)
                .orElseThrow(() -> new IllegalStateException("Unknown plan: " + planId));
        return new BatchStageSeamsAdapter(
                plan, fr.zalritia.diggo.wiring.DownloadersFactory.fromSettings(
                        fr.zalritia.diggo.lib.settings.SettingsHolder.get()),
                () -> library, writeCoordinator, libraryWriteRefresh(),
                WebServer::batchMirService, BatchRunner.defaultDownloadsDir());
    }

    /**
     * Empty when no Essentia binary is found, in which case batches run without analysis.
     */
    private static Optional<fr.zalritia.diggo.core.mir.TrackMirAnalyzeService> batchMirService() {
        return fr.zalritia.diggo.lib.audio.EssentiaDetector.probe().map(bin ->
                new fr.zalritia.diggo.core.mir.TrackMirAnalyzeService(
                        new fr.zalritia.diggo.lib.mir.EssentiaAnalyzer(bin),
                        new fr.zalritia.diggo.lib.mir.MirSidecarStore()));
    }

    /**
     * The finder is resolved once, when the handler is built. The override methods null this
     * handler so the next build picks up a new finder.
     */
    private DeezerVersionsWebHandler deezerVersions() {
        if (deezerVersionsHandler == null) {
            DeezerVersionFinder finder = deezerVersionFinderSupplier().get();
            deezerVersionsHandler = new DeezerVersionsWebHandler(librarySupplier(), templates,
                    licenseService, () -> finder,
                    writeCoordinator, libraryWriteRefresh(),
                    replaceServiceOverride);
        }
        return deezerVersionsHandler;
    }

    /**
     * Captures the library value, so it is reset on swaps and after the cleanup handler's rebind
     * callback.
     */
    private PlaylistExportWebHandler playlistExport() {
        if (playlistExportHandler == null) {
            playlistExportHandler = new PlaylistExportWebHandler(library, templates, licenseService,
                    new PlaylistFolderExportService());
        }
        return playlistExportHandler;
    }

    private TagSyncWebHandler tagSync() {
        if (tagSyncHandler == null) {
            tagSyncHandler = new TagSyncWebHandler(librarySupplier(),
                    templates, writeCoordinator, licenseService, libraryWriteRefresh());
        }
        return tagSyncHandler;
    }

    /**
     * Cleanup's rebind callback reopens the library and rebuilds the index, then drops the
     * playlist export handler because that handler holds the library directly.
     */
    private CleanupWebHandler cleanup() {
        if (cleanupHandler == null) {
            cleanupHandler = new CleanupWebHandler(
                    librarySupplier(), templates, writeCoordinator,
                    () -> resolvedDbPath, () -> backupManager, cleaningService,
                    () -> {
                        rebindWritableLibrary();
                        rebuildSearchIndex();
                        playlistExportHandler = null;
                    },
                    this::invalidateTrackListCache, this::tracks,
                    () -> trackIndexSync, licenseService,
                    () -> facetService, similarityIndex, this::refreshCleanupSimilarity,
                    () -> trackListCache.allTracks(), () -> libraryWarmup,
                    deezerVersionFinderSupplier());
        }
        return cleanupHandler;
    }

    /**
     * afterWrite performs the full reload before applying facts. refreshFacts only invalidates the
     * track list and name caches without reprobing the filesystem, then applies facts. The object
     * is stateless and built anew for each handler.
     */
    private LibraryWriteRefresh libraryWriteRefresh() {
        return new LibraryWriteRefresh() {
            @Override
            public void afterWrite(WriteEffects effects, String trackId, Boolean artworkPresent) {
                refreshLibraryAfterWrite();
                factsRefresher().apply(effects, trackId, artworkPresent);
            }

            @Override
            public void refreshFacts(WriteEffects effects, String trackId, Boolean artworkPresent) {
                invalidateTrackListCacheWithoutProbes();
                factsRefresher().apply(effects, trackId, artworkPresent);
            }
        };
    }

    /**
     * Built once; its backend reads the current warmup, track list and refresh methods at call
     * time, so it stays valid across swaps.
     */
    private LibraryFactsRefresher factsRefresher() {
        if (factsRefresher == null) {
            factsRefresher = new LibraryFactsRefresher(new LibraryFactsRefresher.Backend() {
                @Override
                public LibraryWarmup warmup() {
                    return libraryWarmup;
                }

                @Override
                public List<Track> tracks() {
                    // Prefers the cached list, falls back to the library, and returns an empty
                    // list before any library is open.
                    if (trackListCache != null) {
                        return trackListCache.allTracks();
                    }
                    return library != null ? library.tracks() : List.of();
                }

                @Override
                public void refreshFilesystemProbes() {
                    refreshCleanupProbes();
                }

                @Override
                public void refreshSimilarity() {
                    refreshCleanupSimilarity();
                }
            });
        }
        return factsRefresher;
    }

    /**
     * Invalidating the cache also re-runs the filesystem probes synchronously; use the
     * WithoutProbes variant to avoid that wait.
     */
    private void invalidateTrackListCache() {
        invalidateTrackListCacheWithoutProbes();
        refreshCleanupProbes();
    }

    private void invalidateTrackListCacheWithoutProbes() {
        if (trackListCache != null) {
            trackListCache.invalidate();
        }
        if (tracksHandler != null) {
            tracksHandler.invalidateMetadataNameCaches();
        }
    }

    /**
     * Replaces any running warmup and does nothing before both an index and a library exist. The
     * probe key is derived from the music root and naming template, the track list is snapshotted
     * now, and artwork results are applied to this exact index instance.
     */
    private void startLibraryWarmup() {
        closeLibraryWarmup();
        if (trackSearchIndex == null || library == null) {
            return;
        }
        List<Track> tracks = trackListCache != null ? trackListCache.allTracks() : library.tracks();
        TrackSearchIndex index = trackSearchIndex;
        Path rootDir = renameRootDir();
        NamingTemplate template = namingTemplate();
        String probeKey = CleanupParallelGatherer.cacheKey(rootDir, template);
        libraryWarmup = new LibraryWarmup();
        libraryWarmup.start(
                probeKey,
                () -> CleanupParallelGatherer.gather(
                        tracks, rootDir, template, null, trashDir(),
                        CleanupParallelGatherer.Facts.empty()::db),
                tracks,
                index::applyArtworkExact);
    }

    /**
     * Recomputes the probes for the current music root and template and waits for them, so the
     * caller blocks until they finish. Does nothing without a warmup or library.
     */
    private void refreshCleanupProbes() {
        if (libraryWarmup == null || library == null) return;
        List<Track> tracks = trackListCache != null ? trackListCache.allTracks() : library.tracks();
        Path rootDir = renameRootDir();
        NamingTemplate template = namingTemplate();
        String key = CleanupParallelGatherer.cacheKey(rootDir, template);
        libraryWarmup.probes().invalidate();
        libraryWarmup.probes().refresh(
                key,
                () -> CleanupParallelGatherer.gather(
                        tracks, rootDir, template, null, trashDir(),
                        CleanupParallelGatherer.Facts.empty()::db));
        libraryWarmup.probes().await();
    }

    private void closeLibraryWarmup() {
        if (libraryWarmup != null) {
            libraryWarmup.close();
            libraryWarmup = null;
        }
    }

    private static Path renameRootDir() {
        return fr.zalritia.diggo.lib.settings.EffectivePaths.of(SettingsHolder.get()).musicRoot();
    }

    /**
     * Keeps the sub-path and query: /download/preview?x=1 becomes /discover/download/preview?x=1.
     * GET gets 301; other methods get 308, which tells clients to repeat the same method and body.
     */
    static void redirectLegacyDownload(Context ctx) {
        String rest = ctx.path().substring("/download".length());
        String qs = ctx.queryString();
        String target = "/discover/download" + rest + (qs != null && !qs.isEmpty() ? "?" + qs : "");
        boolean isGet = "GET".equalsIgnoreCase(ctx.method().name());
        ctx.status(isGet ? HttpStatus.MOVED_PERMANENTLY : HttpStatus.PERMANENT_REDIRECT)
                .header("Location", target);
    }

    static void redirectLegacyExchange(Context ctx) {
        ctx.status(HttpStatus.MOVED_PERMANENTLY).header("Location", "/soirees");
    }

    private void renderDiscover(Context ctx) {
        JteRenderer.render(templates, ctx, "discover/index.jte", new HashMap<>());
    }

    /**
     * Keeps the sub-path and a non-blank query: /rename/undo?x=1 becomes /cleanup/rename/undo?x=1,
     * answered with 302.
     */
    private static void redirectLegacyRename(Context ctx) {
        String path = ctx.path();
        String rest = path.startsWith("/rename") ? path.substring("/rename".length()) : "";
        String qs = ctx.queryString();
        String target = "/cleanup/rename" + rest + (qs != null && !qs.isBlank() ? "?" + qs : "");
        ctx.redirect(target, HttpStatus.FOUND);
    }

    /**
     * Read from current settings on each call, so a changed trash directory applies to the next
     * open or probe.
     */
    private static Path trashDir() {
        return SettingsHolder.get().getDuplicates().trashDirPath();
    }

    /**
     * A null or blank template setting falls back to the default template.
     */
    private static NamingTemplate namingTemplate() {
        String tmpl = SettingsHolder.get().getRename().getTemplate();
        return tmpl != null && !tmpl.isBlank() ? NamingTemplate.of(tmpl) : NamingTemplate.defaultTemplate();
    }

    /**
     * The downloader is created inside the callback, so it is only built if the validator invokes
     * it.
     */
    private static void validateDeezerIfConfigured(DiggoSettings settings) {
        new DeezerStartupValidator(() -> createDeezerDownloaderForValidation(settings).validateConnection())
                .validateIfConfigured(settings);
    }

    /**
     * Fails with IllegalStateException when no Deezer provider or downloader is available; the
     * cast fails if that provider returns a different downloader type.
     */
    private static DeezerDownloader createDeezerDownloaderForValidation(DiggoSettings settings) {
        return ExternalProviders.find("deezer")
                .flatMap(provider -> provider.downloader(
                        ProviderRuntimes.deezerDownload(settings)))
                .map(DeezerDownloader.class::cast)
                .orElseThrow(() -> new IllegalStateException(
                        "Deezer provider unavailable for validation"));
    }
}
