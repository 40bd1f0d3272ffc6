/*
 * Resolves per-OS base directories for the app (config, data, cache, logs, music, documents) and
 * the fixed files and subfolders inside them. Each base is resolved lazily from the current
 * OsEnvironment and cached in a volatile field. useEnvironment swaps the environment and clears
 * every cache, so a switch must happen before reading paths that should reflect it. Two threads
 * racing on a first call may both resolve and store; the stored value is whichever write lands
 * last. Every named file derives from a base on each call, so changing how a base resolves
 * relocates everything beneath it.
 */
package fr.zalritia.diggo.lib.path;

import java.nio.file.Path;

/** Diggo file system locations by OS and category. */
public final class DiggoPaths {

  /**
   * Read at every resolve. It is volatile so that a swap made through useEnvironment is seen by
   * other threads.
   */
  private static volatile OsEnvironment environment = OsEnvironment.system();

  /**
   * Null until first read and again after clearCache; the next accessor call then resolves afresh.
   */
  private static volatile Path cachedConfigDir;
  private static volatile Path cachedDataDir;
  private static volatile Path cachedCacheDir;
  private static volatile Path cachedLogsDir;
  private static volatile Path cachedMusicDir;
  private static volatile Path cachedDocumentsDir;

  private DiggoPaths() {}

  public static void useEnvironment(OsEnvironment env) {
    environment = env;
    // Without clearing, accessors would keep returning paths resolved under the previous
    // environment.
    clearCache();
  }

  public static void resetEnvironment() {
    useEnvironment(OsEnvironment.system());
  }

  /** Directory segment under config/data/cache/log roots (e.g. {@code Diggo} vs {@code diggo}). */
  public static String appDirName() {
    // Linux uses lowercase diggo; macOS and Windows use Diggo.
    return environment.osFamily() == OsFamily.LINUX ? "diggo" : "Diggo";
  }

  public static Path configDir() {
    // The volatile field is read once into a local, so the null check and the return see the same
    // value. Each base accessor below uses the same pattern.
    var cached = cachedConfigDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveConfigDir();
    cachedConfigDir = resolved;
    return resolved;
  }

  public static Path dataDir() {
    var cached = cachedDataDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveDataDir();
    cachedDataDir = resolved;
    return resolved;
  }

  public static Path cacheDir() {
    var cached = cachedCacheDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveCacheDir();
    cachedCacheDir = resolved;
    return resolved;
  }

  public static Path logsDir() {
    var cached = cachedLogsDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveLogsDir();
    cachedLogsDir = resolved;
    return resolved;
  }

  public static Path musicDir() {
    var cached = cachedMusicDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveMusicDir();
    cachedMusicDir = resolved;
    return resolved;
  }

  public static Path documentsDir() {
    var cached = cachedDocumentsDir;
    if (cached != null) {
      return cached;
    }
    var resolved = resolveDocumentsDir();
    cachedDocumentsDir = resolved;
    return resolved;
  }

  /** Music/Diggo. */
  public static Path musicDiggoDir() {
    // Not cached itself; it is rebuilt from the cached musicDir on each call.
    return musicDir().resolve("Diggo");
  }

  /** Documents/Diggo — parent of Exchange and Exports. */
  public static Path documentsDiggoDir() {
    return documentsDir().resolve("Diggo");
  }

  // --- Config directory file layout (already OS-portable via configDir()) ---

  public static Path settingsYaml() {
    // All config files hang off configDir. For example, on Linux with XDG_CONFIG_HOME=/x this
    // gives /x/diggo/settings.yaml.
    return configDir().resolve("settings.yaml");
  }

  public static Path credentialsFile() {
    return configDir().resolve("credentials.properties");
  }

  public static Path duplicateDismissalsFile() {
    return configDir().resolve("duplicate-dismissals.json");
  }

  public static Path artistDismissalsFile() {
    return configDir().resolve("artist-dismissals.json");
  }

  public static Path genreDismissalsFile() {
    return configDir().resolve("genre-dismissals.json");
  }

  public static Path whatsNewSeenFile() {
    return configDir().resolve("whats-new-seen");
  }

  public static Path genreMappingsFile() {
    return configDir().resolve("genre-mappings.yaml");
  }

  public static Path lowBitrateDeezerDismissalsFile() {
    return configDir().resolve("low-bitrate-deezer-dismissals.json");
  }

