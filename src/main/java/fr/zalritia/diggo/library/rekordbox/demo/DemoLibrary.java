/*
 * Copies the bundled demo database from the classpath into a cache file and returns its absolute
 * path. An existing non-empty file is reused as is, so the copy happens only when the file is
 * missing or empty.
 */
package fr.zalritia.diggo.library.rekordbox.demo;

import fr.zalritia.diggo.lib.DiggoException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Materializes the bundled demo Rekordbox library into the given file path. */
public final class DemoLibrary {
  public static final String CLASSPATH_RESOURCE = "/demo/master.db";

  private DemoLibrary() {}

  public static Path materialize(Path cacheFile) {
    try {
      Path dest = cacheFile.toAbsolutePath().normalize();
      // A zero-byte file counts as missing and is overwritten by the copy.
      if (Files.isRegularFile(dest) && Files.size(dest) > 0L) {
        return dest;
      }
      Files.createDirectories(dest.getParent());
      try (InputStream in = openClasspathResource()) {
        if (in == null) {
          throw new DiggoException("Missing classpath resource " + CLASSPATH_RESOURCE);
        }
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
      }
      return dest;
    } catch (IOException e) {
      // Any I/O failure, including a failed directory creation or copy, surfaces as
      // DiggoException.
      throw new DiggoException("Failed to materialize demo library", e);
    }
  }

  private static InputStream openClasspathResource() {
    InputStream in = DemoLibrary.class.getResourceAsStream(CLASSPATH_RESOURCE);
    if (in != null) {
      return in;
    }
    // The context class loader resolves names without a leading slash, hence substring(1).
    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    if (tccl != null) {
      return tccl.getResourceAsStream(CLASSPATH_RESOURCE.substring(1));
    }
    return null;
  }
}
