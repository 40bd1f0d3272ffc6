/*
 * Persists dismissed duplicate-artist pairs as a JSON object whose "pairs" field holds two-element
 * lists, and answers ArtistDismissalView lookups from an in-memory set. dismiss() and
 * dismissGroup() add pairs under the write lock and save once per call. clear() swaps in an empty
 * set before saving. A failed save restores the previous memory state and throws
 * IllegalStateException. An unparsable file makes loading throw rather than start empty, so both
 * the constructor and reload() can fail.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/** Persists user-dismissed duplicate artist pairs in a JSON file. */
public final class ArtistDismissalStore implements ArtistDismissalView {

  /**
   * Indented output keeps the saved file readable by hand.
   */
  private static final ObjectMapper MAPPER =
      JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();

  /**
   * Built lazily by get() on the default file unless init() points the store elsewhere first.
   */
  private static volatile ArtistDismissalStore instance;

  private final Path path;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Reassigned by reload() and clear(), so it is accessed only under the lock.
   */
  private Set<DuplicatePairKey> pairs;

  public ArtistDismissalStore(Path path) {
    this.path = path;
    this.pairs = new LinkedHashSet<>();
    // Throws IllegalStateException when the file exists but cannot be parsed.
    reload();
  }

  public static ArtistDismissalStore get() {
    // Double-checked locking: the volatile field is read once outside the lock and checked again
    // inside it before a store is built.
    ArtistDismissalStore s = instance;
    if (s == null) {
      synchronized (ArtistDismissalStore.class) {
        s = instance;
        if (s == null) {
          s = new ArtistDismissalStore(defaultPath());
          instance = s;
        }
      }
    }
    return s;
  }

  /**
   * Synchronizing on the class keeps a concurrent get() from building a default store at the same
   * moment.
   */
  public static void init(Path path) {
    synchronized (ArtistDismissalStore.class) {
      instance = new ArtistDismissalStore(path);
    }
  }

  public static void resetForTests() {
    // Builds a fresh store on the default path, which reads that file immediately.
    instance = new ArtistDismissalStore(defaultPath());
  }

  public static Path defaultPath() {
    return DiggoPaths.artistDismissalsFile();
  }

  @Override
  public boolean isDismissed(String id1, String id2) {
    lock.readLock().lock();
    try {
      return pairs.contains(DuplicatePairKey.of(id1, id2));
    } finally {
      lock.readLock().unlock();
    }
  }

  public void dismiss(String id1, String id2) {
    // Null and identical ids are dropped here; blank ids pass, but distinctIds removes them, which
    // leaves fewer than two ids and nothing is saved.
    if (id1 == null || id2 == null || id1.equals(id2)) {
      return;
    }
    dismissGroup(List.of(id1, id2));
  }

  /** Dismisses every pair among {@code ids}, persisting the whole group with a single save. */
  public void dismissGroup(Collection<String> ids) {
    // Every unordered pair among the ids is recorded. Example: {a, b, c} gives (a,b), (a,c) and
    // (b,c), that is n(n-1)/2 pairs.
    List<String> distinct = distinctIds(ids);
    if (distinct.size() < 2) {
      return;
    }
    lock.writeLock().lock();
    try {
      Set<DuplicatePairKey> added = new LinkedHashSet<>();
      for (int i = 0; i < distinct.size(); i++) {
        for (int j = i + 1; j < distinct.size(); j++) {
          DuplicatePairKey key = DuplicatePairKey.of(distinct.get(i), distinct.get(j));
          // Only newly added keys are tracked, so a rollback removes exactly those and keeps pairs
          // that were already dismissed.
          if (pairs.add(key)) {
            added.add(key);
          }
        }
      }
      // Skips the disk write when every pair was already present.
      if (added.isEmpty()) {
        return;
      }
      try {
        persist();
      } catch (IOException e) {
        pairs.removeAll(added);
        throw new IllegalStateException("Failed to save artist dismissals: " + path, e);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  private static List<String> distinctIds(Collection<String> ids) {
    if (ids == null || ids.isEmpty()) {
      return List.of();
    }
    // Deduplicates while keeping first-seen order, so the pair loop never pairs an id with itself.
    LinkedHashSet<String> unique = new LinkedHashSet<>();
    for (String id : ids) {
      if (id != null && !id.isBlank()) {
        unique.add(id);
      }
    }
    return new ArrayList<>(unique);
  }

  public int size() {
    lock.readLock().lock();
    try {
      return pairs.size();
    } finally {
      lock.readLock().unlock();
    }
  }

  public void clear() {
    lock.writeLock().lock();
    try {
      if (pairs.isEmpty()) {
        return;
      }
      // The old set is swapped out rather than cleared, so it can be restored if saving fails.
      Set<DuplicatePairKey> previous = pairs;
      pairs = new LinkedHashSet<>();
      try {
        persist();
      } catch (IOException e) {
        pairs = previous;
        throw new IllegalStateException("Failed to save artist dismissals: " + path, e);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void reload() {
    lock.writeLock().lock();
    try {
      // If loading throws, the assignment never runs and the previous pairs stay in place.
      this.pairs = loadFromDisk();
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * A missing file gives an empty set. Null entries and entries without exactly two ids are
   * skipped, and duplicate pairs collapse in the set.
   */
  private Set<DuplicatePairKey> loadFromDisk() {
    if (!Files.exists(path)) {
      return new LinkedHashSet<>();
    }
    try {
      DismissalsFile file = MAPPER.readValue(path.toFile(), DismissalsFile.class);
      Set<DuplicatePairKey> loaded = new LinkedHashSet<>();
      if (file.pairs() != null) {
        for (List<String> pair : file.pairs()) {
          if (pair != null && pair.size() == 2) {
            loaded.add(DuplicatePairKey.of(pair.get(0), pair.get(1)));
          }
        }
      }
      return loaded;
    } catch (JacksonException e) {
      throw new IllegalStateException("Failed to read artist dismissals: " + path, e);
    }
  }

  private void persist() throws IOException {
    Files.createDirectories(path.getParent());
    // Produces an immutable snapshot of the pairs in their insertion order.
    List<List<String>> payload =
        pairs.stream().map(k -> List.of(k.first(), k.second())).toList();
    // Writes to a sibling temp file and then moves it over the target, so a failed write leaves
    // the previous file intact.
    Path temp = path.resolveSibling(path.getFileName() + ".tmp");
    MAPPER.writeValue(temp.toFile(), new DismissalsFile(payload));
    try {
      Files.move(
          temp,
          path,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      // Falls back to a non-atomic replace when the filesystem does not support atomic moves.
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Gives the file its top-level shape, an object with a single "pairs" array.
   */
  private record DismissalsFile(List<List<String>> pairs) {}
}
