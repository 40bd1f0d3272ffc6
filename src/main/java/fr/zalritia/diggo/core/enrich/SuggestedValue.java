package fr.zalritia.diggo.core.enrich;

import fr.zalritia.diggo.lib.proposal.ProposalSource;

import java.util.List;
import java.util.Locale;

/**
 * One suggested <em>value</em> for a column in the Enrich mapping toolbar — a button that, when applied,
 * writes {@link #value} into the column's cell.
 * <p>
 * Genres additionally carry the mapping provenance: {@link #value} is the resolved spelling,
 * {@link #raw} the first proposing source's label, {@link #converted} whether a mapping changed it, and
 * {@link #unmapped} whether nothing resolved it and the library doesn't know it.
 *
 * @param value         the display value (library spelling when the library already has it)
 * @param raw           the exact label a source proposed
 * @param converted     true when a mapping turned {@code raw} into a different {@code value}
 * @param unmapped      true when no mapping resolved {@code raw} and the library doesn't know it
 * @param inLibrary     true when the library already uses this value in its column
 * @param sources       the distinct sources proposing {@link #value}
 * @param previewUrl    the first proposing source's preview link, or null when none offers one
 * @param previewSource the name of the source whose link {@link #previewUrl} is
 * @param spotify       the Spotify track behind the value, or null when no proposer came from Spotify
 * @param raws          the distinct raw labels behind this value, each with the sources that proposed it
 */
public record SuggestedValue(String value, String raw, boolean converted, boolean unmapped, boolean inLibrary,
                             List<Source> sources, String previewUrl, String previewSource,
                             SpotifyTrack spotify, List<RawLabel> raws) {

    /** Constructor without per-raw provenance: the single (raw, converted, unmapped) triple becomes
     * a one-element {@link #raws}. */
    public SuggestedValue(String value, String raw, boolean converted, boolean unmapped, boolean inLibrary,
                          List<Source> sources, String previewUrl, String previewSource, SpotifyTrack spotify) {
        // The null raws are replaced by the compact constructor with one label built from raw and
        // sources.
        this(value, raw, converted, unmapped, inLibrary, sources, previewUrl, previewSource, spotify, null);
    }

    public SuggestedValue {
        sources = sources == null ? List.of() : List.copyOf(sources);
        // With raws absent, one label is made from the source ids; a blank raw gives an empty
        // list, so callers never get null.
        raws = raws == null || raws.isEmpty()
                // Per-raw provenance missing: treat the entry as its own single label, unless raw is blank.
                ? (raw == null || raw.isBlank() ? List.of()
                : List.<RawLabel>of(new RawLabel(raw,
                sources.stream().map(Source::id).distinct().toList(), converted, unmapped)))
                : List.copyOf(raws);
    }

    /**
     * One distinct raw label behind a value.
     *
     * @param raw       the raw label as a source proposed it (original casing)
     * @param sourceIds the distinct ids of the sources proposing this label
     * @param converted true when a mapping turned {@code raw} into a different value
     * @param unmapped  true when nothing resolved {@code raw} and the library doesn't know it
     */
    public record RawLabel(String raw, List<String> sourceIds, boolean converted, boolean unmapped) {
        public RawLabel {
            // A null raw becomes "" so readers of RawLabel never get null.
            raw = raw == null ? "" : raw;
            sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
        }
    }

    /** The distinct source ids behind {@link #sources}, in order. */
    public List<String> sourceIds() {
        // Sources are distinct by the name they were collected under, so two names can share an
        // id; distinct() removes those duplicates.
        return sources.stream().map(Source::id).distinct().toList();
    }

    /**
     * A proposing source backing an entry.
     *
     * @param name      display name
     * @param iconClass icon class, or null when none is configured
     * @param id        stable identifier; trimmed and lower-cased, or derived from the name when blank
     */
    public record Source(String name, String iconClass, String id) {
        public Source {
            // Ids are normalized here, so " Deezer " and "deezer" compare equal wherever ids are
            // matched.
            id = id != null && !id.isBlank()
                    ? id.trim().toLowerCase(Locale.ROOT)
                    : ProposalSource.deriveId(name);
        }

        /** Convenience for callers without a configured id (derived from the name). */
        public Source(String name, String iconClass) {
            this(name, iconClass, null);
        }
    }

    /** The Spotify track behind a proposal: its {@code spotify:track:} URI plus title, artist, artwork and page. */
    public record SpotifyTrack(String uri, String title, String artist, String artworkUrl, String pageUrl) {
    }

    /** True when a Spotify track with a non-blank URI backs the value. */
    public boolean hasSpotify() {
        return spotify != null && spotify.uri() != null && !spotify.uri().isBlank();
    }

    /** True when a preview link for the value exists. */
    public boolean hasPreview() {
        return previewUrl != null && !previewUrl.isBlank();
    }
}
