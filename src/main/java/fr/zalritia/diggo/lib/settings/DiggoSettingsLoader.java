package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.library.LibraryRoots;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.path.OsEnvironment;
import fr.zalritia.diggo.lib.path.OsFamily;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.github.gestalt.config.Gestalt;
import org.github.gestalt.config.builder.GestaltBuilder;
import org.github.gestalt.config.exceptions.GestaltException;
import org.github.gestalt.config.reflect.TypeCapture;
import org.github.gestalt.config.source.ClassPathConfigSourceBuilder;
import org.github.gestalt.config.source.EnvironmentConfigSourceBuilder;
import org.github.gestalt.config.source.FileConfigSourceBuilder;
import org.github.gestalt.config.source.SystemPropertiesConfigSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiggoSettingsLoader {

	private static final Logger log = LoggerFactory.getLogger(DiggoSettingsLoader.class);

	private static final String DEFAULTS_RESOURCE = "/diggo-defaults.properties";

	private DiggoSettingsLoader() {
	}

	/**
	 * Build and return the {@link DiggoSettings} using the canonical XDG settings file and
	 * the optional CLI override file.
	 *
	 * @param settingsOverride optional override file (the {@code --settings} CLI flag); may be {@code null}
	 */
	public static DiggoSettings load(Path settingsOverride) {
		return load(settingsOverride, List.of());
	}

	/**
	 * Build and return the {@link DiggoSettings} using the canonical XDG settings file and
	 * the optional CLI override file, applying the given generic CLI setting overrides.
	 *
	 * @param settingsOverride optional override file (the {@code --settings} CLI flag); may be {@code null}
	 * @param cliSettings generic {@code --set key=value} overrides (see {@link CliSetting})
	 */
	public static DiggoSettings load(Path settingsOverride, List<CliSetting> cliSettings) {
		return loadWithCredentials(settingsOverride, resolveCredentialsFile(), cliSettings);
	}

	/**
	 * Build and return the {@link DiggoSettings}. Reads from the canonical XDG file path.
	 *
	 * @param settingsOverride optional override file (the {@code --settings} CLI flag); may be {@code null}
	 * @param credentialsFile path to the credentials file (the {@code --credentials}
	 *                        CLI flag); may be {@code null}, in which case no credentials file is read.
	 */
	public static DiggoSettings loadWithCredentials(Path settingsOverride, Path credentialsFile) {
		return loadWithCredentials(settingsOverride, credentialsFile, List.of());
	}

	/**
	 * Build and return the {@link DiggoSettings}. Reads from the canonical XDG file path,
	 * then applies the given generic CLI setting overrides.
	 *
	 * @param settingsOverride optional override file (the {@code --settings} CLI flag); may be {@code null}
	 * @param credentialsFile path to the credentials file (the {@code --credentials}
	 *                        CLI flag); may be {@code null}, in which case no credentials file is read.
	 * @param cliSettings generic {@code --set key=value} overrides (see {@link CliSetting})
	 */
	public static DiggoSettings loadWithCredentials(Path settingsOverride, Path credentialsFile,
	                                                List<CliSetting> cliSettings) {
		return loadWithPaths(DiggoPaths.settingsYaml(), credentialsFile, settingsOverride, cliSettings);
	}

	/**
	 * Build settings without reading the canonical user {@code settings.yaml} / credentials file, while
	 * still honouring the CLI override file and env sources.
	 *
	 * @param settingsOverride the {@code --settings} CLI flag; may be {@code null}
	 */
	static DiggoSettings loadIsolated(Path settingsOverride) {
		return loadIsolated(settingsOverride, List.of());
	}

	/**
	 * Build settings without reading the canonical user {@code settings.yaml} / credentials file, while
	 * still honouring the CLI override file, the generic CLI setting overrides, and env sources.
	 *
	 * @param settingsOverride the {@code --settings} CLI flag; may be {@code null}
	 * @param cliSettings generic {@code --set key=value} overrides (see {@link CliSetting})
	 */
	static DiggoSettings loadIsolated(Path settingsOverride, List<CliSetting> cliSettings) {
		return loadWithPaths(null, null, settingsOverride, cliSettings);
	}

	/** Baseline layer only — bundled defaults, without user files or environment sources. */
	public static DiggoSettings loadDefaults() {
		try {
			GestaltBuilder builder = new GestaltBuilder()
				.setTreatMissingValuesAsErrors(false)
				.setTreatMissingDiscretionaryValuesAsErrors(false)
				.addSource(ClassPathConfigSourceBuilder.builder()
					.setResource(DEFAULTS_RESOURCE)
					.build());
			Gestalt gestalt = builder.build();
			gestalt.loadConfigs();
			DiggoSettings settings = buildSettings(gestalt);
			// Defaults pass through the same migration and validation as a full load, so a bundled
			// value that breaks the single-provider rule fails here too. The chat migration gets
			// an empty list because no CLI overrides exist at this layer.
			applyLibraryMigration(settings);
			LegacyChatMigration.apply(settings, List.of());
			requireValidLibraryProvider(settings);
			return settings;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load diggo defaults: " + e.getMessage(), e);
		}
	}

	/**
	 * Deterministic, XDG‑isolated bundled defaults for tests.
	 * Does not read the user's home config directory.
	 */
	public static DiggoSettings loadTestDefaults(Path workspace) {
		if (workspace == null) {
			throw new IllegalArgumentException("workspace must not be null");
		}
		Path root = workspace.toAbsolutePath().normalize();
		// Switches DiggoPaths to a fake Linux environment rooted in the workspace before anything
		// reads a path, so tests never touch the real home or XDG directories.
		DiggoPaths.useEnvironment(testLinuxEnvironment(root));
		DiggoSettings settings = loadDefaults();
		settings.getRename().setRootDir(root.resolve("collection").toString());
		settings.getDisplay().setLanguage("en");
		settings.getSetup().setFirstLaunchCompleted(true);
		settings.getFirstSteps().setHidden(true);
		settings.getOnboarding().setIntroCompleted(Boolean.TRUE);
		return settings;
	}

	static OsEnvironment testLinuxEnvironment(Path root) {
		return new OsEnvironment() {
			@Override
			public OsFamily osFamily() {
				return OsFamily.LINUX;
			}

			@Override
			public Path userHome() {
				return root;
			}

			@Override
			public String env(String name) {
				// Only these XDG variables are answered; every other name reads as unset, so the
				// result does not depend on the host environment.
				return switch (name) {
					case "XDG_CONFIG_HOME" -> root.resolve("xdg-config").toString();
					case "XDG_DATA_HOME" -> root.resolve("xdg-data").toString();
					case "XDG_CACHE_HOME" -> root.resolve("xdg-cache").toString();
					case "XDG_STATE_HOME" -> root.resolve("xdg-state").toString();
					case "XDG_MUSIC_DIR" -> root.resolve("music").toString();
					case "XDG_DOCUMENTS_DIR" -> root.resolve("documents").toString();
					default -> null;
				};
			}
		};
	}

	/**
	 * Test‑only entry point allowing the caller to point at non‑default user‑settings
	 * and credentials paths. The CLI uses {@link #load(Path)} which falls through to
	 * the canonical XDG paths via {@link DiggoPaths}.
	 */
	static DiggoSettings loadWithPaths(Path userSettings, Path credentialsFile, Path settingsOverride) {
		return loadWithPaths(userSettings, credentialsFile, settingsOverride, List.of());
	}

	/**
	 * Entry point allowing the caller to point at non-default user-settings
	 * and credentials paths, and to apply generic CLI setting overrides.
	 */
	static DiggoSettings loadWithPaths(Path userSettings, Path credentialsFile, Path settingsOverride,
	                                   List<CliSetting> cliSettings) {
		try {
			// Sources are layered from lowest to highest precedence: bundled defaults, user
			// settings file, credentials file, the --settings override, DIGGO_ environment
			// variables, then system properties. A later source wins on any key it also sets, so
			// reordering these calls changes which value the user sees.
			GestaltBuilder builder = new GestaltBuilder()
				.setTreatMissingValuesAsErrors(false)
				.setTreatMissingDiscretionaryValuesAsErrors(false)
				.addSource(ClassPathConfigSourceBuilder.builder()
					.setResource(DEFAULTS_RESOURCE)
					.build());

			// A missing user settings file is skipped rather than treated as an error, so a first
			// run with no settings.yaml still loads from defaults.
			if (userSettings != null && Files.exists(userSettings)) {
				builder.addSource(FileConfigSourceBuilder.builder()
					.setPath(userSettings)
					.build());
			}
			if (credentialsFile != null && Files.exists(credentialsFile)) {
				// Loaded after the main settings file so credentials win on overlap.
				builder.addSource(FileConfigSourceBuilder.builder()
					.setPath(credentialsFile)
					.build());
			}
			// Unlike the user and credentials files, the override file is added without an
			// existence check, so a --settings path that does not exist reaches Gestalt as given.
			if (settingsOverride != null) {
				builder.addSource(FileConfigSourceBuilder.builder()
					.setPath(settingsOverride)
					.build());
			}
			// With the prefix removed, a variable such as DIGGO_X is read as key X, sitting above
			// every file source.
			builder.addSource(EnvironmentConfigSourceBuilder.builder()
				.setPrefix("DIGGO_")
				.setRemovePrefix(true)
				.build());
			builder.addSource(SystemPropertiesConfigSourceBuilder.builder().build());

			Gestalt gestalt = builder.build();
			gestalt.loadConfigs();

			DiggoSettings settings = buildSettings(gestalt);
			// The library migration runs here on file and env values, and again after the --set
			// overrides and chat migration, so a root_dir or database.path changed by --set is
			// also lifted or stripped.
			applyLibraryMigration(settings);
			// Runs after Gestalt binding so it only fills credentials that no file or DIGGO_
			// variable supplied.
			applyLegacyEnvVars(settings.getCredentials());

			// Generic CLI setting overrides (--set key=value) win over files and env.
			CliSetting.apply(settings, cliSettings);

			// Legacy chat settings migration runs after generic --set overrides.
			LegacyChatMigration.apply(settings, cliSettings);
			applyLibraryMigration(settings);
			// Validation comes last so it sees the final merged values; a conflicting provider
			// setup fails the whole load.
			requireValidLibraryProvider(settings);
			return settings;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load diggo settings: " + e.getMessage(), e);
		}
	}

	/**
	 * Each section with no keys in any source falls back to a fresh default object, so no section
	 * getter returns null after loading.
	 */
	private static DiggoSettings buildSettings(Gestalt gestalt) throws Exception {
		DiggoSettings settings = new DiggoSettings();
		settings.setDatabase(gestalt.getConfigOptional("database", DatabaseSettings.class)
			.orElse(new DatabaseSettings()));
		settings.setLibrary(gestalt.getConfigOptional("library", LibrarySettings.class)
			.orElse(new LibrarySettings()));
		settings.setRename(gestalt.getConfigOptional("rename", RenameSettings.class)
			.orElse(new RenameSettings()));
		settings.setDuplicates(gestalt.getConfigOptional("duplicates", DuplicatesSettings.class)
			.orElse(new DuplicatesSettings()));
		settings.setArtists(gestalt.getConfigOptional("artists", ArtistsSettings.class)
			.orElse(new ArtistsSettings()));
		settings.setGenres(gestalt.getConfigOptional("genres", GenresSettings.class)
			.orElse(new GenresSettings()));
		settings.setEnrich(gestalt.getConfigOptional("enrich", EnrichSettings.class)
			.orElse(new EnrichSettings()));
		settings.setCredentials(gestalt.getConfigOptional("credentials", CredentialsSettings.class)
			.orElse(new CredentialsSettings()));
		settings.setDisplay(gestalt.getConfigOptional("display", DisplaySettings.class)
			.orElse(new DisplaySettings()));
		settings.setSimilar(gestalt.getConfigOptional("similar", SimilarSettings.class)
			.orElse(new SimilarSettings()));
		settings.setAlternatives(gestalt.getConfigOptional("alternatives", AlternativesSettings.class)
			.orElse(new AlternativesSettings()));
		settings.setLogging(gestalt.getConfigOptional("logging", LoggingSettings.class)
			.orElse(new LoggingSettings()));
		settings.setAnalytics(gestalt.getConfigOptional("analytics", AnalyticsSettings.class)
			.orElse(new AnalyticsSettings()));
		settings.setBackup(gestalt.getConfigOptional("backup", BackupSettings.class)
			.orElse(new BackupSettings()));
		settings.setScoring(gestalt.getConfigOptional("scoring", ScoringSettings.class)
			.orElse(new ScoringSettings()));
		settings.setPurge(gestalt.getConfigOptional("purge", PurgeSettings.class)
			.orElseGet(PurgeSettings::new));
		// Bound field by field rather than as a whole object.
		var notifications = new NotificationsSettings();
		gestalt.<List<String>>getConfigOptional("notifications.muted", new TypeCapture<>() {})
			.ifPresent(notifications::setMuted);
		settings.setNotifications(notifications);
		settings.setDiggoscore(gestalt.getConfigOptional("diggoscore", DiggoscoreSettings.class)
			.orElse(new DiggoscoreSettings()));
		settings.setExchange(gestalt.getConfigOptional("exchange", ExchangeSettings.class)
			.orElse(new ExchangeSettings()));
		settings.setExport(gestalt.getConfigOptional("export", ExportSettings.class)
			.orElse(new ExportSettings()));
		settings.setDownload(gestalt.getConfigOptional("download", DownloadSettings.class)
			.orElse(new DownloadSettings()));
		settings.setLicense(gestalt.getConfigOptional("license", LicenseSettings.class)
			.orElse(new LicenseSettings()));
		settings.setSetup(gestalt.getConfigOptional("setup", SetupSettings.class)
			.orElse(new SetupSettings()));
		// Bound field by field rather than as a whole object.
		var firstSteps = new FirstStepsSettings();
		gestalt.getConfigOptional("firstSteps.hidden", Boolean.class).ifPresent(firstSteps::setHidden);
		gestalt.getConfigOptional("firstSteps.introSkipped", Boolean.class).ifPresent(firstSteps::setIntroSkipped);
		gestalt.<List<String>>getConfigOptional("firstSteps.done", new TypeCapture<>() {}).ifPresent(firstSteps::setDone);
		settings.setFirstSteps(firstSteps);
		var onboarding = new OnboardingSettings();
		gestalt.getConfigOptional("onboarding.introCompleted", Boolean.class).ifPresent(onboarding::setIntroCompleted);
		gestalt.<List<String>>getConfigOptional("onboarding.software", new TypeCapture<>() {}).ifPresent(onboarding::setSoftware);
		gestalt.getConfigOptional("onboarding.softwareOther", String.class).ifPresent(onboarding::setSoftwareOther);
		gestalt.<List<String>>getConfigOptional("onboarding.shops", new TypeCapture<>() {}).ifPresent(onboarding::setShops);
		gestalt.getConfigOptional("onboarding.shopsNone", Boolean.class).ifPresent(onboarding::setShopsNone);
		gestalt.getConfigOptional("onboarding.shopsOther", String.class).ifPresent(onboarding::setShopsOther);
		gestalt.<List<String>>getConfigOptional("onboarding.criteria", new TypeCapture<>() {}).ifPresent(onboarding::setCriteria);
		gestalt.<List<String>>getConfigOptional("onboarding.enrichPlugins", new TypeCapture<>() {}).ifPresent(onboarding::setEnrichPlugins);
		settings.setOnboarding(onboarding);
		var confirmations = new ConfirmationsSettings();
		gestalt.<List<String>>getConfigOptional("confirmations.skipped", new TypeCapture<>() {}).ifPresent(confirmations::setSkipped);
		settings.setConfirmations(confirmations);
		settings.setFeatures(gestalt.getConfigOptional("features", FeaturesSettings.class)
			.orElse(new FeaturesSettings()));
		settings.setChat(gestalt.getConfigOptional("chat", ChatSettings.class)
			.orElse(new ChatSettings()));
		applyPlugins(settings, gestalt);
		return settings;
	}

	/** Applies the iTunes country option, ignoring (with a warning) a value the plugin rejects. */
	private static void applyItunesCountry(DiggoSettings settings, String value) {
		try {
			settings.getPlugins().setItunesCountry(value);
		} catch (IllegalArgumentException e) {
			log.warn("Ignoring plugins.itunes.options.country: {}", e.getMessage());
		}
	}

	/**
	 * Reads the on-disk plugins block: each plugin's enabled flags / options, the flat
	 * local filename patterns, and the credential keys nested under each plugin.
	 */
	private static void applyPlugins(DiggoSettings settings, Gestalt gestalt) throws GestaltException {
		// Plugins with no declared features are skipped entirely, including their verified and
		// wizard flags.
		for (String id : PluginsSettings.ids()) {
			if (PluginsSettings.features(id).isEmpty()) {
				continue;
			}
			for (ExternalCapability feature : PluginsSettings.features(id)) {
				Boolean enabled = gestalt.getConfigOptional(
					"plugins." + id + "." + PluginsSettings.featureKey(feature) + ".enabled",
					Boolean.class).orElse(null);
				// Only an explicit enabled value is applied; an absent key keeps the current state
				// instead of forcing false.
				if (enabled != null) {
					settings.setPluginEnabled(id, feature, enabled);
				}
			}
			if (PluginsSettings.supports(id, ExternalCapability.DOWNLOAD)) {
				Integer parallelism = gestalt.getConfigOptional(
					"plugins." + id + ".download.parallelism", Integer.class).orElse(null);
				// Values below 1 are ignored silently, so zero or a negative number keeps the
				// existing parallelism.
				if (parallelism != null && parallelism >= 1) {
					settings.setPluginDownloadParallelism(id, parallelism);
				}
			}
			if (PluginsSettings.analyzes(id)) {
				Integer analysis = gestalt.getConfigOptional(
					"plugins." + id + ".enrich.parallelism", Integer.class).orElse(null);
				if (analysis != null && analysis >= 1) {
					settings.setPluginAnalysisParallelism(id, analysis);
				}
			}
			Boolean verified = gestalt.getConfigOptional(
				"plugins." + id + ".verified", Boolean.class).orElse(null);
			if (verified != null) {
				settings.setPluginVerified(id, verified);
			}
			Boolean featuresConfirmed = gestalt.getConfigOptional(
				"plugins." + id + ".wizard.featuresConfirmed", Boolean.class).orElse(null);
			// Only a true value is applied; false or absent never clears a confirmation already
			// set.
			if (Boolean.TRUE.equals(featuresConfirmed)) {
				settings.setPluginFeaturesConfirmed(id, true);
			}
		}
		// Bandcamp flat scalars.
		BandcampSettings bandcamp = settings.getBandcamp();
		gestalt.getConfigOptional("plugins.bandcamp.options.splitArtistTitle", Boolean.class)
			.ifPresent(bandcamp::setSplitArtistTitle);
		gestalt.getConfigOptional("plugins.bandcamp.options.removeComment", Boolean.class)
			.ifPresent(bandcamp::setRemoveComment);
		gestalt.getConfigOptional("plugins.bandcamp.options.purchaseFormat", String.class)
			.ifPresent(bandcamp::setPurchaseFormat);
		gestalt.getConfigOptional("plugins.effnet.options.modelsDir", String.class)
			.ifPresent(v -> settings.getPlugins().setEffnetModelsDir(v));
		gestalt.getConfigOptional("plugins.itunes.options.country", String.class)
			.ifPresent(v -> applyItunesCountry(settings, v));
		// Local filename patterns: flat list under plugins.local.enrich.patterns.
		List<FilenamePattern> patterns = gestalt.<List<FilenamePattern>>getConfigOptional(
			"plugins.local.enrich.patterns",
			new TypeCapture<>() {}).orElse(null);
		// An empty pattern list is treated like an absent key, so the existing local patterns are
		// kept rather than cleared.
		if (patterns != null && !patterns.isEmpty()) {
			settings.getEnrich().setLocalPatterns(patterns);
		}
		// Credentials nested under plugins.<plugin>.*
		CredentialsSettings creds = settings.getCredentials();
		for (CredentialsSettings.PluginField field : CredentialsSettings.PLUGIN_FIELDS) {
			String value = gestalt.getConfigOptional(field.propertyKey(), String.class).orElse(null);
			// Blank credential values are ignored so an empty key in a file cannot wipe a value
			// set elsewhere.
			if (value != null && !value.isBlank()) {
				field.setter().accept(creds, value);
			}
		}
		// LLM-plugin non-credential options.
		for (String id : PluginsSettings.llmIds()) {
			for (String key : LlmSettingsKeys.OPTION_KEYS) {
				String value = gestalt.getConfigOptional("plugins." + id + ".options." + key, String.class)
					.orElse(null);
				// Blank option values are skipped for the same reason as blank credentials.
				if (value != null && !value.isBlank()) {
					settings.getPlugins().setOption(id, key, value);
				}
			}
		}
	}

	/**
	 * Canonical credentials file path from {@link DiggoPaths#credentialsFile()}, or {@code null}
	 * when that file does not exist.
	 */
	private static Path resolveCredentialsFile() {
		Path userCredentials = DiggoPaths.credentialsFile();
		// Returns null when the file is missing, which loadWithPaths reads as having no
		// credentials source.
		if (Files.exists(userCredentials)) {
			return userCredentials;
		}
		return null;
	}

	/**
	 * Lift the legacy {@code database.path} into {@code library.rekordbox.path} when the new
	 * key is unset, and strip the primary {@code rename.root_dir} from
	 * {@code library.filesystem.extra_roots} (a configured extra root that is the primary is
	 * redundant, not an error).
	 */
	private static void applyLibraryMigration(DiggoSettings settings) {
		LibrarySettings library = settings.getLibrary();
		String rekordboxPath = library.getRekordbox().getPath();
		String legacyDbPath = settings.getDatabase().getPath();
		// The legacy path only fills an empty rekordbox path and never overwrites one that is
		// already set.
		if ((rekordboxPath == null || rekordboxPath.isBlank())
			&& legacyDbPath != null && !legacyDbPath.isBlank()) {
			library.getRekordbox().setPath(legacyDbPath);
		}
		Path primary = settings.getRename().rootDirOrNull();
		List<String> extraRoots = library.getFilesystem().getExtraRoots();
		// A null or empty extra-root list is left untouched.
		if (extraRoots != null && !extraRoots.isEmpty()) {
			List<Path> asPaths = new java.util.ArrayList<>();
			List<String> nonBlankRoots = new java.util.ArrayList<>();
			for (String raw : extraRoots) {
				// Blank entries are dropped. nonBlankRoots and asPaths stay index-aligned so each
				// kept normalized path maps back to the string the user wrote.
				if (raw == null || raw.isBlank()) continue;
				nonBlankRoots.add(raw);
				asPaths.add(Path.of(raw).toAbsolutePath().normalize());
			}
			// Comparison uses absolute normalized paths. For example, "./music" and
			// "/home/u/music" match when the working directory is /home/u and root_dir resolves to
			// the same place.
			List<Path> stripped = LibraryRoots.stripPrimary(
				primary == null ? null : primary.toAbsolutePath().normalize(), asPaths);
			List<String> kept = new java.util.ArrayList<>();
			for (int i = 0; i < nonBlankRoots.size(); i++) {
				Path candidate = asPaths.get(i);
				// Kept entries keep their original spelling and order; only entries whose
				// normalized path is missing from the stripped result are removed.
				if (stripped.stream().anyMatch(p -> p.equals(candidate))) {
					kept.add(nonBlankRoots.get(i));
				}
			}
			library.getFilesystem().setExtraRoots(kept);
		}
	}

	private static void requireValidLibraryProvider(DiggoSettings settings) {
		// An error message from requireSingleProvider becomes an IllegalArgumentException.
		settings.getLibrary().requireSingleProvider().ifPresent(error -> {
			throw new IllegalArgumentException(error);
		});
	}

	/**
	 * Honor a small set of legacy env vars not yet carried under {@code DIGGO_*}.
	 * Only applied if no value was already loaded from the settings source.
	 */
	private static void applyLegacyEnvVars(CredentialsSettings creds) {
		// A null check only, not a blank check: a blank value loaded from settings blocks the
		// legacy variable, while blank environment values are ignored.
		if (creds.getDiscogsUserToken() == null) {
			String v = System.getenv("DISCOGS_USER_TOKEN");
			if (v != null && !v.isBlank()) creds.setDiscogsUserToken(v);
		}
		if (creds.getMusicbrainzContact() == null) {
			String v = System.getenv("MUSICBRAINZ_CONTACT");
			if (v != null && !v.isBlank()) creds.setMusicbrainzContact(v);
		}
		if (creds.getDeezerCookieArl() == null) {
			String v = System.getenv("DEEZER_COOKIE_ARL");
			if (v != null && !v.isBlank()) creds.setDeezerCookieArl(v);
		}
	}

}