  public static Path alternativeDismissalsFile() {
    return configDir().resolve("alternative-dismissals.json");
  }

  public static Path renameOfferDecisionsFile() {
    return configDir().resolve("rename-offer-decisions.json");
  }

  public static Path timeSavedFile() {
    return configDir().resolve("time-saved.json");
  }

  public static Path enrichSaveActionFile() {
    return configDir().resolve("enrich-save-action");
  }

  public static Path enrichSourceFilterFile() {
    return configDir().resolve("enrich-source-filter");
  }

  public static Path genrePreselectFile() {
    return configDir().resolve("genre-suggestions-preselect");
  }

  public static Path bundleSnapshotsDir() {
    return configDir().resolve("bundle-snapshots");
  }

  // --- Data directory layout ---

  public static Path trashDir() {
    return dataDir().resolve("Trash");
  }

  public static Path downloadsDir() {
    return dataDir().resolve("Downloads");
  }

  /** Lives under {@link #cacheDir()} rather than the data directory. */
  public static Path batchDownloadsDir() {
    return cacheDir().resolve(".batch-downloads");
  }

  public static Path backupsDir() {
    return dataDir().resolve("Backups");
  }

  public static Path renamesDir() {
    return dataDir().resolve("Renames");
  }

  public static Path quotaLedgerFile() {
    return dataDir().resolve("quota.ledger");
  }

  public static Path licenseCacheFile() {
    return dataDir().resolve("license.cache");
  }

  public static Path pendingFileEditsFile() {
    return dataDir().resolve("pending-file-edits.json");
  }

  /**
   * Exchange and Exports sit under the user's Documents folder, not under dataDir.
   */
  public static Path exchangeDir() {
    return documentsDiggoDir().resolve("Exchange");
  }

  public static Path exportsDir() {
    return documentsDiggoDir().resolve("Exports");
  }

  // --- Cache directory layout ---

  public static Path enrichCacheDir() {
    return cacheDir().resolve("enrich");
  }

  public static Path thirdPartyMetadataCacheDir() {
    return cacheDir().resolve("third-party-metadata");
  }

  public static Path demoDbCacheFile() {
    // Two levels deep: cache, then demo, then master.db.
    return cacheDir().resolve("demo").resolve("master.db");
  }

  // --- Logs directory layout ---

  public static Path logFile() {
    // On Linux with no XDG_STATE_HOME and home /home/u this is
    // /home/u/.local/state/diggo/logs/diggo.log.
    return logsDir().resolve("diggo.log");
  }

  private static void clearCache() {
    // All six are reset together, so every base is re-resolved against the new environment on next
    // access.
    cachedConfigDir = null;
    cachedDataDir = null;
    cachedCacheDir = null;
    cachedLogsDir = null;
    cachedMusicDir = null;
    cachedDocumentsDir = null;
  }

  private static Path resolveConfigDir() {
    // The environment is captured once so the switch and the helpers it calls use one instance.
    var env = environment;
    return switch (env.osFamily()) {
      // For example, home /Users/u gives /Users/u/Library/Application Support/Diggo.
      case MAC -> env.userHome().resolve("Library/Application Support").resolve(appDirName());
      case WINDOWS -> windowsAppData(env).resolve(appDirName());
      case LINUX -> xdgBase(env, "XDG_CONFIG_HOME", ".config").resolve(appDirName());
    };
  }

  private static Path resolveDataDir() {
    var env = environment;
    return switch (env.osFamily()) {
      // On macOS the data directory is the config directory. It is recomputed through the uncached
      // helper rather than read from cachedConfigDir.
      case MAC -> configDirUncached(env);
      case WINDOWS -> windowsLocalAppData(env).resolve(appDirName());
      case LINUX -> xdgBase(env, "XDG_DATA_HOME", ".local/share").resolve(appDirName());
    };
  }

  private static Path resolveCacheDir() {
    var env = environment;
    return switch (env.osFamily()) {
      case MAC -> env.userHome().resolve("Library/Caches").resolve(appDirName());
      // Windows cache and logs sit under the local data directory. For example, LOCALAPPDATA=C:\L
      // gives C:\L\Diggo\Cache.
      case WINDOWS -> dataDirUncached(env).resolve("Cache");
      case LINUX -> xdgBase(env, "XDG_CACHE_HOME", ".cache").resolve(appDirName());
    };
  }

