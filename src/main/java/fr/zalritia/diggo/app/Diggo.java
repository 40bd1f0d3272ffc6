/*
 * Parses the command line, then either prints help or version and exits, or runs startup: the log
 * file property, the JUL bridge and proxy, the schema-drift switches, settings loading with
 * process-only adjustments, wiring, the global settings holder, cache migration, logging, tool
 * probes and the dismissal and mapping stores. After startup, the first maintenance command
 * requested, in a fixed order, runs against a Rekordbox master.db and returns; if none is
 * requested, the web UI starts. Write commands share one sequence: resolve the database path, take
 * a startup backup, open a WriteSession with that BackupManager, run updates and commit. Read-only
 * commands open a plain RekordboxConnection instead.
 */
package fr.zalritia.diggo.app;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.core.ArtistDismissalStore;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.GenreDismissalStore;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.LogFileLocator;
import fr.zalritia.diggo.core.LoggingConfigurator;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.RenameOfferDecisions;
import fr.zalritia.diggo.http.ProxyEnvironment;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.DiggoCacheMigrator;
import fr.zalritia.diggo.lib.settings.DiggoCachePaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.web.WebApp;
import fr.zalritia.diggo.library.rekordbox.internal.MasterDbCrashDiagnostic;
import fr.zalritia.diggo.library.rekordbox.internal.ParentIdGraph;
import fr.zalritia.diggo.library.rekordbox.internal.RekordboxConnection;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard;
import fr.zalritia.diggo.library.rekordbox.mytag.MyTagParentCycleRepairer;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistParentCycleFinder;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistParentCycleRepairer;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;
import fr.zalritia.diggo.wiring.WiringBootstrap;

import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * Diggo — launcher.
 *
 * <p>Installs the {@code JUL → SLF4J} bridge and the proxy environment, loads configuration from file
 * plus CLI overrides, and either prints help/version, runs a one-shot maintenance command, or starts
 * the local web UI.
 */
public final class Diggo {

    /**
     * Never instantiated; every member is static and is reached through main or, for the
     * package-private ones, called directly.
     */
    private Diggo() {
    }

