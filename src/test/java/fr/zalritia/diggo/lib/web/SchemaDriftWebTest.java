/*
 * Turns on simulated schema drift before starting a server on the test Rekordbox database, so the
 * app treats the schema as untested and waits for an answer. The single test answers read-only,
 * checks that pages load while rating and playlist writes get 503 and the stored rating stays 3,
 * then clears the acknowledgement, accepts the risk and checks that the same rating write lands.
 * Drift state lives in static SchemaGuard fields, so it is set before the server starts and reset
 * after it stops.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A Rekordbox schema Diggo was not tested on ({@code --simulate-drift}): asked once, then read-only or at the user's risk. */
class SchemaDriftWebTest {

    @TempDir static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        SchemaGuard.setSimulateDrift(true);
        server = TestServer.rekordbox(home);
    }

    @AfterAll
    static void stop() {
        server.close();
        // Resets the static drift state so test classes run later in the same JVM start without
        // it.
        SchemaGuard.resetForTests();
    }

    @Test
    void pagesWaitForTheAnswerReadOnlyRefusesWritesAndTheAcceptedRiskAllowsThem() throws Exception {
        // Until the question is answered, /tracks redirects to /, where it is asked.
        assertEquals("/", server.get("/tracks").headers().firstValue("Location").orElseThrow());
        assertEquals(200, server.get("/").statusCode());

        assertEquals(303, server.post("/schema-drift/read-only").statusCode());
        assertEquals(200, server.get("/tracks").statusCode());
        HttpResponse<String> refused = server.post("/tracks/1/rating", "rating", "5");
        assertEquals(503, refused.statusCode(), refused.body());
        // Read straight from master.db: the fixture's rating of 3 is unchanged, so the refused
        // post wrote nothing.
        assertEquals("3", rating());
        assertEquals(503, server.post("/tracks/1/playlists/12").statusCode());

        // The next run asks again; this time the user accepts the risk.
        SchemaGuard.resetAcknowledgement();
        // With the acknowledgement cleared, pages redirect again (303) until a new answer arrives.
        assertEquals(303, server.get("/tracks").statusCode());
        assertEquals(303, server.post("/schema-drift/accept-risk").statusCode());
        // The same rating post that got 503 under read-only now succeeds with 204.
        assertEquals(204, server.post("/tracks/1/rating", "rating", "5").statusCode());
        assertEquals("5", rating());
    }

    private static String rating() throws Exception {
        // Opens a fresh connection per call and reads the rating of the row with ID '1' directly,
        // bypassing the web layer.
        try (Connection conn = RekordboxTestDb.open(home.resolve("master.db")); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT Rating FROM djmdContent WHERE ID = '1'")) {
            return rs.getString(1);
        }
    }
}
