/*
 * Renders a notice block recommending ffmpeg, mixing localized Messages.t text with fixed links,
 * then install instructions chosen by osFamily: a Homebrew paragraph and command for MAC, a
 * localized intro and a winget command for WINDOWS, and for any other value, null included, a
 * fixed Linux command list covering several distributions. Unlike the Essentia notice, every
 * branch here ends with a command snippet.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.Map;

public final class Jte_ffmpeg_missingGenerated {
	public static final String JTE_NAME = "home/_ffmpeg_missing.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,8,8,8,9,9,9,10,10,10,12,12,14,14,14,15,15,15,15,15,15,18,18,19,19,19,21,21,34,34,36,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, FfmpegDetector.OsFamily osFamily) {
		jteOutput.writeContent("\n<div class=\"home-ffmpeg-missing\">\n    <p>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("home.ffmpeg.recommend_before"));
		jteOutput.writeContent("\n        <a href=\"https://ffmpeg.org/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("home.ffmpeg.recommend_link"));
		jteOutput.writeContent("</a>\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("home.ffmpeg.recommend_after"));
		// The download address is written both as href and as visible link text, with no message
		// key, so it reads the same in every locale.
		jteOutput.writeContent("\n        <a href=\"https://ffmpeg.org/download.html\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">https://ffmpeg.org/download.html</a>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("home.ffmpeg.recommend_end"));
		jteOutput.writeContent("\n    </p>\n    ");
		// MAC and WINDOWS are matched by identity; anything else, null included, reaches the Linux
		// branch.
		if (osFamily == FfmpegDetector.OsFamily.MAC) {
			jteOutput.writeContent("\n    <p>\n        ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.ffmpeg.mac_brew_before"));
			jteOutput.writeContent("\n        <a href=\"https://brew.sh/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("home.ffmpeg.mac_brew_link"));
			jteOutput.writeContent("</a>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.ffmpeg.mac_brew_after"));
			jteOutput.writeContent("\n    </p>\n    <pre class=\"dev-mcp-snippet\">brew install ffmpeg</pre>\n    ");
		} else if (osFamily == FfmpegDetector.OsFamily.WINDOWS) {
			jteOutput.writeContent("\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("home.ffmpeg.windows_intro"));
			jteOutput.writeContent("</p>\n    <pre class=\"dev-mcp-snippet\">winget install ffmpeg</pre>\n    ");
		} else {
			// This branch has no localized text: the distribution headings and comments inside the
			// snippet are fixed English, and the last command lets the user check the install.
			jteOutput.writeContent("\n    <pre class=\"dev-mcp-snippet\"># Ubuntu / Debian / Linux Mint\nsudo apt update\nsudo apt install ffmpeg\n\n# Fedora / RHEL\nsudo dnf install ffmpeg\n\n# Arch Linux\nsudo pacman -S ffmpeg\n\n# Check installation is ok\nffmpeg -version</pre>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing osFamily key is not an error here: the null value selects the Linux
		// instructions.
		render(jteOutput, jteHtmlInterceptor, 
			(FfmpegDetector.OsFamily)params.get("osFamily")
		);
	}
}
