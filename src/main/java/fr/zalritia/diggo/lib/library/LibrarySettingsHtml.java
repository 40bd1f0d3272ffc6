package fr.zalritia.diggo.lib.library;

/** HTML escaping for library settings panels, which build their markup as plain strings. */
public final class LibrarySettingsHtml {
    private LibrarySettingsHtml() {}

    /**
     * Escapes &, <, > and double quotes, so the result is safe in element text and in
     * double-quoted attributes. A null input gives an empty string.
     */
    public static String text(String raw) {
        // Single quotes are left as they are, so escaped values belong only in double-quoted
        // attributes.
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // "&" first, so the entities added afterwards are not escaped again.
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
