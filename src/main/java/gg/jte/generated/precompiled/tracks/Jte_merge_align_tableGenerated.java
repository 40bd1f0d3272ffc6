/*
 * Renders the HTML table that lines up a track's editable fields on the left against proposed
 * values on the right, with a gutter column of copy buttons between them. The caller supplies both
 * header texts, optional ready-made preamble rows and the list of field views; each view becomes
 * one table row. The left cell of each row is handed to Jte_merge_left_fieldGenerated with that
 * field's suggestions, while the gutter and right cell are built here from the view's key, right
 * value, tooltip and type flags. The four boolean parameters each switch one piece of markup on or
 * off, and renderMap unpacks the same arguments from a name-keyed map.
 */
package gg.jte.generated.precompiled.tracks;

import gg.jte.Content;
import gg.jte.generated.precompiled.Jte_camelot_badgeGenerated;

import java.util.List;
import java.util.Map;

public final class Jte_merge_align_tableGenerated {
	public static final String JTE_NAME = "tracks/_merge_align_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,20,20,20,22,22,22,26,26,26,28,28,29,29,29,29,29,29,29,29,29,31,31,35,35,36,36,37,37,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,44,44,46,46,46,46,46,46,46,46,46,48,48,48,48,48,48,48,48,48,51,51,52,52,54,54,54,54,54,54,54,54,54,55,55,55,55,55,55,55,55,55,56,56,56,56,56,56,56,56,56,59,59,60,60,63,63,63,63,63,63,63,63,63,63,63,63,63,63,63,63,63,63,64,64,66,66,67,67,67,67,67,67,67,68,68,70,70,71,71,72,72,73,73,73,74,74,77,77,80,0,0,6,7,8,9,10,11,12,13,14,15,0,0,0};
	/**
	 * Writes the whole table in one pass: header row, then preambleRows, then one row per field
	 * view in list order. Static markup goes through writeContent unescaped, while every caller
	 * value goes through writeUserContent after setContext names the enclosing tag and attribute,
	 * so jte escapes it for that spot. Each setContext(tag, attr) is followed by setContext(tag,
	 * null) once the attribute value is written, so later text is not escaped as if it were still
	 * inside the attribute.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String leftHeader, String rightHeader, Content preambleRows, List<fr.zalritia.diggo.lib.web.ProposalFieldView> fields, boolean leftInputsReadonly, boolean richLeftEditors, fr.zalritia.diggo.lib.model.Track track, boolean disableEmptyCopy, boolean proposalFieldDataAttr, java.util.Map<String, java.util.List<fr.zalritia.diggo.core.enrich.SuggestedValue>> suggestions) {
		jteOutput.writeContent("\n<table class=\"merge-align-table\" id=\"merge-align-table\">\n    <thead>\n        <tr class=\"merge-row-section-labels\">\n            <th scope=\"col\">");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(leftHeader);
		jteOutput.writeContent("</th>\n            <th scope=\"col\" class=\"merge-col-gutter\"></th>\n            <th scope=\"col\">");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(rightHeader);
		jteOutput.writeContent("</th>\n        </tr>\n    </thead>\n    <tbody id=\"merge-align-tbody\">\n        ");
		jteOutput.setContext("tbody", null);
		// The preamble is written inside the tbody before any field rows, so its rows always come
		// first; an empty fields list leaves a table holding only the headers and this preamble.
		jteOutput.writeUserContent(preambleRows);
		jteOutput.writeContent("\n\n        ");
		for (var view : fields) {
			jteOutput.writeContent("\n            <tr class=\"merge-row-field\"");
			String fieldKey = null;
			// The value is assigned inside the test so it is read once; isAttributeRendered
			// decides whether the whole data-field attribute, name included, is written, so a row
			// without a usable key gets no data-field at all. The same pattern is used for every
			// optional attribute below.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(fieldKey = view.key())) {
			jteOutput.writeContent(" data-field=\"");
				jteOutput.setContext("tr", "data-field");
			jteOutput.writeUserContent(fieldKey);
				jteOutput.setContext("tr", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n                <td class=\"merge-left-cell\">\n                    ");
			// Suggestions are looked up by the view's key; a null map or a key with no entry both
			// hand null to the left field.
			Jte_merge_left_fieldGenerated.render(jteOutput, jteHtmlInterceptor, view, leftInputsReadonly, richLeftEditors, track, false, suggestions != null ? suggestions.get(view.key()) : null);
			jteOutput.writeContent("\n                </td>\n                <td class=\"merge-gutter-cell\">\n                    <div class=\"merge-gutter-center\">\n                        ");
			// Duration fields get an empty gutter cell with no copy button.
			if (!view.isDuration()) {
				jteOutput.writeContent("\n                        ");
				// With disableEmptyCopy set, a field whose proposal cannot be copied still gets a
				// button, but a disabled one with an empty data-value; without it, every
				// non-duration field gets an enabled button.
				if (disableEmptyCopy) {
					jteOutput.writeContent("\n                        ");
					if (view.hasCopyableProposal()) {
						jteOutput.writeContent("\n                        <button type=\"button\" class=\"btn-copy-proposal btn-copy-field\"\n                               ");
						String buttonKey = null;
						if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonKey = view.key())) {
						jteOutput.writeContent(" data-field=\"");
							jteOutput.setContext("button", "data-field");
						jteOutput.writeUserContent(buttonKey);
							jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						String buttonValue = null;
						// This branch runs only when hasCopyableProposal is true, and data-value
						// carries rightValue as given, so the attribute is left out if that value
						// is not rendered.
						if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonValue = view.rightValue())) {
						jteOutput.writeContent(" data-value=\"");
							jteOutput.setContext("button", "data-value");
						jteOutput.writeUserContent(buttonValue);
							jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                               ");
						String buttonTooltip = null;
						if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonTooltip = view.arrowTooltip())) {
						jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(buttonTooltip);
							jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-circle-left\"></i>\n                        </button>\n                        ");
					} else {
						jteOutput.writeContent("\n                        <button type=\"button\" class=\"btn-copy-proposal btn-copy-field\"\n                               ");
						String buttonKey = null;
						if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonKey = view.key())) {
						jteOutput.writeContent(" data-field=\"");
							jteOutput.setContext("button", "data-field");
						jteOutput.writeUserContent(buttonKey);
							jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						}
						// Literal empty data-value plus the disabled flag, so the button is
						// present for layout but cannot copy anything.
						jteOutput.writeContent("\n                                data-value=\"\"\n                               ");
						String buttonTooltip = null;
						if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonTooltip = view.arrowTooltip())) {
						jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(buttonTooltip);
							jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" disabled>\n                            <i class=\"fa-solid fa-circle-left\"></i>\n                        </button>\n                        ");
					}
					jteOutput.writeContent("\n                        ");
				} else {
					jteOutput.writeContent("\n                        <button type=\"button\" class=\"btn-copy-proposal btn-copy-field\"\n                               ");
					String buttonKey = null;
					if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonKey = view.key())) {
					jteOutput.writeContent(" data-field=\"");
						jteOutput.setContext("button", "data-field");
					jteOutput.writeUserContent(buttonKey);
						jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					String buttonValue = null;
					// A null right value is replaced by "" so data-value is always written, e.g.
					// rightValue null gives data-value="" rather than no attribute.
					if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonValue = view.rightValue() != null ? view.rightValue() : "")) {
					jteOutput.writeContent(" data-value=\"");
						jteOutput.setContext("button", "data-value");
					jteOutput.writeUserContent(buttonValue);
						jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					String buttonTooltip = null;
					if(gg.jte.runtime.TemplateUtils.isAttributeRendered(buttonTooltip = view.arrowTooltip())) {
					jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(buttonTooltip);
						jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                            <i class=\"fa-solid fa-circle-left\"></i>\n                        </button>\n                        ");
				}
				jteOutput.writeContent("\n                        ");
			}
			jteOutput.writeContent("\n                    </div>\n                </td>\n                <td");
			String cellClass = null;
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(cellClass = view.rightCellClass())) {
			jteOutput.writeContent(" class=\"");
				jteOutput.setContext("td", "class");
			jteOutput.writeUserContent(cellClass);
				jteOutput.setContext("td", null);
			jteOutput.writeContent("\"");
			}
			String proposalField = null;
			// When proposalFieldDataAttr is false the value is null, so the cell gets no
			// data-proposal-field attribute; when true it repeats the field key.
			if(gg.jte.runtime.TemplateUtils.isAttributeRendered(proposalField = proposalFieldDataAttr ? view.key() : null)) {
			jteOutput.writeContent(" data-proposal-field=\"");
				jteOutput.setContext("td", "data-proposal-field");
			jteOutput.writeUserContent(proposalField);
				jteOutput.setContext("td", null);
			jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n                    ");
			// Ratings are drawn as stars only when richLeftEditors is on; otherwise a rating falls
			// through to the key or plain-text branches.
			if (richLeftEditors && view.isRating()) {
				jteOutput.writeContent("\n                    <span class=\"star-widget star-widget-readonly\">\n                        ");
				// Always five stars; star i is filled while i <= rightValueAsInt. Example: a value
				// of 3 fills stars 1 to 3 and leaves 4 and 5 hollow; 0 or less leaves all hollow,
				// 5 or more fills all. rightValueAsInt is called twice per star.
				for (int i = 1; i <= 5; i++) {
					jteOutput.writeContent("\n                        <span class=\"star");
					jteOutput.setContext("span", "class");
					jteOutput.writeUserContent(i <= view.rightValueAsInt() ? " filled" : "");
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(i <= view.rightValueAsInt() ? "\u2605" : "\u2606");
					jteOutput.writeContent("</span>\n                        ");
				}
				jteOutput.writeContent("\n                    </span>\n                    ");
			} else if (view.isKey()) {
				jteOutput.writeContent("\n                    <span class=\"proposal-value-text\">");
				// Key fields show the right value through the badge template instead of as plain
				// text.
				Jte_camelot_badgeGenerated.render(jteOutput, jteHtmlInterceptor, view.rightValue());
				jteOutput.writeContent("</span>\n                    ");
			} else {
				jteOutput.writeContent("\n                    <span class=\"proposal-value-text\">");
				jteOutput.setContext("span", null);
				// Null or empty right values are shown as an em dash so the cell never looks
				// blank.
				jteOutput.writeUserContent(view.rightValue() != null && !view.rightValue().isEmpty() ? view.rightValue() : "—");
				jteOutput.writeContent("</span>\n                    ");
			}
			jteOutput.writeContent("\n                </td>\n            </tr>\n        ");
		}
		jteOutput.writeContent("\n    </tbody>\n</table>\n");
	}
	/**
	 * Unpacks render's arguments by name. The four booleans are unboxed, so a missing entry for
	 * any of them throws a NullPointerException, and a value of the wrong type throws a
	 * ClassCastException; only suggestions may be absent, in which case it is null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("leftHeader"), (String)params.get("rightHeader"), (Content)params.get("preambleRows"), (List<fr.zalritia.diggo.lib.web.ProposalFieldView>)params.get("fields"), (boolean)params.get("leftInputsReadonly"), (boolean)params.get("richLeftEditors"), (fr.zalritia.diggo.lib.model.Track)params.get("track"), (boolean)params.get("disableEmptyCopy"), (boolean)params.get("proposalFieldDataAttr"), (Map<String, java.util.List<fr.zalritia.diggo.core.enrich.SuggestedValue>>)params.getOrDefault("suggestions", null));
	}
}
