package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.license.LicenseTier;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

/**
 * The pure decisions of onboarding — whether to show it, whether to ask the
 * license question, how long the wizard is.
 */
public final class OnboardingState {

    private OnboardingState() {
    }

    /**
     * {@code introCompleted} never written (null) means the wizard was never
     * completed.
     *
     * @return {@code true} to show the wizard
     */
    public static boolean shouldShow(DiggoSettings settings) {
        // Only null means "never completed". Any written value, whatever it is, hides the wizard.
        return settings.getOnboarding().getIntroCompleted() == null;
    }

    /**
     * The license question appears while the status is unknown, or on a
     * BEDROOM tier with no key on file.
     */
    public static boolean showLicenseStep(LicenseStatus status) {
        // A null status counts as unknown and shows the license step. On any tier other than
        // BEDROOM, the step is skipped.
        return status == null
                || (status.tier() == LicenseTier.BEDROOM && !status.keyOnFile());
    }

    /** The number of questions asked: 4 with the license step, 3 otherwise. */
    public static int questionCount(LicenseStatus status) {
        // This overload ignores the enrichment step. Use the boolean overload when that step can
        // appear.
        return showLicenseStep(status) ? 4 : 3;
    }

    /** The number of questions asked, in its primitive form. */
    public static int questionCount(boolean showLicenseStep, boolean showEnrichStep) {
        // There are always three base questions. For example, license and enrichment both shown
        // gives 5.
        return 3 + (showLicenseStep ? 1 : 0) + (showEnrichStep ? 1 : 0);
    }

}
