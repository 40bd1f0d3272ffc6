/*
 * Renders a notice block recommending Essentia, built from localized Messages.t strings placed
 * around fixed external links, followed by install guidance chosen by osFamily. MAC adds a
 * Homebrew paragraph and a preformatted tap-and-install snippet; WINDOWS and every other value
 * each get a single localized intro paragraph. Each link opens in a new tab with rel noopener
 * noreferrer and hx-boost set to false.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

public final class Jte_essentia_missingGenerated {
	public static final String JTE_NAME = "home/_essentia_missing.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,8,8,8,9,9,9,10,10,10,10,10,10,12,12,14,14,14,15,15,15,15,15,15,16,16,16,21,21,22,22,22,23,23,24,24,24,25,25,27,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, FfmpegDetector.OsFamily osFamily) {
		jteOutput.writeContent("\n<div class=\"home-essentia-missing\">\n    <p>\n        ");
		jteOutput.setContext("p", null);
		// The sentence is split into before, link and after keys so each locale can word the text
		// around each link; every piece goes through writeUserContent and is escaped.
		jteOutput.writeUserContent(Messages.t("home.essentia.recommend_before"));
		// hx-boost false keeps htmx from taking over the click, so the external page opens as a
		// plain link in a new tab.
		jteOutput.writeContent("\n        <a href=\"https://essentia.upf.edu/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("home.essentia.recommend_link"));
		jteOutput.writeContent("</a>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("home.essentia.recommend_after"));
		jteOutput.writeContent("\n        <a href=\"https://github.com/examplemaintainer/homebrew-essentia\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("home.essentia.recommend_docs_link"));
		jteOutput.writeContent("</a>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("home.essentia.recommend_end"));
		jteOutput.writeContent("\n    </p>\n    ");
		// The == test on enum constants also handles a null osFamily: null, like any value other
		// than MAC or WINDOWS, falls through to the final branch.
		if (osFamily == FfmpegDetector.OsFamily.MAC) {
			jteOutput.writeContent("\n    <p>\n        ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.mac_brew_before"));
			jteOutput.writeContent("\n        <a href=\"https://brew.sh/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.mac_brew_link"));
			jteOutput.writeContent("</a>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.mac_brew_after"));
			jteOutput.writeContent("\n        ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.mac_brew_tap_note"));
			// The snippet is fixed markup written with writeContent, so it is neither localized
			// nor escaped; its text has to stay free of characters that need HTML escaping.
			jteOutput.writeContent("\n    </p>\n    <pre class=\"dev-mcp-snippet\">brew tap examplemaintainer/essentia\nbrew install examplemaintainer/essentia/essentia\n# Puts essentia_streaming_extractor_music on PATH (compiles from source).</pre>\n    ");
		} else if (osFamily == FfmpegDetector.OsFamily.WINDOWS) {
			// Unlike the MAC branch, the WINDOWS and fallback branches show only a localized
			// paragraph, with no command snippet.
			jteOutput.writeContent("\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.windows_intro"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			jteOutput.writeContent("\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.essentia.linux_intro"));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing osFamily key passes null, which renders the fallback paragraph instead of
		// failing.
		render(jteOutput, jteHtmlInterceptor, 
			(FfmpegDetector.OsFamily)params.get("osFamily")
		);
	}
}
