package fr.zalritia.diggo.lib.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiggoSettingsWriterTest {

    @TempDir
    Path home;

    @BeforeEach
    void isolateHome() {
        DiggoPaths.useEnvironment(DiggoSettingsLoader.testLinuxEnvironment(home));
    }

    @AfterEach
    void restoreHome() {
        DiggoPaths.resetEnvironment();
    }

    @Test
    void savedSettingsAreReadBackAtTheNextStart() throws Exception {
        DiggoSettings s = DiggoSettingsLoader.load(null);
        s.getDisplay().setLanguage("fr");
        s.getBackup().setRetentionDays(9);
        s.getOnboarding().setShops(List.of("bandcamp", "beatport"));
        s.getLogging().setLoggers(java.util.Map.of("web", "DEBUG", "org.eclipse.jetty", "INFO"));
        s.getDiggoscore().setBpm(false);
        s.setPluginEnabled("discogs", ExternalCapability.ENRICH, false);
        s.getEnrich().setLocalPatterns(List.of(new FilenamePattern("{artist} - {title}.{ext}", true)));
        s.getCredentials().setDiscogsUserToken("tok=en é");

        DiggoSettingsWriter.save(s);
        DiggoSettings back = DiggoSettingsLoader.load(null);

        assertEquals("fr", back.getDisplay().getLanguage());
        assertEquals(9, back.getBackup().getRetentionDays());
        assertEquals(List.of("bandcamp", "beatport"), back.getOnboarding().getShops());
        assertEquals("DEBUG", back.getLogging().getLoggers().get("web"));
        assertFalse(back.getDiggoscore().isBpm());
        assertFalse(back.pluginEnabled("discogs", ExternalCapability.ENRICH));
        assertEquals("{artist} - {title}.{ext}", back.getEnrich().getLocalPatterns().get(0).getPattern());
        assertEquals("tok=en é", back.getCredentials().getDiscogsUserToken());
    }

    @Test
    void aClearedCredentialIsNotReadBack() throws Exception {
        DiggoSettings s = DiggoSettingsLoader.load(null);
        s.getCredentials().setDiscogsUserToken("secret");
        DiggoSettingsWriter.save(s);

        s.getCredentials().setDiscogsUserToken(null);
        DiggoSettingsWriter.save(s);

        assertFalse(Files.exists(DiggoPaths.credentialsFile()));
        assertNull(DiggoSettingsLoader.load(null).getCredentials().getDiscogsUserToken());
    }
}
