package fr.zalritia.diggo.lib.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiggoSettingsLoaderTest {

    @Test
    void layersDefaultsThenSettingsFileThenOverrideFileThenAddSetting(@TempDir Path dir) throws Exception {
        Path user = Files.writeString(dir.resolve("settings.yaml"), """
                display:
                  pageSize: 30
                backup:
                  retentionDays: 7
                exchange:
                  dir: /from/user
                logging:
                  loggers:
                    enrich: DEBUG
                """);
        Path override = Files.writeString(dir.resolve("override.yaml"), """
                display:
                  pageSize: 40
                exchange:
                  dir: /from/override
                """);

        DiggoSettings s = DiggoSettingsLoader.loadWithPaths(user, null, override,
                List.of(CliSetting.parse("display.pageSize=50")));

        assertEquals("INFO", s.getLogging().getLevel());              // bundled defaults only
        assertEquals(7, s.getBackup().getRetentionDays());            // settings.yaml
        assertEquals("DEBUG", s.getLogging().getLoggers().get("enrich"));
        assertEquals("/from/override", s.getExchange().getDir());     // --settings beats settings.yaml
        assertEquals(50, s.getDisplay().getPageSize());               // --add-setting beats every file
    }
}
