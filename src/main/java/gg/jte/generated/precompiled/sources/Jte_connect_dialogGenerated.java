/*
 * Renders the connect wizard's dialog element as HTML, writing each view value with
 * writeUserContent after setting the tag and attribute context, so the output escapes it for that
 * spot. render builds the opening dialog tag one attribute at a time, then writes the header with
 * the step dots, then the caller's content, then closes the dialog. renderMap reads the parameters
 * named "view" and "content" from a map and passes them to render.
 */
package gg.jte.generated.precompiled.sources;

import fr.zalritia.diggo.lib.web.SourceConnectView;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The frame of a source's connect wizard: a dialog carrying the source id, driver, step count,
 * start step and redirect URI as data-connect-* attributes for the wizard script, a header with
 * the source's icon, name and step dots, the wizard steps (content), and the close button.
 * Alerts are written as data-connect-alert-&lt;key&gt; attributes.
 */
public final class Jte_connect_dialogGenerated {
	public static final String JTE_NAME = "sources/_connect_dialog.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,17,17,18,18,20,20,22,22,24,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, SourceConnectView view, HtmlContent content) {
		jteOutput.writeContent("\n<dialog class=\"connect-dialog\" id=\"connect-dialog\" data-connect-source=\"");
		jteOutput.setContext("dialog", "data-connect-source");
		jteOutput.writeUserContent(view.id());
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" data-connect-driver=\"");
		jteOutput.setContext("dialog", "data-connect-driver");
		jteOutput.writeUserContent(view.driver());
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" data-connect-total=\"");
		jteOutput.setContext("dialog", "data-connect-total");
		jteOutput.writeUserContent(view.total());
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\" data-connect-start=\"");
		jteOutput.setContext("dialog", "data-connect-start");
		jteOutput.writeUserContent(view.startStep());
		jteOutput.setContext("dialog", null);
		jteOutput.writeContent("\"");
		// When redirectUri is null the attribute is left out entirely rather than written empty.
		if (view.redirectUri() != null) {
			jteOutput.writeContent(" data-connect-redirect-uri=\"");
			jteOutput.setContext("dialog", "data-connect-redirect-uri");
			jteOutput.writeUserContent(view.redirectUri());
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		// A null alerts map writes no alert attributes. Otherwise each entry adds one attribute,
		// in the map's iteration order.
		if (view.alerts() != null) {
			for (Map.Entry<String, String> alert : view.alerts().entrySet()) {
				jteOutput.writeContent(" data-connect-alert-");
				// The key is written with writeContent, which does not escape it. Every character
				// other than a lowercase ASCII letter, digit or hyphen is replaced by a hyphen, so
				// "Token_Expired" becomes "-oken--xpired". Distinct keys such as "a_b" and "a.b"
				// both end up as the same attribute name "a-b".
				jteOutput.writeContent(alert.getKey().replaceAll("[^a-z0-9-]", "-"));
				jteOutput.writeContent("=\"");
				jteOutput.setContext("dialog", "data-connect-alert");
				jteOutput.writeUserContent(alert.getValue());
				jteOutput.setContext("dialog", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(" aria-labelledby=\"connect-dialog-title\">\n  <header class=\"connect-head\">\n    <i class=\"");
		jteOutput.setContext("i", "class");
		jteOutput.writeUserContent(view.iconClass());
		jteOutput.setContext("i", null);
		jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n    <h2 id=\"connect-dialog-title\">");
		// A null attribute name sets the context to the h2 element's text, so the display name is
		// escaped as text.
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(view.displayName());
		jteOutput.writeContent("</h2>\n    <ol class=\"connect-dots\" aria-hidden=\"true\">");
		// Writes one dot per step, numbered from 1 to total. For a total of 3 it writes dots 1, 2
		// and 3, and a total of 0 or less writes an empty list.
		for (int i = 1; i <= view.total(); i++) {
			jteOutput.writeContent("<li data-connect-dot=\"");
			jteOutput.writeContent(String.valueOf(i));
			jteOutput.writeContent("\"></li>");
		}
		jteOutput.writeContent("</ol>\n    <button type=\"button\" class=\"btn-icon connect-close\" data-connect-close aria-label=\"×\">×</button>\n  </header>\n");
		// The content is an HtmlContent that writes its own markup into this same output, between
		// the header and the closing tag.
		jteOutput.writeUserContent(content);
		jteOutput.writeContent("\n</dialog>\n");
	}
	/**
	 * A missing key yields null, and a value of the wrong type fails the cast with
	 * ClassCastException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (SourceConnectView)params.get("view"), (HtmlContent)params.get("content"));
	}
}
