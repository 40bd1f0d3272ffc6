package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.library.rekordbox.internal.DatabaseLocator;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Pure decisions behind {@link ProdLikeSnapshotBuilder}: which paths it may touch, which tracks it
 * keeps and where their files go in the seed directory.
 */
final class ProdLikeSnapshotPlanner {

  /** Seed folder receiving the files that sat under the music root. */
  static final String SOURCE_DIR = "Music/Source";
  /** Seed folder receiving the files that sat outside the music root. */
  static final String OUTSIDE_ROOT_DIR = "OutsideRoot";

  private ProdLikeSnapshotPlanner() {
  }

  /** A sampling candidate: one valid track with its artist and title. */
  record Candidate(String id, String artist, String title) {
  }

  /**
   * The snapshot trims the database in place, so it must be a copy inside the seed directory,
   * never the OS Rekordbox database, and the seed directory must not be the user home or hold it.
   *
   * @throws IllegalArgumentException when one of these does not hold
   */
  static void requireSnapshotPaths(Path db, Path seedHome, Path userHome) {
    Path database = db.toAbsolutePath().normalize();
    Path seed = seedHome.toAbsolutePath().normalize();
    if (DatabaseLocator.isOsDefaultRekordboxFile(database)) {
      throw new IllegalArgumentException("refusing to trim the Rekordbox database itself: " + database);
    }
    if (!database.startsWith(seed) || database.equals(seed)) {
      throw new IllegalArgumentException("master.db must be a copy inside the seed directory " + seed + ": " + database);
    }
    if (userHome != null && userHome.toAbsolutePath().normalize().startsWith(seed)) {
      throw new IllegalArgumentException("seed directory must not be the user home or contain it: " + seed);
    }
  }

  /**
   * A deterministic sample of {@code size} ids (all of them when there are fewer): the same ids,
   * size and seed always give the same sample, in sample order.
   */
  static List<String> sampleIds(List<String> allIds, int size, long randomSeed) {
    List<String> shuffled = new ArrayList<>(allIds);
    Collections.shuffle(shuffled, new Random(randomSeed));
    return List.copyOf(shuffled.subList(0, Math.min(size, shuffled.size())));
  }

  /**
   * The sample plus every candidate sharing artist and title (case and accents folded) with a
   * sampled one, so the snapshot keeps duplicate groups whole.
   */
  static Set<String> completeDuplicates(List<Candidate> candidates, List<String> sampled) {
    Set<String> sampledIds = new HashSet<>(sampled);
    Set<String> sampledKeys = new HashSet<>();
    for (Candidate c : candidates) {
      if (sampledIds.contains(c.id())) {
        sampledKeys.add(duplicateKey(c));
      }
    }
    Set<String> keep = new LinkedHashSet<>(sampled);
    for (Candidate c : candidates) {
      if (sampledKeys.contains(duplicateKey(c))) {
        keep.add(c.id());
      }
    }
    return keep;
  }

  /**
   * Where a track's file goes in the seed directory: under {@value #SOURCE_DIR} keeping its place
   * below the music root, or under {@value #OUTSIDE_ROOT_DIR} keeping its whole path (drive letter
   * dropped) when it lies outside the root.
   */
  static Path mapPath(Path seedHome, Path rootDir, String folderPath) {
    Path seed = seedHome.toAbsolutePath().normalize();
    String unix = folderPath.replace('\\', '/');
    Path source = Path.of(unix).normalize();
    Path root = rootDir.toAbsolutePath().normalize();
    Path target;
    if (source.isAbsolute() && source.startsWith(root) && !source.equals(root)) {
      target = seed.resolve(SOURCE_DIR).resolve(root.relativize(source).toString());
    } else {
      String relative = unix.replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
      target = seed.resolve(OUTSIDE_ROOT_DIR).resolve(relative);
    }
    target = target.normalize();
    if (!target.startsWith(seed)) {
      throw new IllegalArgumentException("track path escapes the seed directory: " + folderPath);
    }
    return target;
  }

  private static String duplicateKey(Candidate c) {
    return fold(c.artist()) + "\u0000" + fold(c.title());
  }

  private static String fold(String s) {
    return s == null ? "" : Normalizer.normalize(s.strip(), Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }
}
