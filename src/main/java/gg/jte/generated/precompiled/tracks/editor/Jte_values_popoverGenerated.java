/*
 * Renders one field's value list from a FieldView. The list id is built from f.slug(), so each
 * field on a page needs a distinct slug for the id to stay unique. Each ValueItem becomes an entry
 * whose button carries the raw value in data-value and shows separate display text and count text.
 * The field adds a header, an optional more line and a hint around the entries. The list is
 * written hidden, and the header and hint are aria-hidden, so once shown only the value buttons
 * and the more line reach assistive technology.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.runtime.TemplateUtils;

/**
 * Values popover for a field: a hidden {@code role=list} of the field's values, each a
 * {@code [data-action=pick-value]} button with its text and count, followed by an optional
 * "more" line and a hint.
 */
@SuppressWarnings("unchecked")
public final class Jte_values_popoverGenerated {
	public static final String JTE_NAME = "tracks/editor/_values_popover.jte";
    public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,4,4,4,4,4,4,4,4,4,4,4,5,5,5,6,6,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,8,8,9,9,10,10,10,11,11,12,12,12,14,0,0,2,0,0,0};
    public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView.FieldView f) {
        jteOutput.writeContent("\n<ul class=\"te-values\" id=\"te-values-");
        // The slug is escaped as attribute text after the fixed te-values- prefix; a slug of genre
        // gives the id te-values-genre.
        jteOutput.setContext("ul", "id");
        jteOutput.writeUserContent(f.slug());
        jteOutput.setContext("ul", null);
        jteOutput.writeContent("\" role=\"list\"");
        var popoverLabel = f.popoverLabel();
        if (TemplateUtils.isAttributeRendered(popoverLabel)) {
            jteOutput.writeContent(" aria-label=\"");
            jteOutput.setContext("ul", "aria-label");
            jteOutput.writeUserContent(popoverLabel);
            jteOutput.setContext("ul", null);
            jteOutput.writeContent("\"");
        }
        jteOutput.writeContent(" hidden>\n    <li class=\"te-values__head\" aria-hidden=\"true\">");
        jteOutput.setContext("li", null);
        jteOutput.writeUserContent(f.valuesHeader());
        jteOutput.writeContent("</li>\n    ");

    
for (TrackEditorView.ValueItem v : f.items()) { 
        jteOutput.writeContent("\n    <li><button type=\"button\" class=\"te-values__item");
        jteOutput.setContext("button", "class");
        // The modifier starts with a space so it joins the base class in the same attribute: an
        // empty item yields te-values__item te-values__item--empty, any other just
        // te-values__item.
        jteOutput.writeUserContent(v.empty() ? " te-values__item--empty" : "");
        jteOutput.setContext("button", null);
        jteOutput.writeContent("\" data-action=\"pick-value\"");
        var value = v.value();
        // When the check rejects the value, data-value is left off and the button still renders
        // without it.
        if (TemplateUtils.isAttributeRendered(value)) {
            jteOutput.writeContent(" data-value=\"");
            jteOutput.setContext("button", "data-value");
            jteOutput.writeUserContent(value);
            jteOutput.setContext("button", null);
            jteOutput.writeContent("\"");
        }
        jteOutput.writeContent("><span class=\"te-values__text\">");
        jteOutput.setContext("span", null);
        jteOutput.writeUserContent(v.text());
        jteOutput.writeContent("</span><span class=\"te-values__count\">");
        jteOutput.setContext("span", null);
        jteOutput.writeUserContent(v.countText());
        jteOutput.writeContent("</span></button></li>\n    ");
 } 
        jteOutput.writeContent("\n    ");

    
// The more line appears only when moreText is non-null; an empty string still writes an empty
// entry.
if (f.moreText() != null) { 
        jteOutput.writeContent("\n    <li class=\"te-values__more\">");
        jteOutput.setContext("li", null);
        jteOutput.writeUserContent(f.moreText());
        jteOutput.writeContent("</li>\n    ");
 } 
        jteOutput.writeContent("\n    <li class=\"te-values__hint\" aria-hidden=\"true\">");
        jteOutput.setContext("li", null);
        jteOutput.writeUserContent(f.valuesHint());
        jteOutput.writeContent("</li>\n</ul>\n");
    }
    public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
        // A missing f key passes null, which fails at f.slug().
        render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.TrackEditorView.FieldView)params.get("f"));
    }
}
