package fr.zalritia.diggo.lib.settings;

import java.util.Locale;

/**
 * Settings for <em>Discuter avec Diggo</em>.
 *
 * <p>Which LLM backend answers is chosen with {@code chat.provider}: a single
 * LLM-provider plugin id, normalized to lower case.</p>
 * <p>The {@code chat.model} / {@code chat.ollamaBaseUrl} / {@code chat.ollamaModel}
 * keys are deprecated but remain readable so older settings files still load.</p>
 */
public class ChatSettings {

    /** The active chat backend: a single LLM-provider plugin id. */
    private String provider;

    /** Legacy chat model key. */
    @Deprecated
    private String model;

    /** Legacy base URL of the Ollama server. */
    @Deprecated
    private String ollamaBaseUrl;

    /** Legacy Ollama model tag. */
    @Deprecated
    private String ollamaModel;

    /**
     * The chat assistant's system prompt. {@code null} keeps the built-in default.
     */
    private String systemPrompt;

    public String getProvider() {
        // Normalized again on read, so a value set without the setter is still returned in
        // canonical form.
        return normalizeProviderId(provider);
    }

    public void setProvider(String provider) {
        this.provider = normalizeProviderId(provider);
    }

    @Deprecated
    public String getModel() {
        return model;
    }

    @Deprecated
    public void setModel(String model) {
        this.model = model;
    }

    @Deprecated
    public String getOllamaBaseUrl() {
        return ollamaBaseUrl;
    }

    @Deprecated
    public void setOllamaBaseUrl(String ollamaBaseUrl) {
        this.ollamaBaseUrl = ollamaBaseUrl;
    }

    @Deprecated
    public String getOllamaModel() {
        return ollamaModel;
    }

    @Deprecated
    public void setOllamaModel(String ollamaModel) {
        this.ollamaModel = ollamaModel;
    }

    public static String normalizeProviderId(String raw) {
        // Blank becomes null rather than an empty id, so callers only ever test for null.
        return raw == null || raw.isBlank() ? null : raw.strip().toLowerCase(Locale.ROOT);
    }

    /** The system prompt as configured (possibly {@code null}). */
    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    /**
     * The effective system prompt given the built-in {@code factoryDefault}: the configured override when it
     * is set and is not equivalent to the factory default, otherwise the factory default itself.
     *
     * <p>The comparison is HTML-entity-aware: a stored value can carry {@code &#39;} / {@code &amp;}
     * entities that decode exactly to the factory default even though they are not byte-for-byte equal.</p>
     */
    public String effectiveSystemPrompt(String factoryDefault) {
        // A blank override counts as unset, so the factory default applies.
        return systemPrompt == null || systemPrompt.isBlank() || isFactoryEquivalent(systemPrompt, factoryDefault)
                ? factoryDefault : systemPrompt;
    }

    /**
     * The normalization applied to a submitted system prompt: blank or factory default becomes
     * {@code null} (keep following the default), anything else a real override.
     */
    public static String normalizeSystemPromptOverride(String submitted, String factoryDefault) {
        // Storing null instead of a copy of the default means a later change to the built-in
        // prompt is still picked up.
        return submitted == null || submitted.isBlank() || isFactoryEquivalent(submitted, factoryDefault)
                ? null : submitted;
    }

    /**
     * Whether a stored value is the factory default, as is or once HTML entities are decoded — see
     * {@link #effectiveSystemPrompt(String)}.
     */
    static boolean isFactoryEquivalent(String value, String factoryDefault) {
        if (value == null || factoryDefault == null) {
            return false;
        }
        // The plain comparison runs first, so the decode step only runs when the texts differ.
        return value.strip().equals(factoryDefault.strip())
                || decodeHtmlEntities(value).strip().equals(factoryDefault.strip());
    }

    /**
     * Decodes {@code &amp;}, {@code &quot;}, {@code &lt;}, {@code &gt;}, {@code &#34;} and {@code &#39;}
     * back to their characters, repeating (at most four passes) while the text changes so double-escaped
     * values ({@code &amp;amp;}) resolve. {@code null} becomes the empty string.
     */
    static String decodeHtmlEntities(String raw) {
        // Text with no ampersand cannot hold an entity and is returned unchanged.
        if (raw == null || raw.indexOf('&') < 0) {
            return raw == null ? "" : raw;
        }
        String current = raw;
        // The pass limit bounds the work: "&amp;amp;amp;amp;amp;" is only partly decoded after
        // four passes.
        for (int pass = 0; pass < 4; pass++) {
            String next = decodeHtmlEntitiesOnce(current);
            if (next.equals(current)) {
                break;
            }
            current = next;
        }
        return current;
    }

    private static String decodeHtmlEntitiesOnce(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '&') {
                int semi = raw.indexOf(';', i);
                // An entity must end within ten characters of its ampersand; otherwise the
                // ampersand is copied as a literal.
                if (semi > i && semi - i < 10) {
                    String entity = raw.substring(i, semi + 1);
                    String replacement = switch (entity) {
                        case "&amp;" -> "&";
                        case "&lt;" -> "<";
                        case "&gt;" -> ">";
                        case "&quot;", "&#34;" -> "\"";
                        case "&#39;" -> "'";
                        default -> null;
                    };
                    if (replacement != null) {
                        out.append(replacement);
                        // Skips the whole entity; the loop increment then moves past the
                        // semicolon.
                        i = semi;
                        continue;
                    }
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
