/*
 * Builds HTML snippets for an LLM provider's settings form: a model text input that asks the host
 * for a model list through htmx when it loads, and a password input for an API key with an
 * optional clear button. Every interpolated value passes through text(), which escapes &, <, > and
 * double quotes.
 */
package fr.zalritia.diggo.lib.externalsource;

/** Shared HTML fragment builders for LLM settings panels. */
public final class ProviderSettingsHtml {
    private ProviderSettingsHtml() {}

    public static String modelField(String providerId, String label, String fieldName,
                                    String value, String placeholder) {
        // On load, the htmx attributes make the wrapper fetch /settings/chat/<id>/models and
        // replace its own inner HTML with the response. The plain input built here is the markup
        // that response replaces.
        String safeId = text(providerId);
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"llm-model-field\" data-llm-model-field")
                .append(" hx-get=\"/settings/chat/").append(safeId).append("/models\"")
                .append(" hx-trigger=\"load\" hx-target=\"this\" hx-swap=\"innerHTML\"")
                .append(" hx-select=\"unset\" hx-boost=\"false\">\n")
                .append("<label>\n    ").append(text(label)).append("\n")
                .append("    <input type=\"text\" name=\"").append(text(fieldName))
                .append("\" value=\"").append(text(value)).append('"');
        if (placeholder != null && !placeholder.isBlank()) {
            html.append(" placeholder=\"").append(text(placeholder)).append('"');
        }
        html.append(">\n</label>\n</div>\n");
        return html.toString();
    }

    public static String apiKeyField(String label, String fieldName, boolean saved,
                                     String masked, String clearLabel) {
        // The input's value is always left empty, so a saved key is never written into the page;
        // only the masked form appears, as the placeholder.
        String name = text(fieldName);
        StringBuilder html = new StringBuilder();
        html.append("<label>\n    ").append(text(label)).append("\n")
                .append("    <span class=\"llm-key-row\">\n")
                .append("    <input type=\"password\" name=\"").append(name)
                .append("\" value=\"\" autocomplete=\"new-password\"");
        if (saved) {
            html.append(" placeholder=\"").append(text(masked)).append("\" data-saved=\"true\">");
            String clear = text(clearLabel);
            // The clear button adds a hidden <name>.reset=true field, blanks the key input and
            // submits the form, so a fieldName of apiKey posts apiKey.reset.
            html.append("\n    <button class=\"btn-pencil llm-key-clear\" type=\"button\"")
                    .append(" title=\"").append(clear).append("\"")
                    .append(" aria-label=\"").append(clear).append("\"")
                    .append(" onclick=\"var f=this.form,h=document.createElement('input');")
                    .append("h.type='hidden';h.name='").append(name).append(".reset';h.value='true';f.appendChild(h);")
                    .append("f.elements['").append(name).append("'].value='';f.requestSubmit();\">")
                    .append("<i class=\"fa-regular fa-trash-can\" aria-hidden=\"true\"></i></button>");
        } else {
            html.append(" data-saved=\"false\">");
        }
        html.append("\n    </span>\n</label>\n");
        return html.toString();
    }

    public static String text(String raw) {
        // Null and empty input give an empty string.
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // & is replaced first, so the entities added afterwards are not escaped a second time.
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