    /**
     * Entry point: anything that escapes run, including the DiggoException and
     * IllegalStateException thrown by the commands, becomes a stack trace on stderr and exit
     * status 1.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            // Flushed before exiting so the trace is not lost when System.exit stops the process.
            System.err.flush();
            System.exit(1);
        }
    }

    /**
     * Exit codes: 2 for unparsable arguments, 0 after help or version, 1 via main for any later
     * failure; a normal return means a command finished or the web app returned.
     */
    static void run(String[] args) {
        LaunchArgs launch;
        try {
            launch = LaunchArgs.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("Try: diggo --help");
            System.exit(2);
            // Unreachable at runtime, but without it the compiler would reject the later reads of
            // launch as not definitely assigned.
            return;
        }
        // Help is checked before version, so passing both prints only the usage text.
        if (launch.help()) {
            printUsage(System.out);
            System.exit(0);
            return;
        }
        if (launch.version()) {
            System.out.println(versionString());
            System.exit(0);
            return;
        }

        // Set the log file location before any logging configuration runs.
        System.setProperty("diggo.log.file", LogFileLocator.resolve().toString());

        // Runs after the log file property is set and before settings load, so JUL output from the
        // earlier steps already goes through SLF4J.
        LoggingConfigurator.bridgeJulToSlf4j();
        ProxyEnvironment.install();

        // Schema-drift switches are set before any connection is opened, so every command and the
        // web app see them; without the flags the defaults are left alone.
        if (launch.ignoreSchemaDrift()) {
            SchemaGuard.setIgnoreSchemaDrift(true);
        }
        if (launch.simulateDrift()) {
            SchemaGuard.setSimulateDrift(true);
        }

        // The loaded settings already include the --add-setting overrides; everything after this
        // works on this one instance.
        DiggoSettings settings = DiggoSettingsLoader.load(launch.settingsFile(), launch.addSettings());
        // Must run before SettingsHolder.set so that the no-setup and dev-mode changes are visible
        // to anything that reads the held settings.
        applyProcessOnlyOnboarding(settings, launch);
        WiringBootstrap.install();
        SettingsHolder.set(settings);
        // Move legacy caches to their OS-specific location before anything reads them.
        DiggoCacheMigrator.migrate(DiggoCachePaths.os());
        LoggingConfigurator.configure(settings.getLogging());
        // Attached after configure, which rebuilds logging from the settings.
        LoggingConfigurator.attachRingBufferAppender();
        // Placed after logging is configured, so anything the probes log goes to the configured
        // appenders.
        FfmpegDetector.probe();
        EssentiaDetector.probe();

        // Each store is initialised with its file before any command or the web app runs; three
        // paths come from settings and four are fixed DiggoPaths locations.
        DuplicateDismissalStore.init(settings.getDuplicates().dismissalsPath());
        ArtistDismissalStore.init(settings.getArtists().dismissalsPath());
        GenreDismissalStore.init(settings.getGenres().dismissalsPath());
        GenreMappingStore.init(DiggoPaths.genreMappingsFile());
        LowBitrateDeezerDismissalStore.init(DiggoPaths.lowBitrateDeezerDismissalsFile());
        AlternativeDismissalStore.init(DiggoPaths.alternativeDismissalsFile());
        RenameOfferDecisions.init(DiggoPaths.renameOfferDecisionsFile());

        // A --db value is written into the in-memory settings so settings readers see it, and it
        // is also passed to each command; a null override leaves the configured path in place.
        Path dbPath = launch.dbOverride();
        if (dbPath != null) {
            settings.getLibrary().getRekordbox().setPath(dbPath.toString());
        }
        // Only the first matching command runs and returns; for example, passing both
        // --inspect-playlist and --find-title runs only the inspection.
        if (launch.repairPlaylistCycles()) {
            repairPlaylistCycles(settings, dbPath, System.out);
            return;
        }
        if (launch.compareMasterDb() != null) {
            compareMasterDb(dbPath, launch.compareMasterDb(), System.out);
            return;
        }
        // An empty list means the option was not given.
        if (!launch.softDeletePlaylists().isEmpty()) {
            softDeletePlaylists(settings, dbPath, launch.softDeletePlaylists(), System.out);
            return;
        }
        if (launch.inspectPlaylist() != null) {
            inspectPlaylist(dbPath, launch.inspectPlaylist(), System.out);
            return;
        }
        if (launch.repairPlaylistUuids()) {
            repairPlaylistUuids(settings, dbPath, System.out);
            return;
        }
        if (launch.setPlaylistParent() != null) {
            setPlaylistParent(settings, dbPath, launch.setPlaylistParent(), System.out);
            return;
        }
        if (launch.setPlaylistAttribute() != null) {
            setPlaylistAttribute(settings, dbPath, launch.setPlaylistAttribute(), System.out);
            return;
        }
        if (launch.repairDiggoPlaylistIds()) {
            repairDiggoPlaylistIds(settings, dbPath, System.out);
            return;
        }
        if (launch.findTitle() != null) {
            findTitle(dbPath, launch.findTitle(), System.out);
            return;
        }
        // Reached only when no maintenance command was requested; the browser is opened unless
        // --no-open was passed.
        WebApp.run(launch.port(), dbPath, !launch.noOpen());
    }

