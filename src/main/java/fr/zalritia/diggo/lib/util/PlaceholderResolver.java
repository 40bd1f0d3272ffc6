package fr.zalritia.diggo.lib.util;

import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves {@code {field}} and {@code {field:default}} placeholders against a {@link Track}.
 * Supported fields: {@code {genre}}, {@code {artist}}, {@code {title}}, {@code {bpm}},
 * {@code {key}}, {@code {rating}}, {@code {ext}} (file extension without dot),
 * {@code {id}} ({@link Track#id()} when present),
 * plus {@code {album}}, {@code {year}}, {@code {label}}.
 * Optional {@code :default} after the field name is used when the resolved value is null/blank
 * (e.g. {@code {genre:Missing genre}}).
 */
public final class PlaceholderResolver {

    /** Each match: {@code group(1)} field name, {@code group(2)} default (null if absent). */
    public static final Pattern PATTERN = Pattern.compile("\\{(\\w+)(?::([^{}]*))?}");

    /** One {@code {field}} / {@code {field:default}} occurrence in a template, in document order. */
    public record Token(String name, String defaultValue) {
        public boolean hasDefault() {
            return defaultValue != null;
        }
    }

    private PlaceholderResolver() {}

    /** Returns placeholder names used in {@code template}, in document order, with duplicates retained. */
    public static List<String> parse(String template) {
        return parseTokens(template).stream().map(Token::name).toList();
    }

    /** Returns every {@code {field}} / {@code {field:default}} occurrence, in document order. */
    public static List<Token> parseTokens(String template) {
        List<Token> result = new ArrayList<>();
        Matcher m = PATTERN.matcher(template);
        while (m.find()) {
            result.add(new Token(m.group(1), m.group(2)));
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }

    /**
     * Resolves one token for folder/file paths: when the value is null/blank and the token has a
     * default, returns the default; otherwise the resolved value (or the placeholder literal for
     * unknown fields).
     */
    public static String forPath(Token token, Track track) {
        String value = forPath(token.name(), track);
        // A default also replaces the placeholder literal only when that literal is blank, which
        // never happens, so unknown fields keep their literal even with a default.
        if (token.hasDefault() && (value == null || value.isBlank())) {
            return token.defaultValue();
        }
        return value;
    }

    /** Resolves a placeholder field for folder/file paths. Returns the placeholder literal for unknown fields. */
    public static String forPath(String name, Track track) {
        return switch (name) {
            case "genre" -> track.genre() != null ? track.genre().name() : null;
            case "artist" -> track.artist() != null ? track.artist().name() : null;
            case "title" -> track.title();
            // A non-positive bpm counts as missing; other values are rounded to the nearest whole
            // number, so 127.6 gives 128.
            case "bpm" -> track.bpm() > 0 ? String.valueOf((int) Math.round(track.bpm())) : null;
            case "key" -> track.key() != null ? track.key().name() : null;
            // Rating always resolves to a number, so a default is never used for it.
            case "rating" -> String.valueOf(track.ratingStars());
            case "ext" -> extensionOf(track.filePath());
            case "id" -> track.id();
            case "album" -> track.album() != null ? track.album().name() : null;
            case "year" -> track.year() > 0 ? String.valueOf(track.year()) : null;
            case "label" -> track.label() != null ? track.label().name() : null;
            default -> "{" + name + "}";
        };
    }

    /**
     * Resolves a placeholder field for tag-rename templates. Unlike {@link #forPath},
     * returns an empty string for missing values and unknown fields instead of the literal,
     * so the resulting tag has no stray {@code {field}} text. Also supports
     * {@code {filename}}, {@code {filesize}} and {@code {duration}}.
     */
    public static String forAttribute(String name, Track track) {
        return switch (name) {
            case "genre" -> track.genre() != null ? track.genre().name() : "";
            case "artist" -> track.artist() != null ? track.artist().name() : "";
            case "title" -> track.title() != null ? track.title() : "";
            case "bpm" -> track.bpm() > 0 ? String.valueOf((int) Math.round(track.bpm())) : "";
            case "key" -> track.key() != null ? track.key().name() : "";
            case "rating" -> String.valueOf(track.ratingStars());
            case "id" -> track.id() != null ? track.id() : "";
            // Album and label also check the name itself for null, so a null name never reaches
            // the tag text.
            case "album" -> track.album() != null && track.album().name() != null ? track.album().name() : "";
            case "year" -> track.year() > 0 ? String.valueOf(track.year()) : "";
            case "label" -> track.label() != null && track.label().name() != null ? track.label().name() : "";
            // Unlike ext, this assumes getFileName is non-null for a non-null path.
            case "filename" -> track.filePath() != null ? track.filePath().getFileName().toString() : "";
            case "filesize" -> resolveFilesize(track);
            case "duration" -> resolveDuration(track);
            default -> "";
        };
    }

    private static String extensionOf(Path path) {
        if (path == null) {
            return "";
        }
        // Only the text after the last dot is kept: song.final.mp3 gives mp3, and a name with no
        // dot gives an empty string.
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    private static String resolveFilesize(Track track) {
        if (track.filePath() == null) {
            return "";
        }
        try {
            return formatBytes(Files.size(track.filePath()));
        } catch (IOException e) {
            return "";
        }
    }

    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Units step by 1024: 1536 bytes gives 1.5 KB and 1048576 bytes gives 1.0 MB.
        if (bytes < 1_048_576) {
            // Locale.US keeps a dot as the decimal separator inside tag text.
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1_073_741_824) {
            return String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0);
        }
        return String.format(Locale.US, "%.1f GB", bytes / 1_073_741_824.0);
    }

    private static String resolveDuration(Track track) {
        if (track.length() == null) {
            return "";
        }
        // Minutes are not split into hours, so a length of 3725 seconds gives 62:05.
        long totalSeconds = track.length().toSeconds();
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
}
