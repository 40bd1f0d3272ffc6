/*
 * Loads settings with launch-only options applied, changes one value as a user would, saves, and
 * reloads from the default location. After the reload, only the user's change may remain; the
 * values set by --add-setting, --no-setup and --dev-mode must not.
 */
package fr.zalritia.diggo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiggoStartOptionsTest {

    @TempDir
    Path home;

    @AfterEach
    void restoreHome() {
        // Resetting DiggoPaths after each test keeps the temporary home set up here from leaking
        // into other tests.
        DiggoPaths.resetEnvironment();
    }

    @Test
    void aSaveWritesWhatTheUserChangedButNotWhatOnlyAStartOptionSet() throws Exception {
        DiggoSettingsLoader.loadTestDefaults(home);
        LaunchArgs launch = LaunchArgs.parse(new String[] {
            "--add-setting", "display.language=fr", "--add-setting", "backup.retentionDays=3",
            "--no-setup", "--dev-mode"});
        DiggoSettings settings = DiggoSettingsLoader.load(launch.settingsFile(), launch.addSettings());
        Diggo.applyProcessOnlyOnboarding(settings, launch);

        // The language was "fr" from a start option; overwriting it with "de" makes it a user
        // change that must be saved.
        settings.getDisplay().setLanguage("de");
        DiggoSettingsWriter.save(settings);
        // Loading with null reads the file that save just wrote, not the launch settings file.
        DiggoSettings next = DiggoSettingsLoader.load(null);

        assertEquals("de", next.getDisplay().getLanguage());
        assertNotEquals(3, next.getBackup().getRetentionDays());
        assertFalse(next.getDisplay().isDeveloperMode());
        assertFalse(next.getSetup().isWizardCompleted());
        // introCompleted is a Boolean that may be null, so null counts as not completed here.
        assertFalse(Boolean.TRUE.equals(next.getOnboarding().getIntroCompleted()));
    }
}
