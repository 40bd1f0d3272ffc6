package fr.zalritia.diggo.lib.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a Diggo query into raw tokens: whitespace separates tokens, except inside double quotes
 * and inside {@code [a TO b]} ranges, which stay whole (quotes and brackets included). A leading
 * {@code -} or {@code +} stays on its token.
 * <p>
 * This class is stateless and deterministic.
 */
public final class DiggoQueryTokenizer {

    private DiggoQueryTokenizer() {
        // Utility class
    }

    /**
     * Tokenize a query.
     *
     * @param query raw user query (may be null)
     * @return the raw tokens in input order; empty for null or blank input
     */
    public static List<String> tokenize(String query) {
        // The returned list is a new mutable ArrayList, also for blank input.
        List<String> tokens = new ArrayList<>();
        if (query == null || query.isBlank()) {
            return tokens;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        boolean inBracket = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // A quote toggles quoting wherever it appears, so an odd number of quotes leaves the
            // rest of the query in one token.
            if (c == '"') {
                // Quotes are kept on the token; stripQuotes removes them from values later.
                inQuote = !inQuote;
                current.append(c);
            } else if (c == '[' && !inQuote) {
                inBracket = true;
                current.append(c);
            } else if (c == ']' && !inQuote) {
                inBracket = false;
                current.append(c);
            } else if (Character.isWhitespace(c) && !inQuote && !inBracket) {
                // Runs of whitespace produce no empty tokens.
                if (!current.isEmpty()) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        // An unclosed quote or bracket keeps the rest of the input in the last token.
        if (!current.isEmpty()) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * Remove one pair of surrounding double quotes: {@code "drum and bass"} becomes
     * {@code drum and bass} and {@code ""} becomes the empty string. Anything else is returned
     * unchanged.
     */
    public static String stripQuotes(String value) {
        if (value == null) {
            return "";
        }
        // The length check leaves a lone '"' unchanged. Only the outer pair goes: "\"\"a\"\""
        // gives "\"a\"".
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