    /**
     * Read-only pairwise diff of two {@code master.db} files for crash diagnostics. {@code leftPath}
     * is the known-good baseline (typically {@code --db}), {@code rightPath} the suspect. Prints both
     * snapshots followed by the diff lines.
     */
    static void compareMasterDb(Path leftPath, Path rightPath, PrintStream out) {
        // leftPath is the --db value, so without --db this throws before any file is opened, and
        // that exception is not wrapped.
        if (leftPath == null) {
            throw new IllegalStateException(
                    "Pass --db PATH for the known-good master.db and --compare-master-db PATH for the crashing one");
        }
        out.println("Comparing master.db files (read-only)");
        out.println("  left (good):     " + leftPath.toAbsolutePath());
        out.println("  right (suspect): " + rightPath.toAbsolutePath());
        // Both connections are closed when the block ends, in reverse order, even if the
        // comparison fails.
        try (var left = RekordboxConnection.open(leftPath);
                var right = RekordboxConnection.open(rightPath)) {
            var diff = MasterDbCrashDiagnostic.compare(left, right);
            // Output is collected first and printed in one go, so a failure during formatting
            // prints neither snapshot.
            StringBuilder sb = new StringBuilder();
            MasterDbCrashDiagnostic.formatSnapshot("LEFT  " + leftPath.getFileName(), diff.left(), sb);
            MasterDbCrashDiagnostic.formatSnapshot("RIGHT " + rightPath.getFileName(), diff.right(), sb);
            sb.append("=== DIFF ===\n");
            for (String line : diff.lines()) {
                sb.append(line).append('\n');
            }
            out.print(sb);
        } catch (Exception e) {
            // Any failure, including one opening either file, is rethrown as DiggoException with
            // the cause kept.
            throw new DiggoException("Failed to compare master.db files: " + e.getMessage(), e);
        }
    }

