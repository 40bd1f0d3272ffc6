package fr.zalritia.diggo.lib.web;

/**
 * Template-ready strings for the final Rekordbox step (supported launcher or manual fallback).
 */
public record RekordboxEndView(String sub, String guideTarget, boolean folder, boolean launcherSupported) {

	public String buttonLabel() {
		return launcherSupported ? Messages.t("rekordbox.open") : Messages.t("rekordbox.open_self");
	}

	public String step3() {
		return folder ? Messages.t("rekordbox.guide.step3") : Messages.t("rekordbox.guide.step3_playlist");
	}
}
