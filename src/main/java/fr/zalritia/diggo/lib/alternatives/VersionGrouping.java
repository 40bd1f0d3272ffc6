package fr.zalritia.diggo.lib.alternatives;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Groups edition entries from several sources into versions for display. Confidence and score stay
 * unchanged on each member.
 *
 * <p>An entry joins the first group whose first entry (the anchor) has the same identity core and
 * label, a duration within {@value #DURATION_TOLERANCE_SECONDS} seconds of it, and which holds no
 * entry from the same source yet; otherwise it opens a new group. Without a duration on both sides
 * there is no evidence of the same version, so such entries stay apart.
 *
 * <p>Groups are ordered by first occurrence and keep their entries in input order. A group's
 * duration is the lower median of its entries' durations.
 */
public final class VersionGrouping {

    /** Absolute duration tolerance, in seconds, for one version. */
    public static final int DURATION_TOLERANCE_SECONDS = 3;

    /** One listing, reduced to the values that already exist on it. */
    public record Entry<T>(
            String sourceId,
            String identityCore,
            VersionLabel label,
            Integer durationSec,
            T payload) {
    }

    /** One version: its identity core, label, median duration and entries. */
    public record Group<T>(
            String identityCore,
            VersionLabel label,
            Integer durationSec,
            List<Entry<T>> entries) {
    }

    private VersionGrouping() {
    }

    /** Groups entries in order, as described on the class. */
    public static <T> List<Group<T>> group(final List<Entry<T>> entries) {
        final List<Builder<T>> builders = new ArrayList<>();
        for (Entry<T> entry : entries) {
            Builder<T> home = null;
            for (Builder<T> builder : builders) {
                if (builder.accepts(entry)) {
                    home = builder;
                    break;
                }
            }
            if (home == null) {
                home = new Builder<>(entry);
                builders.add(home);
            } else {
                home.add(entry);
            }
        }
        final List<Group<T>> groups = new ArrayList<>(builders.size());
        for (Builder<T> builder : builders) {
            groups.add(builder.build());
        }
        return List.copyOf(groups);
    }

    /** Collects the entries of one group; its first entry is the anchor. */
    private static final class Builder<T> {

        private final String identityCore;

        private final VersionLabel label;

        private final Integer anchorDurationSec;

        private final List<Entry<T>> entries = new ArrayList<>();

        Builder(final Entry<T> first) {
            this.identityCore = first.identityCore();
            this.label = first.label();
            this.anchorDurationSec = first.durationSec();
            this.entries.add(first);
        }

        /**
         * Same identity core and label, duration close to the anchor's, and no prior entry from the
         * same source.
         */
        boolean accepts(final Entry<T> entry) {
            // With a null duration on either side the entry is refused, so entries without a
            // duration always end up in a group of their own.
            if (anchorDurationSec == null || entry.durationSec() == null) {
                return false;
            }
            // The core is compared with equals, so an anchor with a null core throws here.
            if (!identityCore.equals(entry.identityCore()) || !Objects.equals(label, entry.label())) {
                return false;
            }
            // Compared against the anchor, not the median, so drift does not build up. 180 accepts
            // 177..183.
            if (Math.abs(anchorDurationSec - entry.durationSec()) > DURATION_TOLERANCE_SECONDS) {
                return false;
            }
            // One entry per source per group; a second listing from the same source opens or joins
            // another group.
            return entries.stream().noneMatch(e -> e.sourceId().equals(entry.sourceId()));
        }

        void add(final Entry<T> entry) {
            entries.add(entry);
        }

        Group<T> build() {
            final List<Integer> durations = new ArrayList<>();
            for (Entry<T> entry : entries) {
                if (entry.durationSec() != null) {
                    durations.add(entry.durationSec());
                }
            }
            Integer median = null;
            if (!durations.isEmpty()) {
                java.util.Collections.sort(durations);
                // Lower median: the durations [180, 182, 183, 190] give index 1, i.e. 182.
                median = durations.get((durations.size() - 1) / 2);
            }
            return new Group<>(identityCore, label, median, List.copyOf(entries));
        }
    }
}
