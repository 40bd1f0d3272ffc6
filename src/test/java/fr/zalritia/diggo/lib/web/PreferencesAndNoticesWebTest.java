/*
 * Starts one server for the class with the wizard marked done and developer mode on. It then calls
 * the preference, first-steps and notice routes and checks their effect through SettingsHolder's
 * live settings, the settings file on disk, or the store each route changes. All tests share that
 * server and its settings, so what one test leaves behind is seen by the others.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Preferences (purge opt-ins, saved decisions, muted toasts, skipped confirmations), the
 * first-steps checklist, and the notices: what's new, the last crash, background tasks.
 */
class PreferencesAndNoticesWebTest {

    @TempDir static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.rekordbox(home, s -> {
            s.getSetup().setWizardCompleted(true);
            // Developer mode lets the /dev/whats-new/reset call in whatsNewIsOfferedUntilSeen
            // answer.
            s.getDisplay().setDeveloperMode(true);
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void purgeOptInsAndSavedDecisionsAreKeptOrForgotten() throws Exception {
        // Only emptyPlaylists is posted; orphanArtists must remain true, and the file written to
        // disk must name the key.
        assertEquals(200, server.post("/settings/purge", "purge.emptyPlaylists", "false").statusCode());
        assertFalse(settings().getPurge().isEmptyPlaylists());
        assertTrue(settings().getPurge().isOrphanArtists());
        assertTrue(Files.readString(DiggoPaths.settingsYaml()).contains("emptyPlaylists"));

        // The dismissal is made directly in the store; the clear route must then report one
        // decision and empty the store, while an unknown decision kind answers 404.
        LowBitrateDeezerDismissalStore.get().dismiss("1");
        String cleared = server.post("/settings/purge/decisions/low-bitrate-deezer/clear").body();
        assertTrue(cleared.contains("1 decisions forgotten."), cleared);
        assertFalse(LowBitrateDeezerDismissalStore.get().isDismissed("1"));
        assertEquals(404, server.post("/settings/purge/decisions/nope/clear").statusCode());
    }

    @Test
    void toastTopicsAreMutedAndConfirmationsSkipped() throws Exception {
        server.post("/settings/notifications/mute", "topic", "auto.purge");
        assertTrue(settings().getNotifications().getMuted().contains("auto.purge"));
        server.post("/settings/notifications/unmute", "topic", "auto.purge");
        assertFalse(settings().getNotifications().getMuted().contains("auto.purge"));
        // An unknown topic is refused with 400.
        assertEquals(400, server.post("/settings/notifications/mute", "topic", "nope").statusCode());

        // Skipping answers 204 with no body; posting the same id as "ask" takes it off the skipped
        // list again.
        assertEquals(204, server.post("/settings/confirmations/soiree-playlist-remove/skip").statusCode());
        assertTrue(settings().getConfirmations().getSkipped().contains("soiree-playlist-remove"));
        server.post("/settings/confirmations", "ask", "soiree-playlist-remove");
        assertFalse(settings().getConfirmations().getSkipped().contains("soiree-playlist-remove"));
        assertEquals(404, server.post("/settings/confirmations/nope/skip").statusCode());
    }

    @Test
    void firstStepsAreTickedByHandOrByDoingThem() throws Exception {
        // The back address points to another host, and the redirect still goes to "/".
        HttpResponse<String> done = server.post("/first-steps/lessons/improve-one/done", "back", "https://elsewhere.example/x");
        assertEquals("/", done.headers().firstValue("Location").orElseThrow());
        assertTrue(settings().getFirstSteps().getDone().contains("improve-one"));
        assertEquals(404, server.post("/first-steps/lessons/nope/done").statusCode());
        // Creating a soirée ticks the "first soirée" lesson.
        server.post("/soirees", "name", "Rooftop", "playlistIds", "12");
        // The lesson is ticked by the soirée request alone, with no call to the done route.
        assertTrue(settings().getFirstSteps().getDone().contains("first-soiree"));
    }

    @Test
    void whatsNewIsOfferedUntilSeen() throws Exception {
        String pending = server.get("/whats-new/pending").body();
        // Before anything is marked seen, pending is true for minor 1.0; marking it seen turns it
        // false, the content stays readable, and the dev reset makes it pending again.
        assertTrue(pending.contains("\"pending\":true") && pending.contains("\"minor\":\"1.0\""), pending);
        assertEquals(204, server.post("/whats-new/seen?minor=1.0").statusCode());
        assertTrue(server.get("/whats-new/pending").body().contains("\"pending\":false"));
        assertTrue(server.get("/whats-new/content?minor=1.0").body().contains("What's new in Diggo 1.0"));
        assertEquals(204, server.post("/dev/whats-new/reset").statusCode());
        assertTrue(server.get("/whats-new/pending").body().contains("\"pending\":true"));
    }

    @Test
    void theLastCrashIsSentAsAMailBundleOrDismissed() throws Exception {
        // The crash log goes into the logs folder. Sending returns a mailto link and clears
        // pending, and a second send finds nothing and answers 404.
        Path crash = Files.createDirectories(DiggoPaths.logsDir()).resolve("diggo-app-crash.log");
        Files.writeString(crash, "java.lang.IllegalStateException: boom");
        assertTrue(server.get("/crash-report/pending").body().contains("true"));
        String sent = server.post("/crash-report/send").body();
        assertTrue(sent.contains("\"mailto\":\"mailto:"), sent);
        assertTrue(server.get("/crash-report/pending").body().contains("false"));
        assertEquals(404, server.post("/crash-report/send").statusCode());

        // A new crash log is written so that dismiss has something to remove, and the file must be
        // gone afterwards.
        Files.writeString(crash, "java.lang.IllegalStateException: again");
        assertEquals(204, server.post("/crash-report/dismiss").statusCode());
        assertFalse(Files.exists(crash));
    }

    @Test
    void aRunningTaskIsListedAndCancelled() throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The task is registered directly with a cancel callback; cancelling through the route
        // must run that callback and drop the task from the returned list.
        BackgroundTaskRegistry.get().register(
                new BackgroundTask("t1", "scan", "Scanning the music folder", null, Instant.now()), () -> cancelled.set(true));
        assertTrue(server.get("/tasks").body().contains("Scanning the music folder"));
        String after = server.post("/tasks/t1/cancel").body();
        assertTrue(cancelled.get());
        assertFalse(after.contains("Scanning the music folder"), after);
    }

    /**
     * Calls SettingsHolder.get() on each use, so every assertion reads the live settings object
     * the routes changed.
     */
    private static DiggoSettings settings() {
        return SettingsHolder.get();
    }
}
