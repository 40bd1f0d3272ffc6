/*
 * Gathers every settings section of the application into one root object, each section held in its
 * own field with a getter and setter. Getters fall into two groups: some replace a null field with
 * a fresh default and store it, while others return whatever was last set, null included. The
 * plugin helpers in the second half combine static rules from PluginsSettings (support, defaults,
 * maxima) with the per-plugin values stored in the plugins section, plus PluginEntitlements for
 * availability. For plugin state, callers are meant to go through these helpers rather than
 * reading the plugins section directly.
 */
package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DiggoSettings {

  /**
   * The sections database, rename, duplicates, enrich, credentials, display, similar, alternatives
   * and logging (and scoring below) start with a default instance, but their getters do no null
   * check. Passing null to one of their setters makes the matching getter return null.
   */
  private DatabaseSettings database = new DatabaseSettings();
  private LibrarySettings library = new LibrarySettings();
  private RenameSettings rename = new RenameSettings();
  private DuplicatesSettings duplicates = new DuplicatesSettings();
  private ArtistsSettings artists = new ArtistsSettings();
  private GenresSettings genres = new GenresSettings();
  private EnrichSettings enrich = new EnrichSettings();
  private CredentialsSettings credentials = new CredentialsSettings();
  private DisplaySettings display = new DisplaySettings();
  private SimilarSettings similar = new SimilarSettings();
  private AlternativesSettings alternatives = new AlternativesSettings();
  private LoggingSettings logging = new LoggingSettings();
  private ScoringSettings scoring = new ScoringSettings();

  public DatabaseSettings getDatabase() {
    return database;
  }

  public void setDatabase(DatabaseSettings database) {
    this.database = database;
  }

  public LibrarySettings getLibrary() {
    // A null library is replaced by a new default and stored, so later reads and edits all reach
    // the same instance. The same lazy pattern appears in the other guarded getters.
    if (library == null) {
      library = new LibrarySettings();
    }
    return library;
  }

  public void setLibrary(LibrarySettings library) {
    this.library = library;
  }

  public RenameSettings getRename() {
    return rename;
  }

  public void setRename(RenameSettings rename) {
    this.rename = rename;
  }

  public DuplicatesSettings getDuplicates() {
    return duplicates;
  }

  public void setDuplicates(DuplicatesSettings duplicates) {
    this.duplicates = duplicates;
  }

  public ArtistsSettings getArtists() {
    if (artists == null) {
      artists = new ArtistsSettings();
    }
    return artists;
  }

  public void setArtists(ArtistsSettings artists) {
    this.artists = artists;
  }

  public GenresSettings getGenres() {
    if (genres == null) {
      genres = new GenresSettings();
    }
    return genres;
  }

  public void setGenres(GenresSettings genres) {
    this.genres = genres;
  }

  public EnrichSettings getEnrich() {
    return enrich;
  }

  public void setEnrich(EnrichSettings enrich) {
    this.enrich = enrich;
  }

  public CredentialsSettings getCredentials() {
    return credentials;
  }

  public void setCredentials(CredentialsSettings credentials) {
    this.credentials = credentials;
  }

  public DisplaySettings getDisplay() {
    return display;
  }

  public SimilarSettings getSimilar() {
    return similar;
  }

  public void setSimilar(SimilarSettings similar) {
    this.similar = similar;
  }

  public void setDisplay(DisplaySettings display) {
    this.display = display;
  }

  public AlternativesSettings getAlternatives() {
    return alternatives;
  }

  public void setAlternatives(AlternativesSettings alternatives) {
    this.alternatives = alternatives;
  }

  public LoggingSettings getLogging() {
    return logging;
  }

  public void setLogging(LoggingSettings logging) {
    this.logging = logging;
  }

  public ScoringSettings getScoring() {
    return scoring;
  }

  public void setScoring(ScoringSettings scoring) {
    this.scoring = scoring;
  }

  /**
   * diggoscore and purge follow the lazy-default pattern, so their getters never return null even
   * after a setter call with null.
   */
  private DiggoscoreSettings diggoscore = new DiggoscoreSettings();

  public DiggoscoreSettings getDiggoscore() {
    if (diggoscore == null) {
      diggoscore = new DiggoscoreSettings();
    }
    return diggoscore;
  }

  public void setDiggoscore(DiggoscoreSettings diggoscore) {
    this.diggoscore = diggoscore;
  }

  private PurgeSettings purge = new PurgeSettings();

  public PurgeSettings getPurge() {
    if (purge == null) {
      purge = new PurgeSettings();
    }
    return purge;
  }

  public void setPurge(PurgeSettings purge) {
    this.purge = purge;
  }

  private NotificationsSettings notifications = new NotificationsSettings();
  /**
   * analytics has no initializer and stays null until getAnalytics creates it or setAnalytics
   * assigns it. Read it through the getter, never the field.
   */
  private AnalyticsSettings analytics;

  public NotificationsSettings getNotifications() {
    if (notifications == null) {
      notifications = new NotificationsSettings();
    }
    return notifications;
  }

  public void setNotifications(NotificationsSettings notifications) {
    this.notifications = notifications;
  }

  public AnalyticsSettings getAnalytics() {
    if (analytics == null) {
      analytics = new AnalyticsSettings();
    }
    return analytics;
  }

  public void setAnalytics(AnalyticsSettings analytics) {
    this.analytics = analytics;
  }

  private BackupSettings backup = new BackupSettings();

  public BackupSettings getBackup() {
    return backup;
  }

  public void setBackup(BackupSettings backup) {
    this.backup = backup;
  }

  private ExchangeSettings exchange = new ExchangeSettings();

  public ExchangeSettings getExchange() {
    return exchange;
  }

  public void setExchange(ExchangeSettings exchange) {
    this.exchange = exchange;
  }

  private ExportSettings export = new ExportSettings();

  public ExportSettings getExport() {
    return export;
  }

  public void setExport(ExportSettings export) {
    this.export = export;
  }

  private DownloadSettings download = new DownloadSettings();

  public DownloadSettings getDownload() {
    return download;
  }

  public void setDownload(DownloadSettings download) {
    this.download = download;
  }

  private PluginsSettings plugins = new PluginsSettings();

  public PluginsSettings getPlugins() {
    if (plugins == null) {
      plugins = new PluginsSettings();
    }
    return plugins;
  }

  public void setPlugins(PluginsSettings plugins) {
    this.plugins = plugins;
  }

  /**
   * Resolves a capability in three steps. An unsupported capability is false whatever is stored;
   * otherwise a stored explicit value wins; a null explicit value means unset and falls back to
   * the static default. Example: supported, explicit null, default true gives true, while an
   * explicit false gives false.
   */
  public boolean pluginEnabled(String id, ExternalCapability f) {
    if (!PluginsSettings.supports(id, f)) return false;
    Boolean explicit = getPlugins().explicit(id, f);
    return explicit != null ? explicit : PluginsSettings.defaultEnabled(id, f);
  }

  /**
   * Whether the capability is both available under the plugin entitlements and enabled
   * ({@link #pluginEnabled}).
   */
  public boolean pluginActive(String id, ExternalCapability f) {
    // The && short-circuits, so the stored and default enable state is not consulted when the
    // entitlement check fails.
    return PluginEntitlements.available(id, f) && pluginEnabled(id, f);
  }

  /** A plugin's configuration option by key ({@code PluginsSettings.option}). */
  public String pluginOption(String id, String key) {
    return getPlugins().option(id, key);
  }

  /** Enable or disable one capability of a plugin. */
  public void setPluginEnabled(String id, ExternalCapability f, boolean enabled) {
    getPlugins().set(id, f, enabled);
  }

  /** True if the plugin is enabled for at least one of its capabilities. */
  public boolean pluginAnyEnabled(String id) {
    // Each listed capability goes through pluginEnabled, so support checks and defaults apply. An
    // id whose feature list is empty yields false.
    for (ExternalCapability f : PluginsSettings.features(id)) {
      if (pluginEnabled(id, f)) return true;
    }
    return false;
  }

  /** Enable or disable all the plugin's capabilities at once. */
  public void setAllPluginFeatures(String id, boolean enabled) {
    // Writes an explicit value for every listed capability, so their static defaults no longer
    // apply afterwards. Support is not checked here, but pluginEnabled still rejects unsupported
    // ones on read.
    for (ExternalCapability f : PluginsSettings.features(id)) {
      getPlugins().set(id, f, enabled);
    }
  }

  /**
   * Effective download concurrency for a plugin: the user's override if set, otherwise
   * {@code defaultValue}, clamped to 1..10.
   */
  public int pluginDownloadParallelism(String id, int defaultValue) {
    Integer set = getPlugins().downloadParallelism(id);
    // A null override means unset, and only then is the caller's default used.
    int wanted = set != null ? set : defaultValue;
    // The lower bound is applied last, so it holds even for a zero or negative override. Example:
    // an override of 0 gives max(1, min(0, MAX)) = 1.
    return Math.max(1, Math.min(wanted, PluginsSettings.MAX_DOWNLOAD_PARALLELISM));
  }

  /** Set the download concurrency override for a plugin. */
  public void setPluginDownloadParallelism(String id, int value) {
    getPlugins().setDownloadParallelism(id, value);
  }

  /**
   * Effective analysis parallelism for a plugin, using the current JVM max heap. The user's override
   * if set, otherwise {@link PluginsSettings#defaultAnalysisParallelism}, clamped to 1..{@link
   * PluginsSettings#analysisParallelismMax}.
   */
  public int pluginAnalysisParallelism(String id, int cores) {
    // The heap limit is read from the runtime on every call, so the result follows the heap the
    // JVM was started with.
    return pluginAnalysisParallelism(id, cores, Runtime.getRuntime().maxMemory());
  }

  /** Same as {@link #pluginAnalysisParallelism(String, int)} with an explicit max heap size. */
  public int pluginAnalysisParallelism(String id, int cores, long maxHeapBytes) {
    // The ceiling depends on cores and heap, and the fallback default is derived from the same two
    // inputs. Because max(1, …) is applied after the ceiling, the result is 1 even if the computed
    // ceiling is below 1.
    int max = PluginsSettings.analysisParallelismMax(id, cores, maxHeapBytes);
    Integer set = getPlugins().analysisParallelism(id);
    // The stored override may be out of range, since the setter does not clamp it; the min and max
    // on the next line bring it into range.
    int wanted = set != null ? set : PluginsSettings.defaultAnalysisParallelism(id, cores, maxHeapBytes);
    return Math.max(1, Math.min(wanted, max));
  }

  /**
   * The effnet model directory the user set, or {@code <dataDir>/effnet/models} when none is set.
   */
  public Path effnetModelsDir() {
    String set = getPlugins().effnetModelsDir();
    // The stored string is used as given, so a relative value stays relative. The default path is
    // rebuilt from the data directory on each call rather than stored.
    return set != null ? Path.of(set) : DiggoPaths.dataDir().resolve("effnet").resolve("models");
  }

  /** Set the effnet model directory. */
  public void setEffnetModelsDir(String value) {
    getPlugins().setEffnetModelsDir(value);
  }

  /**
   * Set the analysis parallelism override for a plugin. The value is not clamped here; clamping
   * happens when it is read.
   */
  public void setPluginAnalysisParallelism(String id, int value) {
    getPlugins().setAnalysisParallelism(id, value);
  }

  /** Whether the user has confirmed this plugin's capabilities. */
  public boolean pluginFeaturesConfirmed(String id) {
    return getPlugins().featuresConfirmed(id);
  }

  /** Record whether the user confirmed this plugin's capabilities. */
  public void setPluginFeaturesConfirmed(String id, boolean confirmed) {
    getPlugins().setFeaturesConfirmed(id, confirmed);
  }

  /** Whether this plugin is recorded as verified; unset counts as {@code false}. */
  public boolean pluginVerified(String id) {
    // Boolean.TRUE.equals avoids unboxing a null, which would throw; a missing entry reads as not
    // verified.
    return Boolean.TRUE.equals(getPlugins().verified(id));
  }

  /** Record whether this plugin is verified. */
  public void setPluginVerified(String id, boolean verified) {
    getPlugins().setVerified(id, verified);
  }

  /**
   * The metadata-enrichment sources currently enabled for {@link ExternalCapability#ENRICH}, in
   * {@link EnrichSettings#ALL_SOURCES} order, as an unmodifiable list.
   */
  public List<String> enabledEnrichSources() {
    // A fresh list is filled in source order and then copied, so callers get an unmodifiable
    // snapshot that later settings changes do not alter.
    List<String> result = new ArrayList<>();
    for (String id : EnrichSettings.ALL_SOURCES) {
      // Going through pluginEnabled means sources that do not support ENRICH, or are disabled by
      // default with no override, are left out. If none qualify, the result is an empty list.
      if (pluginEnabled(id, ExternalCapability.ENRICH)) {
        result.add(id);
      }
    }
    return List.copyOf(result);
  }

  /**
   * license and setup return the stored value unchecked, like the sections listed at the top.
   */
  private LicenseSettings license = new LicenseSettings();

  public LicenseSettings getLicense() {
    return license;
  }

  public void setLicense(LicenseSettings license) {
    this.license = license;
  }

  private SetupSettings setup = new SetupSettings();

  public SetupSettings getSetup() {
    return setup;
  }

  public void setSetup(SetupSettings setup) {
    this.setup = setup;
  }

  private FirstStepsSettings firstSteps = new FirstStepsSettings();

  public FirstStepsSettings getFirstSteps() {
    return firstSteps;
  }

  public void setFirstSteps(FirstStepsSettings firstSteps) {
    // Because the field starts non-null and this setter swaps null for a default, getFirstSteps
    // never returns null. onboarding and confirmations use the same guard.
    this.firstSteps = firstSteps != null ? firstSteps : new FirstStepsSettings();
  }

  private OnboardingSettings onboarding = new OnboardingSettings();

  public OnboardingSettings getOnboarding() {
    return onboarding;
  }

  public void setOnboarding(OnboardingSettings onboarding) {
    this.onboarding = onboarding != null ? onboarding : new OnboardingSettings();
  }

  private ConfirmationsSettings confirmations = new ConfirmationsSettings();
  /**
   * bandcamp, features and chat start null and are created on first read by their getters.
   */
  private BandcampSettings bandcamp;
  private FeaturesSettings features;
  private ChatSettings chat;

  public ConfirmationsSettings getConfirmations() {
    return confirmations;
  }

  public void setConfirmations(ConfirmationsSettings confirmations) {
    this.confirmations = confirmations != null ? confirmations : new ConfirmationsSettings();
  }

  public BandcampSettings getBandcamp() {
    if (bandcamp == null) {
      bandcamp = new BandcampSettings();
    }
    return bandcamp;
  }

  public void setBandcamp(BandcampSettings bandcamp) {
    // A null passed here is not kept as null for readers: the next getBandcamp call replaces it
    // with a new default. features and chat behave the same way.
    this.bandcamp = bandcamp;
  }

  public FeaturesSettings getFeatures() {
    if (features == null) {
      features = new FeaturesSettings();
    }
    return features;
  }

  public void setFeatures(FeaturesSettings features) {
    this.features = features;
  }

  public ChatSettings getChat() {
    if (chat == null) {
      chat = new ChatSettings();
    }
    return chat;
  }

  public void setChat(ChatSettings chat) {
    this.chat = chat;
  }
}
