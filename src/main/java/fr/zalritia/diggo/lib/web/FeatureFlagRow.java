package fr.zalritia.diggo.lib.web;

/**
 * One on/off feature flag: a stored boolean setting rendered as a checkbox.
 *
 * @param settingsKey the {@link fr.zalritia.diggo.lib.settings.DiggoSettings} key the checkbox
 *        drives
 * @param label the flag's display name
 * @param hint a short summary of what enabling the flag does
 * @param enabled whether the flag is currently on (the checkbox's state)
 */
public record FeatureFlagRow(String settingsKey, String label, String hint, boolean enabled) {
}
