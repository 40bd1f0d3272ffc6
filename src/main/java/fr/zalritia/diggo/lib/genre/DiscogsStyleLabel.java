package fr.zalritia.diggo.lib.genre;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifies known Discogs style labels.
 *
 * <p>The bundled lookup resource {@code /genre/discogs-styles.txt} holds the list of styles,
 * one per line; blank lines and lines starting with {@code #} are ignored. Labels are compared
 * {@linkplain GenreMappingFold folded}. {@link GenreMappingResolver#displayLabel} consults this
 * to decide whether a resolved label is resolved once more.
 */
public final class DiscogsStyleLabel {

    private static final String RESOURCE = "/genre/discogs-styles.txt";

    /** Every known style, {@linkplain GenreMappingFold folded}. */
    private static final Set<String> STYLES = loadStyles();

    private DiscogsStyleLabel() {}

    /**
     * True when the whole label is a known Discogs style.
     *
     * @param source the label to check, possibly {@code null}
     * @return {@code true} for a known Discogs style
     */
    public static boolean isStyleLabel(String source) {
        // The whole label is folded and compared, with no partial or prefix match.
        return source != null
                && STYLES.contains(GenreMappingFold.fold(source));
    }

    private static Set<String> loadStyles() {
        try (InputStream in = DiscogsStyleLabel.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // A missing resource fails fast instead of leaving an empty style set.
                throw new IllegalStateException("Missing resource " + RESOURCE);
            }
            Set<String> styles = new HashSet<>();
            var text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Lines are stripped before the comment check, so an indented "#" line is also
            // skipped.
            text.lines()
                    .map(String::strip)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .map(GenreMappingFold::fold)
                    .forEach(styles::add);
            // Returns an immutable copy, so the shared set can't be changed after loading.
            return Set.copyOf(styles);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + RESOURCE, e);
        }
    }
}
