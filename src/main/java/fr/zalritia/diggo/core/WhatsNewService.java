package fr.zalritia.diggo.core;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure decider of the <em>What's new</em> modal: it turns the bundled release notes into
 * the one decision the layout needs — <em>can we offer this minor?</em>. Framework-free
 * (easy to test).
 *
 * <p>The modal is only offered once the first-run wizard is completed.
 */
public final class WhatsNewService {

    /**
     * Only the first two numeric parts are captured; anything after a second dot is ignored, so
     * "1.2.2-rc1" gives "1.2", while "dev" or "1.2-rc1" do not match.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\..*)?$");

    /** Yields the bundled release minors, newest first. */
    private final Supplier<List<String>> releases;
    /** Remembers the last acknowledged minor. */
    private final WhatsNewStore store;

    public WhatsNewService(Supplier<List<String>> releases, WhatsNewStore store) {
        this.releases = releases;
        this.store = store;
    }

    public static WhatsNewService create(HelpDocsService help, WhatsNewStore store) {
        return new WhatsNewService(help::releaseMinors, store);
    }

    /**
     * The {@code major.minor} of a running version ({@code "1.2.2"} to {@code "1.2"}); empty
     * when not a release ({@code null}, {@code "dev"}, an unparsable tag).
     */
    public static Optional<String> minorOf(String version) {
        if (version == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is trimmed before matching.
        Matcher m = VERSION.matcher(version.trim());
        return m.matches() ? Optional.of(m.group(1) + "." + m.group(2)) : Optional.empty();
    }

    /** The newest minor carrying bundled notes. */
    public Optional<String> latestMinor() {
        // Relies on the supplier listing minors newest first.
        return releases.get().stream().findFirst();
    }

    /** Whether bundled release notes exist for that minor (a modal is only offered if so). */
    public boolean hasNotesFor(String minor) {
        return releases.get().contains(minor);
    }

    /**
     * The minor to offer the modal for, or empty to render nothing.
     *
     * @param currentVersion  the running app version
     * @param wizardCompleted true only once the first-run wizard is done
     */
    public Optional<String> pendingMinor(String currentVersion, boolean wizardCompleted) {
        Optional<String> minor = minorOf(currentVersion).filter(this::hasNotesFor);
        if (minor.isEmpty()) {
            return Optional.empty();                 // nothing to show (dev/unbundled/unknown)
        }
        Optional<String> seen = store.lastSeen();
        if (seen.isPresent()) {
            // Any previously acknowledged minor other than the running one re-offers the modal,
            // whether it is older or newer.
            return seen.equals(minor) ? Optional.empty() : minor;
        }
        // Nothing seen yet: while the wizard isn't completed, record the running minor as
        // seen without offering the modal.
        if (!wizardCompleted) {
            // During first run the current minor is marked as seen, so a fresh install never shows
            // notes for the version it started on.
            store.markSeen(minor.get());
            return Optional.empty();
        }
        return minor;                                // nothing seen, wizard done: offer the modal
    }

    /** Records {@code minor} as acknowledged. */
    public void markSeen(String minor) {
        store.markSeen(minor);
    }

    /** Forgets the acknowledged minor: the next load re-offers the running minor's modal. */
    public void reset() {
        store.reset();
    }
}
