/*
 * Checks the license service against a local license server and against no server at all. The
 * cases are a refused activation, a cache stamped in the future, the free title-sync allowance
 * running out, and the features and write kinds that the Bedroom tier refuses. Each service keeps
 * its cache and quota ledger in the test's temp dir, so tests share no state.
 */
package fr.zalritia.diggo.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.library.WriteKind;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.license.LicenseServerStandIn;

class DefaultLicenseServiceTest {

    @TempDir
    Path dir;

    /**
     * Builds a service over fresh default settings whose save callback does nothing. Its config
     * holds only an organization id and a club benefit, its cache and ledger files are in the temp
     * dir, and it uses the system UTC clock.
     */
    private DefaultLicenseService service(LicenseApi api) {
        Properties polar = new Properties();
        polar.setProperty("organization.id", "org");
        polar.setProperty("benefit.club", "club-benefit");
        DiggoSettings settings = new DiggoSettings();
        return new DefaultLicenseService(() -> settings, s -> { }, api, PolarConfig.of(polar),
                new LicenseCache(dir.resolve("license.cache")),
                new SyncLedger(dir.resolve("quota.ledger"), "machine"), Clock.systemUTC(), "test");
    }

    @Test
    void aKeyRefusedByTheServerLeavesTheUserOnBedroom() throws Exception {
        // start(0) binds a free port, api.base points the client at it, and try-with-resources
        // stops the server.
        try (LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
            Properties polar = new Properties();
            polar.setProperty("organization.id", "org");
            polar.setProperty("api.base", server.apiBase());
            DefaultLicenseService service = service(PolarClient.create(PolarConfig.of(polar)));

            LicenseActivationService.Outcome outcome = new LicenseActivationService(service).activate("SOME-KEY");

            assertFalse(outcome.ok());
            // The server's message is kept unchanged in the outcome.
            assertEquals("License key not found", outcome.rawMessage());
            assertEquals(LicenseTier.BEDROOM, service.status().tier());
            assertFalse(service.status().keyOnFile());
            // A blank key is refused with KEY_REQUIRED.
            assertEquals(LicenseActivationService.KEY_REQUIRED,
                    new LicenseActivationService(service).activate("  ").errorKey());
        }
    }

    @Test
    void aCacheDatedInTheFutureIsBedroomAndCheckedAtStart() throws Exception {
        try (LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
            Properties polar = new Properties();
            polar.setProperty("organization.id", "org");
            polar.setProperty("api.base", server.apiBase());
            DefaultLicenseService service = service(PolarClient.create(PolarConfig.of(polar)));
            Instant future = Instant.parse("2099-01-01T00:00:00Z");
            // A cached Friends entry whose timestamps lie far ahead of the clock.
            new LicenseCache(dir.resolve("license.cache")).save(new LicenseCache.Entry("SOME-KEY", "act",
                    LicenseTier.FRIENDS, null, null, null, future, future, LicenseNotice.NONE));

            // The future-dated cache is not honoured, so the tier reads Bedroom before any check.
            assertEquals(LicenseTier.BEDROOM, service.status().tier());
            // Contacts the server because the cache needs checking; the rewritten entry carries a
            // real check time and the FREED notice.
            service.refreshIfDue();

            LicenseCache.Entry checked = new LicenseCache(dir.resolve("license.cache")).load().orElseThrow();
            assertTrue(checked.checkedAt().isBefore(future));
            assertEquals(LicenseNotice.FREED, checked.notice());
            assertEquals(LicenseTier.BEDROOM, service.status().tier());
        }
    }

    @Test
    void theBedroomAllowanceRunsOutAndThenOnlyChargedTitlesPass() {
        DefaultLicenseService service = service(null);
        LicenseWriteGate gate = new LicenseWriteGate(service);
        // Writing exactly the configured allowance of titles, t0 to t(n-1), uses all of it up.
        int allowance = DefaultLicenseService.configuredAllowance();
        List<String> first = IntStream.range(0, allowance).mapToObj(i -> "t" + i).toList();

        assertTrue(gate.permits(WriteKind.TITLE, first));
        gate.written(WriteKind.TITLE, first);

        assertEquals(0, service.status().freeSyncRemaining());
        // t0 was already charged, so it passes again; "new" would need allowance that is gone.
        SyncPlan plan = service.syncPlan(List.of("t0", "new"));
        assertEquals(List.of("t0"), plan.allowed());
        assertEquals(List.of("new"), plan.denied());
        assertFalse(gate.permits(WriteKind.TITLE, List.of("t0", "new")));
        // A HYGIENE write is refused at this point even for t1, which is a charged id.
        assertFalse(gate.permits(WriteKind.HYGIENE, List.of("t1")));
    }

    @Test
    void bedroomRefusesLibraryWritesAndPaidFeatures() {
        DefaultLicenseService service = service(null);
        LicenseWriteGate gate = new LicenseWriteGate(service);

        assertFalse(gate.permits(WriteKind.LIBRARY, List.of("t1")));
        assertTrue(gate.permits(WriteKind.FREE, List.of("t1")));
        assertFalse(service.can(Feature.EXCHANGE));
        assertFalse(service.can(Feature.DEEZER_DOWNLOAD));
    }
}
