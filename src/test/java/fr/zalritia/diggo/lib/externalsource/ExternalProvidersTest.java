package fr.zalritia.diggo.lib.externalsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ExternalProvidersTest {

    @Test
    void everyRegisteredProviderLoadsWithAUniqueIdAndTheWiringFindsDeezerAndMusicBrainz() throws Exception {
        Set<String> registered = new HashSet<>();
        // getResources returns the service file of every jar on the class path, not just the
        // first.
        var services = ExternalProvider.class.getClassLoader()
                .getResources("META-INF/services/" + ExternalProvider.class.getName());
        while (services.hasMoreElements()) {
            try (var in = new BufferedReader(new InputStreamReader(services.nextElement().openStream(), StandardCharsets.UTF_8))) {
                // Blank lines and lines starting with "#" are skipped, as the service file format
                // allows.
                in.lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(registered::add);
            }
        }
        List<ExternalProvider> loaded = ExternalProviders.load();
        Set<String> classes = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (ExternalProvider provider : loaded) {
            classes.add(provider.getClass().getName());
            // Set.add returns false on a repeat, which catches two providers sharing an id.
            assertTrue(ids.add(provider.id()), "duplicate provider id " + provider.id());
        }
        // Every registered class is loaded, and nothing unregistered is.
        assertEquals(registered, classes);
        assertEquals("deezer", ExternalProviders.find("deezer").orElseThrow().id());
        assertTrue(ExternalProviders.find("musicbrainz").orElseThrow().capabilities().contains(ExternalCapability.ENRICH));
    }
}
