/*
 * Renders one enrichment plugin as a toggle button. Its state comes from the card's recommended,
 * selected and locked flags, and its contents from the mark, name and capability chips. Two notes
 * are mutually exclusive: already active, or needs a connection or install. renderMap only casts
 * the card from the map.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One enrichment plugin in the onboarding enrich step: a toggle button in the "enrich" group
 * (aria-pressed, data-onb-id) with the plugin's mark and name, its contribution chips, and the
 * notes for a plugin already active, needing a connection or an install. A locked plugin is
 * disabled.
 */
public final class Jte_enrich_pluginGenerated {
	public static final String JTE_NAME = "onboarding/_enrich_plugin.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, OnboardingView.PluginCard card) {
		jteOutput.writeContent("\n<button type=\"button\" class=\"onb-plugin");
		// Fixed strings chosen by flags go through writeContent unescaped, since they never hold
		// caller text. aria-pressed is always exactly "true" or "false".
		jteOutput.writeContent(card.recommended() ? " onb-plugin--recommended" : "");
		jteOutput.writeContent("\" aria-pressed=\"");
		jteOutput.writeContent(card.selected() ? "true" : "false");
		jteOutput.writeContent("\" data-onb-group=\"enrich\" data-onb-id=\"");
		jteOutput.setContext("button", "data-onb-id");
		jteOutput.writeUserContent(card.id());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"");
		// A locked card gets the disabled attribute, so the button cannot be pressed whatever its
		// selected state.
		if (card.locked()) {
			jteOutput.writeContent(" disabled");
		}
		jteOutput.writeContent(">\n    <span class=\"onb-mark\" aria-hidden=\"true\">");
		// The mark is chosen by precedence: image, then icon class, then letter, else an empty
		// span. A mark with both imageSrc and faClass renders only the image.
		OnboardingView.Tile mark = card.mark();
		if (mark != null && mark.imageSrc() != null) {
			jteOutput.writeContent("<img src=\"");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(mark.imageSrc());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" alt=\"\" width=\"24\" height=\"24\">");
		} else if (mark != null && mark.faClass() != null) {
			jteOutput.writeContent("<i class=\"");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(mark.faClass());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\"></i>");
		} else if (mark != null && mark.letter() != null) {
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(mark.letter());
		}
		jteOutput.writeContent("</span>\n    <span class=\"onb-plugin-name\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(card.name());
		jteOutput.writeContent("</span>\n    <span class=\"onb-caps\">");
		// Writes one chip per cap. The caps list is iterated without a null check, so it must be
		// non-null. "on" adds the modifier class, and the title attribute appears only for a
		// non-null title.
		for (OnboardingView.Cap cap : card.caps()) {
			jteOutput.writeContent("<span class=\"onb-cap");
			jteOutput.writeContent(cap.on() ? " onb-cap--on" : "");
			jteOutput.writeContent("\" data-criterion=\"");
			jteOutput.setContext("span", "data-criterion");
			jteOutput.writeUserContent(cap.criterion());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"");
			if (cap.title() != null) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("span", "title");
				jteOutput.writeUserContent(cap.title());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(cap.label());
			jteOutput.writeContent("</span>");
		}
		jteOutput.writeContent("</span>\n");
		// alreadyActive is tested first, so an active plugin shows only the check mark even if it
		// also needs a connection. Needing a connection and needing an install both show the same
		// message.
		if (card.alreadyActive()) {
			jteOutput.writeContent("    <span class=\"onb-plugin-note\"><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i></span>\n");
		} else if (card.needsConnection() || card.needsInstall()) {
			jteOutput.writeContent("    <span class=\"onb-plugin-note\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("tracks.sources.to_connect"));
			jteOutput.writeContent("</span>\n");
		}
		jteOutput.writeContent("</button>\n");
	}
	/**
	 * A missing "card" key passes null, and render then throws at its first read of the card.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (OnboardingView.PluginCard)params.get("card"));
	}
}
