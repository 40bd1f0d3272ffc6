/*
 * Treats the Boolean as three states: null outputs only line breaks, while true or false chooses
 * both the status CSS modifier and the message key. The two choices use the same condition, so the
 * ok style always comes with the path_ok text and the bad style with path_bad.
 */
package gg.jte.generated.precompiled.onboarding;

/** Rekordbox path check result; renders nothing when {@code found} is null. */
public final class Jte_rekordbox_statusGenerated {
	public static final String JTE_NAME = "onboarding/_rekordbox_status.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,5,5,5,5,5,5,5,6,6,7,0,0,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Boolean found) {
		jteOutput.writeContent("\n");
		// This check must come first: the ternaries below unbox found, which would throw
		// NullPointerException on null.
		if (found != null) {
			jteOutput.writeContent("\n    <p class=\"onb-path-status ");
			// The modifier lands inside the class attribute, so the text is escaped as an
			// attribute value and the context is then reset to element content for the message.
			jteOutput.setContext("p", "class");
			jteOutput.writeUserContent(found ? "onb-path-status--ok" : "onb-path-status--bad");
			jteOutput.setContext("p", null);
			jteOutput.writeContent("\" role=\"status\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(found ? "onboarding.intro.recap.rekordbox.path_ok" : "onboarding.intro.recap.rekordbox.path_bad"));
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing "found" key gives null, which renders nothing rather than the bad status.
		Boolean found = (Boolean)params.get("found");
		render(jteOutput, jteHtmlInterceptor, found);
	}
}
