package fr.zalritia.diggo.lib.enrich.local;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a file path against user-defined filename patterns with named tokens,
 * e.g. {@code "{artist} - {title}.{ext}"}.
 *
 * <p>Supported tokens: {@code artist}, {@code title}, {@code bpm}, {@code key},
 * {@code year}, {@code genre}, {@code album}, {@code ext}.</p>
 *
 * <p>Patterns are treated as a suffix of the full file path using the
 * platform file separator; intermediate path segments are therefore ignored.</p>
 */
public final class FilenamePatternMatcher {

    private static final Set<String> KNOWN_TOKENS = Set.of(
            "artist", "title", "bpm", "key", "year", "genre", "album", "ext");

    /**
     * Matches only word-character names in braces; other brace text stays literal in the pattern.
     */
    private static final Pattern TOKEN_SPLITTER = Pattern.compile("\\{(\\w+)}");

    /**
     * Compiled patterns are cached forever by pattern string, with no eviction.
     */
    private static final Map<String, CompiledPattern> CACHE = new ConcurrentHashMap<>();

    private FilenamePatternMatcher() {}

    /**
     * Returns an error message if the pattern is invalid, or empty if it is valid.
     *
     * <p>A valid pattern must contain at least {@code {title}} and {@code {ext}},
     * and must only use tokens from {@link #KNOWN_TOKENS}.</p>
     */
    public static Optional<String> validate(String pattern) {
        if (pattern == null) {
            return Optional.of("Pattern must not be null");
        }
        Matcher m = TOKEN_SPLITTER.matcher(pattern);
        // Every token is checked before the required ones, so an unknown token is reported first.
        while (m.find()) {
            if (!KNOWN_TOKENS.contains(m.group(1))) {
                return Optional.of("Unknown token: {" + m.group(1) + "}");
            }
        }
        if (!pattern.contains("{title}")) {
            return Optional.of("Pattern must contain {title}");
        }
        if (!pattern.contains("{ext}")) {
            return Optional.of("Pattern must contain {ext}");
        }
        return Optional.empty();
    }

    /**
     * Attempts to match the {@code filePath} against {@code pattern}.
     *
     * @return a map of token-name → captured value when the path matches, empty otherwise
     */
    public static Optional<Map<String, String>> match(String pattern, Path filePath) {
        if (filePath == null) {
            return Optional.empty();
        }

        // Take the last N path segments where N = number of "/"-separated segments in the pattern
        int segmentCount = pattern.split("/").length;
        String[] parts = filePath.toString().split(java.util.regex.Pattern.quote(File.separator));
        // A path shorter than the pattern cannot match; "a/{title}.{ext}" needs at least two path
        // segments.
        if (parts.length < segmentCount) {
            return Optional.empty();
        }
        String tail = String.join("/", Arrays.copyOfRange(parts, parts.length - segmentCount, parts.length));

        CompiledPattern compiled = compile(pattern);
        Matcher m = compiled.regex().matcher(tail);
        if (!m.matches()) {
            return Optional.empty();
        }

        Map<String, String> result = new LinkedHashMap<>();
        for (String group : compiled.namedGroups()) {
            try {
                String value = m.group(group);
                // Blank captures are dropped, and a match that captures nothing blank-free returns
                // empty rather than an empty map.
                if (value != null && !value.isBlank()) {
                    result.put(group, value.trim());
                }
            } catch (IllegalArgumentException ignored) {
                // no such group in the pattern — skip
            }
        }
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    // -------------------------------------------------------------------------
    // Compilation
    // -------------------------------------------------------------------------

    private record CompiledPattern(Pattern regex, List<String> namedGroups) {}

    private static CompiledPattern compile(String pattern) {
        return CACHE.computeIfAbsent(pattern, FilenamePatternMatcher::doCompile);
    }

    private static CompiledPattern doCompile(String pattern) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> namedGroups = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        Matcher m = TOKEN_SPLITTER.matcher(pattern);
        int last = 0;
        while (m.find()) {
            // Literal text is quoted so dots, brackets and similar characters in the pattern match
            // themselves.
            sb.append(Pattern.quote(pattern.substring(last, m.start())));
            last = m.end();
            String token = m.group(1);
            if (seen.add(token)) {
                namedGroups.add(token);
                sb.append(namedGroup(token));
            } else {
                // Repeated token → backreference to avoid capturing the value twice
                sb.append("\\k<").append(token).append(">");
            }
        }
        sb.append(Pattern.quote(pattern.substring(last)));

        return new CompiledPattern(Pattern.compile(sb.toString()), List.copyOf(namedGroups));
    }

    private static String namedGroup(String token) {
        return "(?<" + token + ">" + tokenPattern(token) + ")";
    }

    private static String tokenPattern(String token) {
        return switch (token) {
            // bpm allows a decimal part, e.g. "128.5"; LocalSource later truncates it.
            case "bpm"  -> "\\d+(?:\\.\\d+)?";
            case "year" -> "\\d{4}";
            // Accepts Camelot keys like "8A" or "12B" and note names like "F#m" or "Bb".
            case "key"  -> "(?:[0-9]{1,2}[AB]|[A-G][b#]?m?)";
            case "ext"  -> "[^.]+";
            // Lazy so a free-text token stops at the next literal; with the anchored matches() the
            // whole tail must still be consumed.
            default     -> ".+?";
        };
    }
}
