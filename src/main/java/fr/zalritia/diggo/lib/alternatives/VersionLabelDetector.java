package fr.zalritia.diggo.lib.alternatives;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic version-label detection from a title. {@code null} or blank input returns empty.
 * Rules run in order on a NFKD-folded, case-folded copy; the first match wins.
 */
public final class VersionLabelDetector {

    private record Rule(Pattern pattern, VersionLabel label) {
    }

    /** Ordered; most specific first. Patterns run against the folded title. */
    private static final List<Rule> RULES =
        List.of(
            new Rule(Pattern.compile("\\bradio edit\\b"), VersionLabel.RADIO_EDIT),
            new Rule(Pattern.compile("\\b(club mix|club version)\\b"), VersionLabel.CLUB_MIX),
            new Rule(Pattern.compile("\\b(extended|ext\\.? mix)\\b"), VersionLabel.EXTENDED),
            new Rule(Pattern.compile("\\binstrumental\\b"), VersionLabel.INSTRUMENTAL),
            new Rule(Pattern.compile("\\b(a cappella|acapella|acappella)\\b"), VersionLabel.ACAPELLA),
            new Rule(Pattern.compile("\\bbootleg\\b"), VersionLabel.BOOTLEG),
            new Rule(Pattern.compile("\\b(mashup|mash-up)\\b"), VersionLabel.MASHUP),
            new Rule(Pattern.compile("\\bvip\\b"), VersionLabel.VIP),
            new Rule(Pattern.compile("\\brework\\b"), VersionLabel.REWORK),
            new Rule(Pattern.compile("\\bdub\\b"), VersionLabel.DUB),
            new Rule(Pattern.compile("\\b(remix|rmx)\\b"), VersionLabel.REMIX),
            new Rule(Pattern.compile("\\bedit\\b"), VersionLabel.EDIT),
            new Rule(Pattern.compile("\\blive\\b"), VersionLabel.LIVE),
            new Rule(Pattern.compile("\\boriginal mix\\b"), VersionLabel.ORIGINAL_MIX));

    private VersionLabelDetector() {
    }

    /**
     * Returns the version label carried by {@code rawTitle}, or empty when there is none.
     *
     * @param rawTitle a track title (any case or accents)
     */
    public static Optional<VersionLabel> detect(final String rawTitle) {
        if (rawTitle == null || rawTitle.isBlank()) {
            return Optional.empty();
        }
        final String folded =
            Normalizer.normalize(rawTitle, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        for (Rule rule : RULES) {
            Matcher m = rule.pattern().matcher(folded);
            if (m.find()) {
                return Optional.of(rule.label());
            }
        }
        return Optional.empty();
    }
}
