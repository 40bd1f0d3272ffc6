/*
 * Renders one selectable onboarding tile as an HTML button. Fixed markup goes out through
 * writeContent, and each caller-supplied value goes out through writeUserContent after a
 * setContext call that names the tag and attribute it lands in. The tile record supplies the
 * pressed state, id, brand, mark image, icon or letter, label and coming-soon flag, while group is
 * copied into a data attribute. renderMap takes the same inputs from a name-keyed map and forwards
 * them to render.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;

public final class Jte_tileGenerated {
	public static final String JTE_NAME = "onboarding/_tile.jte";
	public static final int[] JTE_LINE_INFO = {0, 0, 1, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 12, 0, 0, 3, 4, 0, 0, 0};
	/**
	 * tile must be non-null, since tile.selected() is read before anything else is written; group
	 * is passed straight into its attribute.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView.Tile tile, String group) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("<button type=\"button\" class=\"onb-tile\"");
		// Converted to the strings "true" or "false" rather than left as a boolean, so
		// aria-pressed is written as text for both states.
		var __jte_html_attribute_0 = tile.selected() ? "true" : "false";
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-pressed=\"");
			// Each value is bracketed by setContext calls: first naming the tag and attribute it
			// is written into, then resetting the attribute to null before the closing quote.
			jteOutput.setContext("button", "aria-pressed");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_1 = group;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" data-onb-group=\"");
			jteOutput.setContext("button", "data-onb-group");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_2 = tile.id();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-onb-id=\"");
			jteOutput.setContext("button", "data-onb-id");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <span class=\"onb-mark ");
		jteOutput.setContext("span", "class");
		// A brand adds two classes after the fixed "onb-mark ", for example brand "blue" gives
		// "onb-mark onb-mark--logo onb-mark--blue"; a null brand gives "onb-mark
		// onb-mark--neutral".
		jteOutput.writeUserContent(tile.brand() != null ? "onb-mark--logo onb-mark--" + tile.brand() : "onb-mark--neutral");
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\" aria-hidden=\"true\">");
		// Picks one mark in priority order: the image when imageSrc is set, else the icon when
		// faClass is set, else the plain letter text.
		if (tile.imageSrc() != null) {
			jteOutput.writeContent("<img");
			var __jte_html_attribute_3 = tile.imageSrc();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			// Empty alt because the surrounding mark span is marked aria-hidden and the label span
			// carries the tile's text.
			jteOutput.writeContent(" alt=\"\" width=\"24\" height=\"24\">");
		} else if (tile.faClass() != null) {
			jteOutput.writeContent("<i");
			var __jte_html_attribute_4 = tile.faClass();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("i", "class");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("i", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("></i>");
		} else {
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(tile.letter());
		}
		jteOutput.writeContent("</span>\n    <span class=\"onb-tile-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(tile.label());
		jteOutput.writeContent("</span>\n    ");
		// The badge text is looked up through Messages.t rather than taken from the tile.
		if (tile.comingSoon()) {
			jteOutput.writeContent("<span class=\"onb-soon\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.tile.soon"));
			jteOutput.writeContent("</span>");
		}
		// The check mark is written for every tile, selected or not; only the aria-pressed value
		// differs between the two states.
		jteOutput.writeContent("\n    <span class=\"onb-tile-check\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n</button>\n");
	}
	/**
	 * Looks up "tile" and "group" by name and casts them; a value of another type fails with
	 * ClassCastException, and a missing "tile" reaches render as null and fails there.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		OnboardingView.Tile tile = (OnboardingView.Tile)params.get("tile");
		String group = (String)params.get("group");
		render(jteOutput, jteHtmlInterceptor, tile, group);
	}
}
