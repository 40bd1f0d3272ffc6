package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code setup} — the dialog-progress flags.
 */
public class SetupSettings {

    /** {@code true} once the first-run wizard was completed. */
    private boolean wizardCompleted;

    /** {@code true} once the first-launch dialog was completed. */
    private boolean firstLaunchCompleted;

    /**
     * Both flags default to false on a fresh instance.
     */
    public boolean isWizardCompleted() {
        return wizardCompleted;
    }

    public void setWizardCompleted(boolean wizardCompleted) {
        this.wizardCompleted = wizardCompleted;
    }

    public boolean isFirstLaunchCompleted() {
        return firstLaunchCompleted;
    }

    public void setFirstLaunchCompleted(boolean firstLaunchCompleted) {
        this.firstLaunchCompleted = firstLaunchCompleted;
    }
}
