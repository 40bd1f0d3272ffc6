/*
 * Renders one fixed list item saying a catalog connection is in progress, with a link to the
 * plugin's settings page that bypasses htmx boosting so it loads as a full page; it takes no
 * parameters, so renderMap ignores the map.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_catalog_connectGenerated {
	public static final String JTE_NAME = "playlists/_catalog_connect.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,2,2,2,3,3,3,5,0,0,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("\n<li class=\"catalog-connect-pending catalog-loading\">");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("tracks.catalog.connect_in_progress"));
		jteOutput.writeContent("\n    <a href=\"/settings/plugins/spotify\" class=\"catalog-error-settings\" hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.page_title"));
		jteOutput.writeContent("</a>\n</li>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
