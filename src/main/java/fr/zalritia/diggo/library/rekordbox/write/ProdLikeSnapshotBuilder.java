/*
 * Builds a smaller copy of an encrypted Rekordbox master.db in place, keeping only a sampled
 * subset of tracks and copying their audio into a new tree. build reads every valid track, asks
 * ProdLikeSnapshotPlanner for a seeded sample and for the duplicates that must join it, then
 * copies the kept tracks' audio and sibling cover images into place. Only after all copies are
 * done does one transaction delete rows for dropped tracks, rewrite the kept tracks' paths and
 * remove orphaned referential rows. SeedFiles carries the new paths and copy counters from the
 * copy phase into the database phase, and DbChanges collects the deletion counts for the Report.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.library.rekordbox.internal.CipherKeyProvider;
import fr.zalritia.diggo.library.rekordbox.sql.TrackSql;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public final class ProdLikeSnapshotBuilder {
  /**
   * Subdirectory of the seed home; a track whose mapped target lands under it is counted in
   * outsideRoot.
   */
  private static final String OUTSIDE_ROOT_DIR = "OutsideRoot";
  private static final String SOURCE_DIR = "Music/Source";
  /**
   * Only rows passing the shared valid-track filter are candidates; the LEFT JOIN keeps tracks
   * with no matching artist row, whose artist column then reads null.
   */
  private static final String CANDIDATES_SQL =
      "SELECT c.ID, a.Name, c.Title, c.FolderPath, c.ImagePath FROM djmdContent c "
          + "LEFT JOIN djmdArtist a ON a.ID = c.ArtistID WHERE "
          + TrackSql.validTrackFilter("c");

  private ProdLikeSnapshotBuilder() {
  }

  public record Options(
      Path dbPath,
      Path seedHome,
      Path rootDir,
      int size,
      long randomSeed
  ) {
    /**
     * A size of zero is accepted; only negative sizes are rejected.
     */
    public Options {
      Objects.requireNonNull(dbPath, "dbPath");
      Objects.requireNonNull(seedHome, "seedHome");
      Objects.requireNonNull(rootDir, "rootDir");
      if (size < 0) {
        throw new IllegalArgumentException("size must be >= 0: " + size);
      }
    }
  }

  /**
   * Multi-line {@code key=value} report. Map-valued groups are sorted by their key.
   */
  public record Report(
      int candidates,
      int sampled,
      int addedForDuplicates,
      int kept,
      int deletedContentRows,
      Map<String, Integer> deletedDependentRows,
      Map<String, Integer> deletedOrphans,
      int copiedFiles,
      long copiedBytes,
      int missingSources,
      int outsideRoot,
      long randomSeed
  ) {
    /**
     * Each map is copied into a TreeMap here, so the line order is sorted and repeatable whatever
     * map type the record was given.
     */
    public String format() {
      List<String> lines = new ArrayList<>();
      lines.add("candidates=" + candidates);
      lines.add("sampled=" + sampled);
      lines.add("addedForDuplicates=" + addedForDuplicates);
      lines.add("kept=" + kept);
      lines.add("deletedContentRows=" + deletedContentRows);
      for (Map.Entry<String, Integer> e : new TreeMap<>(deletedDependentRows).entrySet()) {
        lines.add("deletedDependentRows." + e.getKey() + "=" + e.getValue());
      }
      for (Map.Entry<String, Integer> e : new TreeMap<>(deletedOrphans).entrySet()) {
        lines.add("deletedOrphans." + e.getKey() + "=" + e.getValue());
      }
      lines.add("copiedFiles=" + copiedFiles);
      lines.add("copiedBytes=" + copiedBytes);
      lines.add("missingSources=" + missingSources);
      lines.add("outsideRoot=" + outsideRoot);
      lines.add("randomSeed=" + randomSeed);
      return String.join("\n", lines);
    }
  }

  public static Report build(Options options) throws Exception {
    Objects.requireNonNull(options, "options");
    if (!Files.isRegularFile(options.dbPath())) {
      throw new IllegalArgumentException("master.db missing: " + options.dbPath());
    }
    if (!Files.isDirectory(options.seedHome())) {
      throw new IllegalArgumentException("seed directory missing: " + options.seedHome());
    }

    // toRealPath resolves symlinks and fails if the path is gone, so the planner check below
    // compares real locations rather than aliases.
    Path db = options.dbPath().toRealPath();
    Path userHome = Path.of(System.getProperty("user.home"));
    // The home directory is resolved only when it exists, because toRealPath would throw on a
    // missing path.
    if (Files.exists(userHome)) {
      userHome = userHome.toRealPath();
    }
    ProdLikeSnapshotPlanner.requireSnapshotPaths(
        db, options.seedHome().toRealPath(), userHome);

    // Copy targets use the absolute, normalized form rather than the real path, so they keep any
    // symlinked segments the caller passed.
    Path seedHome = options.seedHome().toAbsolutePath().normalize();
    Path rootDir = options.rootDir().toAbsolutePath().normalize();

    List<Row> rows = readCandidates(db);
    List<String> allIds = rows.stream().map(Row::id).toList();
    List<String> sampled = ProdLikeSnapshotPlanner.sampleIds(allIds, options.size(), options.randomSeed());
    List<ProdLikeSnapshotPlanner.Candidate> candidates = rows.stream()
        .map(r -> new ProdLikeSnapshotPlanner.Candidate(r.id(), r.artist(), r.title()))
        .toList();
    Set<String> keep = ProdLikeSnapshotPlanner.completeDuplicates(candidates, sampled);

    SeedFiles files = new SeedFiles();
    // Files are copied before the transaction, so a later rollback leaves the copied files in
    // place; a re-run then skips them through copyOnce.
    for (Row row : rows) {
      if (keep.contains(row.id())) {
        files.copyTrack(row, seedHome, rootDir);
      }
    }

    DbChanges changes = applyDatabase(db, keep, files);
    // addedForDuplicates is the kept count minus the sampled count, e.g. 100 sampled and 112 kept
    // give 12.
    return new Report(
        rows.size(),
        sampled.size(),
        keep.size() - sampled.size(),
        keep.size(),
        changes.deletedContentRows,
        changes.deletedDependentRows,
        changes.deletedOrphans,
        files.copiedFiles,
        files.copiedBytes,
        files.missingSources,
        files.outsideRoot,
        options.randomSeed());
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      usage();
    }
    // Both start at zero so they are definitely assigned; usage() exits the JVM, so a bad argument
    // never reaches build.
    int size = 0;
    long randomSeed = 0;
    try {
      size = Integer.parseInt(args[3]);
      randomSeed = Long.parseLong(args[4]);
    } catch (NumberFormatException e) {
      usage();
    }

    try {
      Report report = build(new Options(
          Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), size, randomSeed));
      System.out.println("Prod-like snapshot ready:");
      System.out.println(report.format());
    } catch (IllegalArgumentException e) {
      System.err.println("❌ " + e.getMessage());
      System.exit(1);
    }
  }

  private static void usage() {
    System.err.println(
        "Usage: ProdLikeSnapshotBuilder <master.db> <seedHome> <rootDir> <size> <randomSeed>");
    System.exit(2);
  }

  private static Connection openWritable(Path db) throws Exception {
    // Loads the SQLite driver, then opens the database with the SQLCipher v4 defaults and the
    // shared key, the same settings for both the read and the write pass.
    Class.forName("org.sqlite.JDBC");
    SQLiteConfig cfg = SQLiteMCSqlCipherConfig.getV4Defaults()
        .withKey(CipherKeyProvider.getKey())
        .build();
    return DriverManager.getConnection("jdbc:sqlite:" + db.toAbsolutePath(), cfg.toProperties());
  }

  private static List<Row> readCandidates(Path db) throws Exception {
    try (Connection conn = openWritable(db);
         Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery(CANDIDATES_SQL)) {
      List<Row> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(new Row(rs.getString(1), rs.getString(2), rs.getString(3),
            rs.getString(4), rs.getString(5)));
      }
      return rows;
    }
  }

  private static DbChanges applyDatabase(Path db, Set<String> keep, SeedFiles files) throws Exception {
    DbChanges changes = new DbChanges();
    // All row changes share one transaction: if any step throws, it is rolled back, and a failure
    // of the rollback itself is attached to the original exception as suppressed.
    try (Connection conn = openWritable(db)) {
      conn.setAutoCommit(false);
      try {
        applyInTransaction(conn, keep, files, changes);
        conn.commit();
      } catch (Exception e) {
        try {
          conn.rollback();
        } catch (Exception rollbackFailure) {
          e.addSuppressed(rollbackFailure);
        }
        throw e;
      }
      // VACUUM cannot run inside a transaction, so autocommit is restored first; the checkpoint
      // then folds the WAL into the main file and truncates it. Failures here only print a warning
      // because the data is already committed.
      conn.setAutoCommit(true);
      runPostCommit(conn, "VACUUM");
      runPostCommit(conn, "PRAGMA wal_checkpoint(TRUNCATE)");
    }
    return changes;
  }

  private static void applyInTransaction(Connection conn, Set<String> keep,
                                         SeedFiles files, DbChanges changes) throws SQLException {
    try (Statement st = conn.createStatement()) {
      // A temporary table lets each delete test membership with a subquery instead of building a
      // large IN list; its primary key folds any repeated id into one row.
      st.execute("CREATE TEMP TABLE keep_ids(ID TEXT PRIMARY KEY)");
    }
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO temp.keep_ids(ID) VALUES (?)")) {
      for (String id : keep) {
        ps.setString(1, id);
        ps.addBatch();
      }
      ps.executeBatch();
    }

    // The order matters: dependents go first, then the content rows, then path rewrites, and
    // orphans last so that references from deleted tracks no longer keep artists, albums, genres
    // or labels alive.
    deleteDependentRows(conn, changes);
    changes.deletedContentRows = executeUpdate(conn,
        "DELETE FROM djmdContent WHERE ID NOT IN (SELECT ID FROM temp.keep_ids)");
    updateKeptRows(conn, keep, files);
    deleteOrphans(conn, changes);

    try (Statement st = conn.createStatement()) {
      st.execute("DROP TABLE temp.keep_ids");
    }
  }

  private static void deleteDependentRows(Connection conn, DbChanges changes) throws SQLException {
    // Tables are scanned by schema introspection, so any table with a ContentID column, or a
    // ContentID1 and ContentID2 pair, is covered without listing it by name.
    for (String table : tableNames(conn)) {
      if ("djmdContent".equals(table)) {
        continue;
      }
      Set<String> columns = columns(conn, table);
      String where;
      // Column names were lowercased by columns(), so this match ignores case; rows whose
      // ContentID is NULL are never deleted.
      if (columns.contains("contentid")) {
        where = "ContentID IS NOT NULL AND ContentID NOT IN (SELECT ID FROM temp.keep_ids)";
      } else if (columns.contains("contentid1") && columns.contains("contentid2")) {
        where = "(ContentID1 IS NOT NULL AND ContentID1 NOT IN (SELECT ID FROM temp.keep_ids)) "
            + "OR (ContentID2 IS NOT NULL AND ContentID2 NOT IN (SELECT ID FROM temp.keep_ids))";
      } else {
        continue;
      }
      int deleted = executeUpdate(conn, "DELETE FROM " + quote(table) + " WHERE " + where);
      // Only tables that actually lost rows appear in the report.
      if (deleted > 0) {
        changes.deletedDependentRows.put(table, deleted);
      }
    }
  }

  private static void updateKeptRows(Connection conn, Set<String> keep, SeedFiles files) throws SQLException {
    try (PreparedStatement withImage = conn.prepareStatement(
        "UPDATE djmdContent SET FolderPath = ?, ImagePath = ? WHERE ID = ?");
         PreparedStatement folderOnly = conn.prepareStatement(
             "UPDATE djmdContent SET FolderPath = ? WHERE ID = ?")) {
      // copyTrack is called for every kept row in build, so folderPaths has an entry for each id
      // kept there; when no image was recorded, ImagePath is left as it was.
      for (String id : keep) {
        String folder = files.folderPaths.get(id);
        String image = files.imagePaths.get(id);
        if (image != null) {
          withImage.setString(1, folder);
          withImage.setString(2, image);
          withImage.setString(3, id);
          withImage.addBatch();
        } else {
          folderOnly.setString(1, folder);
          folderOnly.setString(2, id);
          folderOnly.addBatch();
        }
      }
      withImage.executeBatch();
      folderOnly.executeBatch();
    }
  }

  private static void deleteOrphans(Connection conn, DbChanges changes) throws SQLException {
    Set<String> content = columns(conn, "djmdContent");
    Set<String> album = columns(conn, "djmdAlbum");
    if (!album.isEmpty() && content.contains("albumid")) {
      deleteOrphanRows(conn, changes, "djmdAlbum",
          "ID NOT IN (SELECT AlbumID FROM djmdContent WHERE AlbumID IS NOT NULL)");
    }

    List<String> artistRefs = new ArrayList<>();
    for (String ref : List.of("ArtistID", "OrgArtistID", "RemixerID", "ComposerID")) {
      if (content.contains(ref.toLowerCase(Locale.ROOT))) {
        artistRefs.add(ref);
      }
    }
    if (!columns(conn, "djmdArtist").isEmpty() && !artistRefs.isEmpty()) {
      List<String> conditions = new ArrayList<>();
      for (String ref : artistRefs) {
        conditions.add("ID NOT IN (SELECT " + ref + " FROM djmdContent WHERE " + ref
            + " IS NOT NULL)");
      }
      // Albums are cleaned first, so only artists of albums that survived protect an artist row
      // here.
      if (album.contains("albumartistid")) {
        conditions.add("ID NOT IN (SELECT AlbumArtistID FROM djmdAlbum WHERE AlbumArtistID IS NOT NULL)");
      }
      // The conditions are joined with AND, so an artist is deleted only when no remaining track
      // column and no remaining album refers to it.
      deleteOrphanRows(conn, changes, "djmdArtist", String.join(" AND ", conditions));
    }

    if (!columns(conn, "djmdGenre").isEmpty() && content.contains("genreid")) {
      deleteOrphanRows(conn, changes, "djmdGenre",
          "ID NOT IN (SELECT GenreID FROM djmdContent WHERE GenreID IS NOT NULL)");
    }
    if (!columns(conn, "djmdLabel").isEmpty() && content.contains("labelid")) {
      deleteOrphanRows(conn, changes, "djmdLabel",
          "ID NOT IN (SELECT LabelID FROM djmdContent WHERE LabelID IS NOT NULL)");
    }
  }

  private static void deleteOrphanRows(Connection conn, DbChanges changes,
                                       String table, String where) throws SQLException {
    int deleted = executeUpdate(conn, "DELETE FROM " + quote(table) + " WHERE " + where);
    if (deleted > 0) {
      changes.deletedOrphans.put(table, deleted);
    }
  }

  private static void runPostCommit(Connection conn, String sql) {
    try (Statement st = conn.createStatement()) {
      st.execute(sql);
    } catch (SQLException e) {
      System.err.println("warning: " + sql + " failed: " + e.getMessage());
    }
  }

  private static int executeUpdate(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      return st.executeUpdate(sql);
    }
  }

  private static List<String> tableNames(Connection conn) throws SQLException {
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery(
             "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' "
                 + "ORDER BY name")) {
      List<String> names = new ArrayList<>();
      while (rs.next()) {
        names.add(rs.getString(1));
      }
      return names;
    }
  }

  private static Set<String> columns(Connection conn, String table) throws SQLException {
    // A sorted set of lowercased names, so callers test membership with lowercase column names.
    Set<String> names = new TreeSet<>();
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
      while (rs.next()) {
        names.add(rs.getString("name").toLowerCase(Locale.ROOT));
      }
    }
    return names;
  }

  private static String quote(String identifier) {
    // Wraps the name in backticks so table names are passed to SQLite as quoted identifiers.
    return "`" + identifier + "`";
  }

  /**
   * Filled during the copy phase in build and read afterwards by updateKeptRows and the Report.
   */
  private static final class SeedFiles {
    private final Map<String, String> folderPaths = new HashMap<>();
    private final Map<String, String> imagePaths = new HashMap<>();
    private int copiedFiles;
    private long copiedBytes;
    private int missingSources;
    private int outsideRoot;

    void copyTrack(Row row, Path seedHome, Path rootDir) throws IOException {
      Path source = Path.of(row.folderPath());
      Path target = ProdLikeSnapshotPlanner.mapPath(seedHome, rootDir, row.folderPath());
      Files.createDirectories(target.getParent());
      // The folder path is recorded even when the source audio is missing, so the row is still
      // rewritten to the target location.
      if (target.startsWith(seedHome.resolve(OUTSIDE_ROOT_DIR))) {
        outsideRoot++;
      }
      if (Files.isRegularFile(source)) {
        copyOnce(source, target);
      } else {
        missingSources++;
      }
      folderPaths.put(row.id(), target.toString());
      copySiblingImage(row, source, target);
    }

    private void copySiblingImage(Row row, Path source, Path target) throws IOException {
      String imageValue = row.imagePath();
      if (imageValue == null || imageValue.isBlank()) {
        return;
      }
      Path image = Path.of(imageValue);
      // Only an absolute image path in the same directory as the audio file is carried over; e.g.
      // /music/a/track.mp3 with /music/a/cover.jpg maps to cover.jpg in the target's directory.
      // The new path is recorded even if the image file itself is missing.
      if (!image.isAbsolute() || image.getFileName() == null
          || !Objects.equals(image.getParent(), source.getParent())) {
        return;
      }
      Path newImage = target.getParent().resolve(image.getFileName().toString());
      if (Files.isRegularFile(image)) {
        copyOnce(image, newImage);
      }
      imagePaths.put(row.id(), newImage.toString());
    }

    private void copyOnce(Path source, Path target) throws IOException {
      // An existing target is never overwritten and not counted again, so two rows sharing one
      // file, or a repeated run, copy it once.
      if (Files.exists(target)) {
        return;
      }
      long size = Files.size(source);
      Files.copy(source, target);
      copiedFiles++;
      copiedBytes += size;
    }
  }

  private static final class DbChanges {
    private int deletedContentRows;
    /**
     * TreeMaps keep the per-table counts sorted by table name.
     */
    private final Map<String, Integer> deletedDependentRows = new TreeMap<>();
    private final Map<String, Integer> deletedOrphans = new TreeMap<>();
  }

  private record Row(String id, String artist, String title, String folderPath, String imagePath) {
  }

}
