package fr.zalritia.diggo.lib.web;

/**
 * HTML escaping for text that the server composes itself (toast messages, notices) before it
 * reaches the page.
 */
public final class WebHtmlEscape {

    private WebHtmlEscape() {
    }

    /**
     * Escapes {@code &}, {@code <}, {@code >}, {@code "} and {@code '} so the text is safe both
     * as element content and inside a quoted attribute. A null text gives an empty string.
     */
    public static String text(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Leaves room for a few entities. The builder grows if the text needs more.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // The numeric reference is understood in every HTML version, unlike &apos;.
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
