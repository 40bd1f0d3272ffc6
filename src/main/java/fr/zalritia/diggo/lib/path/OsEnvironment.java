package fr.zalritia.diggo.lib.path;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Current OS family, user home, and OS environment variables.
 * Can be swapped via {@link DiggoPaths#useEnvironment(OsEnvironment)}.
 */
public interface OsEnvironment {

  OsFamily osFamily();

  Path userHome();

  /** Returns the value of an OS environment variable, or {@code null} if unset. */
  String env(String name);

  /**
   * The OS family is recomputed from the os.name property on every call.
   */
  static OsEnvironment system() {
    return new OsEnvironment() {
      @Override
      public OsFamily osFamily() {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The mac test runs first, because "darwin" also contains "win".
        if (os.contains("mac")) {
          return OsFamily.MAC;
        }
        if (os.contains("win")) {
          return OsFamily.WINDOWS;
        }
        // Any OS not matched as mac or windows is treated as Linux.
        return OsFamily.LINUX;
      }

      @Override
      public Path userHome() {
        // Throws if the user.home property is unset.
        return Path.of(System.getProperty("user.home"));
      }

      @Override
      public String env(String name) {
        return System.getenv(name);
      }
    };
  }
}