    /** One-shot hierarchy repair (playlists + My Tag), then exit. See {@link PlaylistParentCycleRepairer}. */
    static void repairPlaylistCycles(DiggoSettings settings, Path dbOverride, PrintStream out) {
        // A --db override wins over the configured Rekordbox path; a null result from both stops
        // before any backup.
        Path dbPath = dbOverride != null
                ? dbOverride
                : settings.getLibrary().getRekordbox().pathOrDefault();
        if (dbPath == null) {
            throw new IllegalStateException("No Rekordbox master.db path — pass --db PATH");
        }
        out.println("Repairing hierarchy ParentID issues in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        // The backup is taken before the write session opens, so a copy exists even if the repair
        // later fails.
        backups.performStartupBackup(dbPath);
        // A null backup path is treated as no backup made, and only then is the line skipped.
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        List<PlaylistParentCycleFinder.Cycle> playlistCyclesBefore;
        List<ParentIdGraph.Orphan> playlistOrphansBefore;
        List<ParentIdGraph.Cycle> myTagCyclesBefore;
        PlaylistParentCycleRepairer.Report playlistReport;
        MyTagParentCycleRepairer.Report myTagReport;
        // Cycles and orphans are captured in the same session before the repairers run, so the
        // printed lists describe the database as it was before the change.
        try (var session = WriteSession.open(dbPath, backups)) {
            var conn = session.connection();
            playlistCyclesBefore = PlaylistParentCycleFinder.find(conn);
            playlistOrphansBefore = ParentIdGraph.findOrphans(conn, "djmdPlaylist");
            myTagCyclesBefore = ParentIdGraph.findCycles(conn, "djmdMyTag");
            playlistReport = PlaylistParentCycleRepairer.repair(conn);
            myTagReport = MyTagParentCycleRepairer.repair(conn);
            // If commit throws, nothing is printed from the lists or reports and the SQLException
            // becomes a DiggoException.
            session.commit();
        } catch (SQLException e) {
            throw new DiggoException("Failed to repair hierarchy ParentID issues: " + e.getMessage(), e);
        }
        out.println("djmdPlaylist cycles:  " + playlistCyclesBefore.size());
        for (var cycle : playlistCyclesBefore) {
            out.println("  ring: " + String.join(" → ", cycle.memberIds()));
        }
        out.println("djmdPlaylist orphans: " + playlistOrphansBefore.size());
        for (var orphan : playlistOrphansBefore) {
            out.println("  " + orphan.id() + " (" + orphan.name() + ") → missing parent " + orphan.missingParentId());
        }
        out.println("djmdMyTag cycles:     " + myTagCyclesBefore.size());
        for (var cycle : myTagCyclesBefore) {
            out.println("  ring: " + String.join(" → ", cycle.memberIds()));
        }
        // Nothing changed in either table, so the closing advice is printed and the success
        // message is skipped.
        if (!playlistReport.changed() && !myTagReport.changed()) {
            out.println("No hierarchy ParentID issues found — database unchanged.");
            out.println("If Rekordbox still crashes on open, the cause is elsewhere (not ParentID cycles/orphans). Do not restore a pre-rename DB backup.");
            return;
        }
        if (!playlistReport.nodesPromotedToRoot().isEmpty()) {
            out.println("Promoted playlists to root: " + String.join(", ", playlistReport.nodesPromotedToRoot()));
        }
        if (!myTagReport.nodesPromotedToRoot().isEmpty()) {
            out.println(
                    "Promoted my-tags to root: " + String.join(", ", myTagReport.nodesPromotedToRoot()));
        }
        out.println("Done. Quit Diggo/Rekordbox if still running, then reopen Rekordbox.");
    }

    /**
     * Crash-bisect helper: soft-delete the given {@code djmdPlaylist} IDs and their
     * {@code djmdSongPlaylist} link rows, assigning fresh {@code rb_local_usn} values. One backup, one
     * commit, then exit.
     */
    static void softDeletePlaylists(
            DiggoSettings settings, Path dbOverride, List<String> playlistIds, PrintStream out) {
        // Same path rule as the other write commands: override first, then the configured path,
        // else IllegalStateException.
        Path dbPath = dbOverride != null
                ? dbOverride
                : settings.getLibrary().getRekordbox().pathOrDefault();
        if (dbPath == null) {
            throw new IllegalStateException("No Rekordbox master.db path — pass --db PATH");
        }
        out.println("Soft-deleting " + playlistIds.size() + " playlist(s) in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        backups.performStartupBackup(dbPath);
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        try (var session = WriteSession.open(dbPath, backups)) {
            var conn = session.connection();
            // Each counter starts at the value RbLocalUsn.next gives and is incremented once per
            // ID whether or not any row matched; starting from 500 for both, the first ID uses 500
            // and the second 501 in each table.
            int playlistUsn = RbLocalUsn.next(conn, "djmdPlaylist");
            int songUsn = RbLocalUsn.next(conn, "djmdSongPlaylist");
            for (String id : playlistIds) {
                int songs;
                // Link rows are updated before the playlist row, and every link of one playlist
                // shares one USN value.
                try (var ps = conn.prepareStatement(
                        "UPDATE djmdSongPlaylist SET rb_local_deleted = 1, rb_local_usn = ?"
                                + " WHERE PlaylistID = ? AND rb_local_deleted = 0")) {
                    ps.setInt(1, songUsn++);
                    ps.setString(2, id);
                    songs = ps.executeUpdate();
                }
                int playlists;
                try (var ps = conn.prepareStatement(
                        "UPDATE djmdPlaylist SET rb_local_deleted = 1, rb_local_usn = ?"
                                + " WHERE ID = ? AND rb_local_deleted = 0")) {
                    ps.setInt(1, playlistUsn++);
                    ps.setString(2, id);
                    playlists = ps.executeUpdate();
                }
                // An ID with no live row prints playlistRows=0 and does not stop the loop; every
                // update in the loop is committed together afterwards.
                out.println("  " + id + " → playlistRows=" + playlists + " songRows=" + songs);
            }
            session.commit();
        } catch (SQLException e) {
            throw new DiggoException("Failed to soft-delete playlists: " + e.getMessage(), e);
        }
        out.println("Done. Inject this DB into Pioneer and retry Rekordbox open.");
    }

    /**
     * Read-only dump: the first query has no rb_local_deleted filter, so deleted rows are shown
     * too.
     */
    static void inspectPlaylist(Path dbPath, String id, PrintStream out) {
        if (dbPath == null) {
            throw new IllegalStateException("Pass --db PATH with --inspect-playlist");
        }
        out.println("Inspecting playlist " + id + " in " + dbPath.toAbsolutePath());
        try (var conn = RekordboxConnection.open(dbPath)) {
            // An unknown ID prints "(no row)" and still goes on to the folder sample.
            try (var ps = conn.prepareStatement("SELECT * FROM djmdPlaylist WHERE ID = ?")) {
                ps.setString(1, id);
                try (var rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        out.println("(no row)");
                    } else {
                        var meta = rs.getMetaData();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            String col = meta.getColumnLabel(i);
                            Object val = rs.getObject(i);
                            // wasNull is checked after getObject for the same column, so SQL NULL
                            // prints as ∅ rather than "null".
                            out.println("  " + col + "=" + (rs.wasNull() ? "∅" : val));
                        }
                    }
                }
            }
            out.println("--- other Attribute=1 folders (sample) ---");
            // Sample of up to 15 live rows with Attribute = 1, ordered by name, to compare against
            // the inspected row.
            try (var ps = conn.prepareStatement(
                            "SELECT ID, Name, ParentID, UUID, Seq, Attribute FROM djmdPlaylist"
                                    + " WHERE rb_local_deleted = 0 AND Attribute = 1 ORDER BY Name LIMIT 15");
                    var rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.println(String.format(
                            "  %s  name=%s parent=%s uuid=%s seq=%s attr=%s",
                            rs.getString(1),
                            rs.getString(2),
                            rs.getString(3) == null ? "∅" : rs.getString(3),
                            rs.getString(4) == null ? "∅" : rs.getString(4),
                            rs.getObject(5),
                            rs.getObject(6)));
                }
            }
        } catch (Exception e) {
            // Any failure, including opening the file, is rethrown as DiggoException.
            throw new DiggoException("Failed to inspect playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Fills blank playlist UUIDs by copying each row's own ID into UUID.
     */
    static void repairPlaylistUuids(DiggoSettings settings, Path dbOverride, PrintStream out) {
        Path dbPath = dbOverride != null
                ? dbOverride
                : settings.getLibrary().getRekordbox().pathOrDefault();
        if (dbPath == null) {
            throw new IllegalStateException("No Rekordbox master.db path — pass --db PATH");
        }
        out.println("Repairing missing djmdPlaylist.UUID in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        backups.performStartupBackup(dbPath);
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        try (var session = WriteSession.open(dbPath, backups)) {
            var conn = session.connection();
            // One USN value is taken and shared by every row this single statement updates.
            int usn = RbLocalUsn.next(conn, "djmdPlaylist");
            int updated;
            try (var ps = conn.prepareStatement(
                    "UPDATE djmdPlaylist SET UUID = ID, rb_local_usn = ?"
                            + " WHERE (UUID IS NULL OR UUID = '') AND rb_local_deleted = 0")) {
                ps.setInt(1, usn);
                updated = ps.executeUpdate();
            }
            session.commit();
            // Printed only after a successful commit; a count of 0 means nothing needed filling.
            out.println("Updated rows: " + updated);
        } catch (SQLException e) {
            throw new DiggoException("Failed to repair playlist UUIDs: " + e.getMessage(), e);
        }
        out.println("Done. Inject this DB into Pioneer and retry Rekordbox open.");
    }

    /**
     * The spec is split before the database is touched, so a malformed value fails without a
     * backup being taken.
     */
    static void setPlaylistParent(DiggoSettings settings, Path dbOverride, String spec, PrintStream out) {
        String[] parts = splitIdValue(spec, "--set-playlist-parent");
        String id = parts[0];
        String rawParent = parts[1];
        Path dbPath = requireDb(settings, dbOverride);
        out.println("Setting ParentID on " + id + " → " + rawParent + " in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        backups.performStartupBackup(dbPath);
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        try (var session = WriteSession.open(dbPath, backups)) {
            var conn = session.connection();
            int usn = RbLocalUsn.next(conn, "djmdPlaylist");
            int updated;
            try (var ps = conn.prepareStatement(
                    "UPDATE djmdPlaylist SET ParentID = ?, rb_local_usn = ?"
                            + " WHERE ID = ? AND rb_local_deleted = 0")) {
                // "null" in any case binds SQL NULL, an empty value binds the empty string, and
                // any other text, "root" included, is stored exactly as given; for example
                // "12=NULL" clears the parent of playlist 12.
                if ("null".equalsIgnoreCase(rawParent)) {
                    ps.setObject(1, null);
                } else if (rawParent.isEmpty()) {
                    ps.setString(1, "");
                } else {
                    ps.setString(1, rawParent);
                }
                ps.setInt(2, usn);
                ps.setString(3, id);
                // Zero updated rows means the ID is missing or deleted; the commit still happens
                // and the command still reports Done.
                updated = ps.executeUpdate();
            }
            session.commit();
            out.println("Updated rows: " + updated);
        } catch (SQLException e) {
            throw new DiggoException("Failed to set playlist parent: " + e.getMessage(), e);
        }
        out.println("Done. Inject this DB into Pioneer and retry Rekordbox open.");
    }

    /**
     * Changes one playlist's Attribute value, with the same backup, USN and commit sequence as the
     * parent update.
     */
    static void setPlaylistAttribute(DiggoSettings settings, Path dbOverride, String spec, PrintStream out) {
        String[] parts = splitIdValue(spec, "--set-playlist-attribute");
        String id = parts[0];
        int attribute;
        // A non-integer value fails here with IllegalArgumentException, before any backup or
        // connection; "42=0" gives ID "42" and attribute 0.
        try {
            attribute = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "--set-playlist-attribute requires ID=<int>, got: " + spec);
        }
        Path dbPath = requireDb(settings, dbOverride);
        out.println("Setting Attribute on " + id + " → " + attribute + " in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        backups.performStartupBackup(dbPath);
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        try (var session = WriteSession.open(dbPath, backups)) {
            var conn = session.connection();
            // One fresh USN is taken for the single row this command changes.
            int usn = RbLocalUsn.next(conn, "djmdPlaylist");
            int updated;
            try (var ps = conn.prepareStatement(
                    "UPDATE djmdPlaylist SET Attribute = ?, rb_local_usn = ?"
                            + " WHERE ID = ? AND rb_local_deleted = 0")) {
                ps.setInt(1, attribute);
                ps.setInt(2, usn);
                ps.setString(3, id);
                updated = ps.executeUpdate();
            }
            session.commit();
            out.println("Updated rows: " + updated);
        } catch (SQLException e) {
            throw new DiggoException("Failed to set playlist attribute: " + e.getMessage(), e);
        }
        out.println("Done. Inject this DB into Pioneer and retry Rekordbox open.");
    }

    /** One-shot repair: rewrite Diggo's UUID-shaped playlist IDs to numeric ones. */
    static void repairDiggoPlaylistIds(DiggoSettings settings, Path dbOverride, PrintStream out) {
        // Renumbering is done entirely by PlaylistWriter.repairUuidShapedIds on the session's
        // connection; this method adds the backup, the commit and the report.
        Path dbPath = requireDb(settings, dbOverride);
        out.println("Rewriting Diggo UUID-shaped djmdPlaylist IDs in " + dbPath.toAbsolutePath());
        var backups = BackupManager.forDirectory(settings.getBackup().pathOrDefault());
        backups.performStartupBackup(dbPath);
        if (backups.lastBackupPath() != null) {
            out.println("Backup: " + backups.lastBackupPath());
        }
        try (var session = WriteSession.open(dbPath, backups)) {
            // The returned count is printed only after commit succeeds.
            int rewritten = PlaylistWriter.repairUuidShapedIds(session.connection());
            session.commit();
            out.println("Rewritten playlist rows: " + rewritten);
        } catch (SQLException e) {
            throw new DiggoException("Failed to repair Diggo playlist IDs: " + e.getMessage(), e);
        }
        out.println("Done. Inject this DB into Pioneer and retry Rekordbox open.");
    }

    /**
     * Read-only diagnostic: lists up to 30 {@code djmdContent} rows whose Title or Artist name
     * contains the given substring.
     */
    static void findTitle(Path dbPath, String needle, PrintStream out) {
        if (dbPath == null) {
            throw new IllegalStateException("Pass --db PATH with --find-title");
        }
        // A null needle throws NullPointerException and a blank one IllegalArgumentException, both
        // before the database is opened.
        Objects.requireNonNull(needle, "needle");
        if (needle.isBlank()) {
            throw new IllegalArgumentException("--find-title requires a non-blank substring");
        }
        out.println("Searching Title/Artist for \"" + needle + "\" in " + dbPath.toAbsolutePath());
        // The needle is wrapped in % on both sides for a contains match; any % or _ inside it keep
        // their LIKE wildcard meaning.
        String like = "%" + needle + "%";
        try (var conn = RekordboxConnection.open(dbPath);
                var ps = conn.prepareStatement(
                        "SELECT c.ID, c.Title, a.Name AS Artist, c.FolderPath, c.rb_local_deleted, c.ServiceID\n"
                                + "FROM djmdContent c\n"
                                + "LEFT JOIN djmdArtist a ON a.ID = c.ArtistID\n"
                                + "WHERE (c.Title LIKE ? OR a.Name LIKE ?)\n"
                                + "ORDER BY c.rb_local_deleted, c.Title\n"
                                + "LIMIT 30\n")) {
            ps.setString(1, like);
            ps.setString(2, like);
            int n = 0;
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    n++;
                    out.println(String.format(
                            "  del=%s svc=%s id=%s  %s — %s%n    path=%s",
                            rs.getInt("rb_local_deleted"),
                            rs.getObject("ServiceID"),
                            rs.getString("ID"),
                            rs.getString("Artist") == null ? "?" : rs.getString("Artist"),
                            rs.getString("Title"),
                            rs.getString("FolderPath")));
                }
            }
            // The query cannot report more than 30 rows, so the truncated label appears whenever
            // exactly 30 come back.
            out.println("Matches: " + n + (n >= 30 ? " (truncated)" : ""));
        } catch (Exception e) {
            // Any failure, including opening the file, becomes DiggoException with the cause kept.
            throw new DiggoException("Failed to search titles: " + e.getMessage(), e);
        }
    }

    /**
     * Shared by the parent, attribute and ID-repair commands: the override wins, otherwise
     * pathOrDefault, and null from both throws.
     */
    private static Path requireDb(DiggoSettings settings, Path dbOverride) {
        Path dbPath = dbOverride != null
                ? dbOverride
                : settings.getLibrary().getRekordbox().pathOrDefault();
        if (dbPath == null) {
            throw new IllegalStateException("No Rekordbox master.db path — pass --db PATH");
        }
        return dbPath;
    }

    /**
     * Splits at the first '=' and trims both sides, so " 12 = a=b " gives ["12", "a=b"] and "12="
     * gives ["12", ""].
     */
    private static String[] splitIdValue(String spec, String flag) {
        int eq = spec.indexOf('=');
        // Covers both a missing '=' (index -1) and an empty ID ("=5", index 0).
        if (eq <= 0) {
            throw new IllegalArgumentException(flag + " requires ID=value, got: " + spec);
        }
        return new String[] {spec.substring(0, eq).trim(), spec.substring(eq + 1).trim()};
    }

    /**
     * Fixed text that is not generated from LaunchArgs, so a new option has to be added here
     * separately.
     */
    static void printUsage(PrintStream out) {
        out.println("Usage: diggo [options]");
        out.println();
        out.println("Start the Diggo web UI on localhost.");
        out.println();
        out.println("Options:");
        out.println("  --port N                 Port to listen on (default: 7878; 0 = ephemeral)");
        out.println("  --db PATH                Path to master.db (overrides settings)");
        out.println("  --no-open                Do not open the browser automatically");
        out.println("  --settings=PATH          Override settings.yaml");
        out.println("  --add-setting KEY=VALUE  Override one setting for this process only");
        out.println("                          Repeatable. Dotted Gestalt keys (rename.rootDir,");
        out.println("                          display.language, …). List keys stack one element");
        out.println("                          per flag; a comma in the value is one path.");
        out.println("                          Example: --add-setting rename.relocateSearchDirs=/dir1");
        out.println("                                   --add-setting rename.relocateSearchDirs=/dir2");
        out.println("  --add-setting logging.level=DEBUG|TRACE");
        out.println("                          Diggo log level for this process (default INFO)");
        out.println("  --ignore-schema-drift    Allow writes despite schema drift (skip the warning)");
        out.println("  --simulate-drift         Show the schema-drift warning even if the schema matches");
        out.println("  --no-setup               Skip the welcome dialog and first-run setup (this process only)");
        out.println("  --dev-mode               Enable Dev menu (this process only)");
        out.println("  --repair-playlist-cycles Break djmdPlaylist/MyTag ParentID cycles then exit");
        out.println("                          (startup backup first; does not touch FolderPath)");
        out.println("  --compare-master-db PATH Read-only crash diagnostics: compare --db (good)");
        out.println("                          against PATH (suspect); prints count/hierarchy diff");
        out.println("  --soft-delete-playlists IDS  Soft-delete playlist ID(s) then exit (comma-sep;");
        out.println("                          startup backup first; crash-bisect helper)");
        out.println("  --inspect-playlist ID    Dump all djmdPlaylist columns for ID (read-only)");
        out.println("  --repair-playlist-uuids  Set UUID=ID where UUID is null (Diggo folder crash fix)");
        out.println("  --set-playlist-parent ID=VAL  Set ParentID (VAL=null|root|<id>); crash bisect");
        out.println("  --set-playlist-attribute ID=N Set Attribute (e.g. 1→0); crash bisect");
        out.println("  --repair-diggo-playlist-ids  Rewrite UUID-shaped playlist IDs to numeric (RB crash fix)");
        out.println("  --find-title SUBSTR       Search Title/Artist in --db (read-only; locate imports)");
        out.println("  -h, --help               Show this help");
        out.println("  -V, --version            Show version");
    }

    static String versionString() {
        // The package's implementation version is null when it carries no manifest version, as
        // when run from unpacked classes, and then "dev" is shown.
        String v = Diggo.class.getPackage().getImplementationVersion();
        return "diggo " + (v != null ? v : "dev");
    }

    /**
     * These changes touch only the in-memory settings for this process: a save writes the files'
     * values where these options and the --add-setting ones changed them.
     */
    static void applyProcessOnlyOnboarding(DiggoSettings settings, LaunchArgs launch) {
        // --no-setup marks the intro, the wizard and the first launch as completed, so none of
        // them shows in this run.
        if (launch.noSetup()) {
            settings.getOnboarding().setIntroCompleted(Boolean.TRUE);
            settings.getSetup().setWizardCompleted(true);
            settings.getSetup().setFirstLaunchCompleted(true);
        }
        if (launch.devMode()) {
            settings.getDisplay().setDeveloperMode(true);
        }
        // The file is loaded again without the --add-setting overrides, so processOnly receives
        // the file-only values next to the adjusted settings.
        DiggoSettingsWriter.processOnly(DiggoSettingsLoader.load(launch.settingsFile()), settings);
    }

    /**
     * Exact, case-sensitive match on whole arguments: "--flag=value" forms do not match, and an
     * empty array returns false.
     */
    static boolean hasFlag(String[] args, String flag) {
        for (String a : args) {
            if (flag.equals(a)) return true;
        }
        return false;
    }

}