  private static Path resolveLogsDir() {
    var env = environment;
    return switch (env.osFamily()) {
      case MAC -> env.userHome().resolve("Library/Logs").resolve(appDirName());
      case WINDOWS -> dataDirUncached(env).resolve("Logs");
      // Linux logs go under the XDG state base with an extra logs segment after the app folder.
      case LINUX ->
          xdgBase(env, "XDG_STATE_HOME", ".local/state")
              .resolve(appDirName())
              .resolve("logs");
    };
  }

  private static Path resolveMusicDir() {
    var env = environment;
    return switch (env.osFamily()) {
      case MAC -> env.userHome().resolve("Music");
      // USERPROFILE wins when set; otherwise the environment's userHome is used, followed by the
      // folder name.
      case WINDOWS -> knownFolderOrHome(env, "USERPROFILE", "Music");
      // The variable is read from the process environment only. For example, with it unset and
      // home /home/u this gives /home/u/Music.
      case LINUX -> xdgUserDir(env, "XDG_MUSIC_DIR", "Music");
    };
  }

  private static Path resolveDocumentsDir() {
    var env = environment;
    return switch (env.osFamily()) {
      case MAC -> env.userHome().resolve("Documents");
      case WINDOWS -> knownFolderOrHome(env, "USERPROFILE", "Documents");
      case LINUX -> xdgUserDir(env, "XDG_DOCUMENTS_DIR", "Documents");
    };
  }

  /**
   * Same layout as resolveConfigDir, but it takes the environment as a parameter and never reads
   * or fills the cache. Data, cache and log resolution therefore does not depend on the order in
   * which bases were first accessed.
   */
  private static Path configDirUncached(OsEnvironment env) {
    return switch (env.osFamily()) {
      case MAC -> env.userHome().resolve("Library/Application Support").resolve(appDirNameFor(env));
      case WINDOWS -> windowsAppData(env).resolve(appDirNameFor(env));
      case LINUX -> xdgBase(env, "XDG_CONFIG_HOME", ".config").resolve(appDirNameFor(env));
    };
  }

  private static Path dataDirUncached(OsEnvironment env) {
    return switch (env.osFamily()) {
      case MAC -> configDirUncached(env);
      case WINDOWS -> windowsLocalAppData(env).resolve(appDirNameFor(env));
      case LINUX -> xdgBase(env, "XDG_DATA_HOME", ".local/share").resolve(appDirNameFor(env));
    };
  }

  /**
   * Same rule as appDirName, but it uses the passed environment instead of the shared field.
   */
  private static String appDirNameFor(OsEnvironment env) {
    return env.osFamily() == OsFamily.LINUX ? "diggo" : "Diggo";
  }

  private static Path xdgBase(OsEnvironment env, String envVar, String homeRelative) {
    // Any set value replaces the home-relative default and is used exactly as given, relative
    // paths included.
    var value = env.env(envVar);
    if (value != null) {
      return Path.of(value);
    }
    return env.userHome().resolve(homeRelative);
  }

  /**
   * Same rule as xdgBase: a set variable wins, otherwise the home-relative default applies.
   */
  private static Path xdgUserDir(OsEnvironment env, String envVar, String homeRelative) {
    var value = env.env(envVar);
    if (value != null) {
      return Path.of(value);
    }
    return env.userHome().resolve(homeRelative);
  }

  private static Path knownFolderOrHome(OsEnvironment env, String profileVar, String folder) {
    var profile = env.env(profileVar);
    var home = profile != null ? Path.of(profile) : env.userHome();
    return home.resolve(folder);
  }

  private static Path windowsAppData(OsEnvironment env) {
    // Uses APPDATA when set, else home/AppData/Roaming. LOCALAPPDATA below follows the same rule
    // with AppData/Local.
    var value = env.env("APPDATA");
    if (value != null) {
      return Path.of(value);
    }
    return env.userHome().resolve("AppData/Roaming");
  }

  private static Path windowsLocalAppData(OsEnvironment env) {
    var value = env.env("LOCALAPPDATA");
    if (value != null) {
      return Path.of(value);
    }
    return env.userHome().resolve("AppData/Local");
  }
}
