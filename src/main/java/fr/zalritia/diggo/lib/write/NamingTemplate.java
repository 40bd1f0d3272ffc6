package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.PlaceholderResolver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NamingTemplate {

    public static final String DEFAULT = "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}";

    // Disallow slashes inside placeholder defaults; they'd be mistaken for
    // path segmentation by render's path split.
    private static final Pattern SEPARATOR_IN_DEFAULT =
            Pattern.compile("\\{\\w+:[^{}]*[/\\\\][^{}]*}");

    private final String template;

    private NamingTemplate(String template) {
        this.template = template;
    }

    public static NamingTemplate of(String template) {
        if (template == null || template.isBlank()) {
            throw new IllegalArgumentException("Template must not be blank");
        }
        if (SEPARATOR_IN_DEFAULT.matcher(template).find()) {
            throw new IllegalArgumentException(
                    "Placeholder default must not contain '/' or '\\': " + template);
        }
        return new NamingTemplate(template);
    }

    public static NamingTemplate defaultTemplate() {
        return new NamingTemplate(DEFAULT);
    }

    /**
     * Renders the template against {@code track}. Each segment of the
     * template (between {@code /}) is rendered independently. A placeholder
     * that fails to resolve skips the whole track. A segment that is blank
     * after substitution disappears from the rendered path (along with the
     * dir separator), EXCEPT the last segment (the filename) — a blank
     * filename triggers a structured skip.
     */
    public RenderResult render(Track track) {
        // A leading or doubled slash yields empty segments, which render blank and are then
        // dropped.
        String[] segments = template.split("/");
        List<String> rendered = new ArrayList<>(segments.length);
        for (int i = 0; i < segments.length; i++) {
            RenderedSegment segment = renderSegment(segments[i], track);
            if (segment.skipReason() != null) {
                return RenderResult.skipped(segment.skipReason());
            }
            if (segment.text() == null) {
                if (i == segments.length - 1) {
                    // Filename segment blank → can't write the file.
                    return RenderResult.skipped(skipReasonFor(firstPlaceholderName()));
                }
                // Mid-path segment blank → drop it.
                continue;
            }
            rendered.add(segment.text());
        }
        // Only reached when every segment was blank, for example a template made only of slashes.
        if (rendered.isEmpty()) {
            return RenderResult.skipped(skipReasonFor(firstPlaceholderName()));
        }
        // Path.of needs a first element and then varargs, so the list is split in two.
        Path rel = Path.of(rendered.get(0),
                rendered.subList(1, rendered.size()).toArray(String[]::new));
        return RenderResult.ok(rel);
    }

    public List<String> placeholders() {
        return PlaceholderResolver.parseTokens(template).stream()
            .map(PlaceholderResolver.Token::name)
            .distinct()
            .toList();
    }

    /** Placeholders without a default — these MUST resolve for a rename to be written. */
    public List<String> requiredPlaceholders() {
        return PlaceholderResolver.parseTokens(template).stream()
            .filter(t -> !t.hasDefault())
            .map(PlaceholderResolver.Token::name)
            .distinct()
            .toList();
    }

    /** Renders a single path segment; {@link RenderedSegment#empty()} when blank after substitution. */
    private RenderedSegment renderSegment(String segment, Track track) {
        StringBuilder raw = new StringBuilder();
        Matcher m = PlaceholderResolver.PATTERN.matcher(segment);
        int last = 0;
        while (m.find()) {
            raw.append(segment, last, m.start());
            PlaceholderResolver.Token token = new PlaceholderResolver.Token(m.group(1), m.group(2));
            String value = PlaceholderResolver.forPath(token, track);
            if (value == null) {
                return RenderedSegment.skipped(skipReasonFor(token.name()));
            }
            raw.append(value);
            last = m.end();
        }
        raw.append(segment, last, segment.length());
        // A segment made only of whitespace counts as blank and is dropped, rather than sanitized
        // to "_".
        if (raw.toString().isBlank()) {
            return RenderedSegment.empty();
        }
        // Each segment is sanitized alone, so no substituted value can bring in a separator.
        return RenderedSegment.of(PathSanitizer.sanitize(raw.toString()));
    }

    private String firstPlaceholderName() {
        List<String> names = placeholders();
        // An empty name maps to MISSING_GENRE through the default branch.
        return names.isEmpty() ? "" : names.get(0);
    }

    private static SkipReason skipReasonFor(String key) {
        return switch (key) {
            case "genre" -> SkipReason.MISSING_GENRE;
            case "artist" -> SkipReason.MISSING_ARTIST;
            case "bpm" -> SkipReason.MISSING_BPM;
            case "key" -> SkipReason.MISSING_KEY;
            // A placeholder that is not listed is reported as a missing genre.
            default -> SkipReason.MISSING_GENRE;
        };
    }

    @Override
    public String toString() {
        return template;
    }

    public record RenderResult(Path path, SkipReason skipReason) {
        public boolean isSkipped() { return skipReason != null; }

        public boolean isOk() { return skipReason == null; }

        static RenderResult ok(Path path) { return new RenderResult(path, null); }

        static RenderResult skipped(SkipReason reason) { return new RenderResult(null, reason); }
    }

    /**
     * Result of rendering one template segment in isolation, encoded as two
     * nullable fields.
     *
     * <ul>
     *   <li>{@link #of}: non-empty, ready-to-use text.</li>
     *   <li>{@link #empty}: segment was blank after substitution; it is
     *       dropped from the path unless it's the filename.</li>
     *   <li>{@link #skipped(SkipReason)}: a placeholder failed to
     *       resolve and the whole track must be skipped.</li>
     * </ul>
     */
    private record RenderedSegment(String text, SkipReason skipReason) {
        /** Non-empty rendered text. */
        static RenderedSegment of(String text) { return new RenderedSegment(text, null); }
        /** Blank after substitution — drop the segment unless it is the filename. */
        static RenderedSegment empty() { return new RenderedSegment(null, null); }
        /** Placeholder failed to resolve — skip the whole track. */
        static RenderedSegment skipped(SkipReason reason) { return new RenderedSegment(null, reason); }
    }
}
