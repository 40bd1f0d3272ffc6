/*
 * Writes the similar-tracks sidebar as HTML for one seed track and its current criteria. The chips
 * from SimilarEditorView.chips decide which criteria appear and in what order. For each chip, the
 * on flag is read from the matching criteria accessor, and the form field names are built from the
 * criterion name. render takes typed arguments, and renderMap supplies SimilarCriteria.defaults()
 * when no criteria are passed. The form's submit handler returns false, so submitting only runs
 * the reload function and never navigates.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SimilarEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Locale;
import java.util.Map;

/**
 * The criteria sidebar of the similar-tracks page: the seed track, then form#criteria-form with
 * submitted=1 and, per criterion the seed supports, an on/off checkbox (bpmOn, keyOn, genreOn,
 * yearOn; block id crit-&lt;name&gt;) and its choice select (simBpm, simKey, simGenre, simYear).
 * Any change calls toggleCrit and reloadCriteriaFragment from the page script.
 */
public final class Jte_similar_sidebarGenerated {
	public static final String JTE_NAME = "tracks/_similar_sidebar.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,19,19,20,20,22,22,24,24,26,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Track source, SimilarCriteria criteria) {
		// The seed's id goes into both the artwork path and the track link. If the image fails to
		// load, onerror calls artworkFallbackSmall with the image element.
		jteOutput.writeContent("\n<div class=\"similar-sidebar\">\n    <div class=\"similar-seed\">\n        <img src=\"/artwork/");
		jteOutput.setContext("img", "src");
		jteOutput.writeUserContent(source.id());
		jteOutput.setContext("img", null);
		jteOutput.writeContent("\" alt=\"\" class=\"similar-seed-art\" onerror=\"artworkFallbackSmall(this)\">\n        <a href=\"/tracks/");
		jteOutput.setContext("a", "href");
		jteOutput.writeUserContent(source.id());
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("a", null);
		// A null or blank title shows the localized untitled text instead.
		jteOutput.writeUserContent(source.title() == null || source.title().isBlank() ? Messages.t("similar.untitled") : source.title());
		jteOutput.writeContent("</a>\n    </div>\n    <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("similar.criteria"));
		// Unchecked boxes are not submitted at all, so the hidden submitted=1 field keeps a
		// submission with every checkbox off from being empty.
		jteOutput.writeContent("</h3>\n    <form id=\"criteria-form\" class=\"similar-criteria\" onsubmit=\"reloadCriteriaFragment(); return false;\">\n        <input type=\"hidden\" name=\"submitted\" value=\"1\">\n");
		for (SimilarEditorView.Chip chip : SimilarEditorView.chips(source, criteria)) {
			String name = chip.criterion();
			// The name with its first letter upper-cased builds the select name, e.g. bpm gives
			// simBpm. The name must not be empty, since substring(0, 1) needs at least one
			// character.
			String cap = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
			// Only the four known names map to a flag; any other criterion is shown inactive and
			// unchecked.
			boolean on = switch (name) {
				case "bpm" -> criteria.bpmEnabled();
				case "key" -> criteria.keyEnabled();
				case "genre" -> criteria.genreEnabled();
				case "year" -> criteria.yearEnabled();
				default -> false;
			};
			jteOutput.writeContent("        <div class=\"crit ");
			jteOutput.setContext("div", "class");
			jteOutput.writeUserContent(on ? "active" : "inactive");
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\" id=\"crit-");
			jteOutput.setContext("div", "id");
			jteOutput.writeUserContent(name);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\">\n            <label class=\"settings-checkbox-label\"><input type=\"checkbox\" name=\"");
			jteOutput.setContext("input", "name");
			// Checkbox names are <name>On with value 1, so a checked key box sends keyOn=1.
			jteOutput.writeUserContent(name + "On");
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" value=\"1\"");
			if (on) {
				jteOutput.writeContent(" checked");
			}
			// The name sits inside a single-quoted JavaScript string in the onchange attribute.
			// toggleCrit runs first and reloadCriteriaFragment after it.
			jteOutput.writeContent(" onchange=\"toggleCrit('");
			jteOutput.setContext("input", "onchange");
			jteOutput.writeUserContent(name);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("', this.checked); reloadCriteriaFragment()\"> <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(chip.name());
			jteOutput.writeContent("</span></label>\n            <select class=\"field-input\" name=\"");
			jteOutput.setContext("select", "name");
			jteOutput.writeUserContent("sim" + cap);
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\" onchange=\"reloadCriteriaFragment()\">\n");
			for (SimilarEditorView.Option option : chip.options()) {
				jteOutput.writeContent("                <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(option.token());
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
				// An option is selected when its token equals chip.selected() exactly; a null
				// selection matches none.
				if (option.token().equals(chip.selected())) {
					jteOutput.writeContent(" selected");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("option", null);
				jteOutput.writeUserContent(option.label());
				jteOutput.writeContent("</option>\n");
			}
			jteOutput.writeContent("            </select>\n            <span class=\"settings-hint\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(chip.value());
			jteOutput.writeContent("</span>\n        </div>\n");
		}
		jteOutput.writeContent("    </form>\n</div>\n");
	}
	/**
	 * source has no default and is dereferenced for its id at once, so it must be supplied.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Track source = (Track)params.get("source");
		SimilarCriteria criteria = (SimilarCriteria)params.getOrDefault("criteria", SimilarCriteria.defaults());
		render(jteOutput, jteHtmlInterceptor, source, criteria);
	}
}
