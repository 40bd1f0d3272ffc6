/*
 * Checks the jobs a server runs on its own at start. A Rekordbox-backed start copies master.db
 * into the configured backup folder and deletes backups older than the retention, while a
 * folder-backed start makes no backup. The ages come from the file modification times the test
 * sets.
 */
package fr.zalritia.diggo.lib.web;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 74: what the web server does by itself when it starts. */
class WebServerStartupJobsTest {

    @TempDir Path home;

    @Test
    void aRekordboxStartBacksUpMasterDbAndCleansBackupsPastRetention() throws Exception {
        Path backups = Files.createDirectories(home.resolve("backups"));
        Path old = Files.writeString(backups.resolve("master-20200101-000000.db"), "old");
        // The WAL companion of the old backup, which must be deleted along with it.
        Files.writeString(backups.resolve("master-20200101-000000.db-wal"), "old");
        Path recent = Files.writeString(backups.resolve("master-20240101-000000.db"), "recent");
        Path other = Files.writeString(backups.resolve("notes.txt"), "kept");
        // 40 days is past the 30-day retention and 2 days is within it.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(40, ChronoUnit.DAYS)));
        Files.setLastModifiedTime(recent, FileTime.from(Instant.now().minus(2, ChronoUnit.DAYS)));
        // notes.txt is far past retention yet must survive, so the cleanup is tied to backup names
        // and not to age alone.
        Files.setLastModifiedTime(other, FileTime.from(Instant.now().minus(400, ChronoUnit.DAYS)));

        try (TestServer app = TestServer.rekordbox(home, s -> {
            s.getBackup().setPath(backups.toString());
            s.getBackup().setRetentionDays(30);
        })) {
            assertFalse(Files.exists(old));
            assertFalse(Files.exists(backups.resolve("master-20200101-000000.db-wal")));
            assertTrue(Files.exists(recent) && Files.exists(other));
            List<Path> made;
            try (Stream<Path> files = Files.list(backups)) {
                // The new backup is any master-*.db other than the kept one; the -wal file does
                // not match, because matches needs the whole name to end in .db.
                made = files.filter(p -> !p.equals(recent) && p.getFileName().toString().matches("master-.*\\.db")).toList();
            }
            assertEquals(1, made.size(), made.toString());
            // The backup must equal master.db byte for byte.
            assertArrayEquals(Files.readAllBytes(home.resolve("master.db")), Files.readAllBytes(made.getFirst()));
        }
    }

    @Test
    void aFolderLibraryStartMakesNoBackup() throws Exception {
        Path backups = home.resolve("backups");
        try (TestServer app = TestServer.folder(home, root -> TestServer.wav(root.resolve("A.wav")),
                s -> s.getBackup().setPath(backups.toString()))) {
            assertEquals(200, app.get("/tracks").statusCode());
            // For a folder library the backup folder is not even created.
            assertFalse(Files.exists(backups));
        }
    }
}
