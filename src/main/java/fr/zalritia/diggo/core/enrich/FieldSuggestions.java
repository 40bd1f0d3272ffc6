package fr.zalritia.diggo.core.enrich;

import fr.zalritia.diggo.lib.genre.GenreMappingFold;
import fr.zalritia.diggo.lib.proposal.ProposalSource;
import fr.zalritia.diggo.lib.proposal.TrackProposal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the per-field suggestions shown in the Enrich column-mapping toolbar.
 * <p>
 * For every searchable column (title/artist/genre/year/album/label) this turns the candidate
 * {@link TrackProposal}s into a ranked list of {@link SuggestedValue}s — each a deduplicated value,
 * the sources proposing it, and whether it is already known to the library.
 * <p>
 * Genres are resolved through the given genre mapper (per source), recording the <em>raw</em> labels
 * behind each value. A genre that nothing resolves and that the library doesn't know is flagged unmapped.
 * Artist/album/label values take the library's spelling when their fold matches a library entry.
 */
public final class FieldSuggestions {

    /** Columns offered as suggestions, in display order (matches {@link CoverPrefill#FIELDS}). */
    public static final List<String> FIELDS = List.of("title", "artist", "genre", "year", "album", "label");

    /** First four-digit year in a value — proposals may store "YYYY-MM-DD". */
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");

    /** Spotify track page prefix; only such pages yield a Spotify track. */
    private static final String SPOTIFY_TRACK_PAGE = "https://open.spotify.com/track/";

    private FieldSuggestions() {
    }

    /**
     * The ranked suggestions for one field, across all candidates.
     *
     * @param field     a {@link #FIELDS} column
     * @param proposals the candidate proposals
     * @param genreMap  the genre mapper, applied to (raw genre, source id); may be null
     * @param library   the library's values for this column (folded internally) — used for membership
     *                  and to restore the library's spelling
     * @return one entry per distinct (folded) value, most-endorsed first
     */
    public static List<SuggestedValue> of(String field,
                                          List<TrackProposal> proposals,
                                          BiFunction<String, String, Optional<String>> genreMap,
                                          Collection<String> library) {
        if (proposals == null || proposals.isEmpty() || field == null) {
            return List.of();
        }
        boolean genre = "genre".equals(field);
        // Only these columns are matched against the library's spelling.
        boolean libraryField = genre || "artist".equals(field) || "album".equals(field) || "label".equals(field);
        // fold → library spelling: genre membership, and artist/album/label correction.
        Map<String, String> librarySpelling = new HashMap<>();
        if (libraryField && library != null) {
            for (String name : library) {
                if (name != null && !name.isBlank()) {
                    // The first library spelling of a fold wins; later casings of the same name
                    // are ignored.
                    librarySpelling.putIfAbsent(fold(name), name);
                }
            }
        }

        Map<String, Group> groups = new LinkedHashMap<>();
        int rank = 0;
        for (TrackProposal p : proposals) {
            // The rank goes up before the null checks, so skipped proposals still take a rank and
            // ties follow positions in the input list.
            rank++;
            if (p == null || p.fields() == null) {
                continue;
            }
            String raw = clean(p.fields().get(field));
            if (raw == null) {
                continue;
            }
            ProposalSource src = p.source();
            // Proposals without a source share the empty id for mapping, and line 359 leaves that
            // id out of the raw provenance.
            String sourceId = src != null ? src.id() : ""; // scope of per-source genre mappings

            // Year normalizes to the 4-digit value; everything else is the label as the source proposed it.
            if ("year".equals(field)) {
                Matcher ym = YEAR.matcher(raw);
                if (ym.find()) {
                    // A year with no four-digit run is kept as given and grouped under its own
                    // text.
                    raw = ym.group(1);
                }
            }
            String value = raw;
            boolean converted = false;
            boolean unmapped = false;
            if (genre) {
                Optional<String> resolved = genreMap == null ? Optional.empty()
                        : genreMap.apply(raw, sourceId).filter(s -> !s.isBlank()).map(String::strip);
                if (resolved.isPresent()) {
                    value = resolved.get();
                    // A mapping that changes only casing is not counted as a conversion.
                    converted = !value.equalsIgnoreCase(raw);
                } else if (!librarySpelling.containsKey(fold(raw))) {
                    unmapped = true; // nothing resolved it and the library doesn't know it
                }
            }
            // Show the library's spelling when the value is already in the library under another casing.
            String key = fold(value);
            String known = librarySpelling.get(key);
            if (known != null) {
                value = known;
            }

            // The lambda below can capture only effectively final locals, so the changing values
            // are copied here.
            String display = value;
            String rawValue = raw;
            boolean conv = converted;
            boolean unm = unmapped;
            int firstRank = rank;
            Group g = groups.computeIfAbsent(key,
                    k -> new Group(display, rawValue, conv, unm, known != null, firstRank));
            // Per-raw provenance: raw labels sharing a fold share one entry (first casing wins),
            // collecting the ids of the sources proposing them.
            RawAcc acc = g.raws.computeIfAbsent(GenreMappingFold.fold(rawValue), k -> new RawAcc(rawValue, conv, unm));
            if (sourceId != null && !sourceId.isBlank()) {
                acc.sourceIds.add(sourceId);
            }
            // Distinct sources only — the same source proposing the value twice shouldn't double it.
            String name = src != null && src.name() != null ? src.name() : "?";
            // Sources are keyed by display name, so two sources with one name count once in the
            // ranking, and nameless ones merge under "?".
            g.sources.putIfAbsent(name, new SuggestedValue.Source(name, src != null ? src.iconClass() : null,
                    sourceId));
            // The first proposer offering a preview link wins.
            if (g.previewUrl == null && p.previewUrl() != null && !p.previewUrl().isBlank()) {
                g.previewUrl = p.previewUrl();
                g.previewSource = name;
            }
            // The first Spotify track among the value's proposers, if any.
            if (g.spotify == null) {
                g.spotify = spotifyTrackOf(p);
            }
        }

        // Most-endorsed first; on ties keep candidate order.
        List<Group> sorted = new ArrayList<>(groups.values());
        // The sort is stable, but firstRank makes the tie-break explicit: among equal counts the
        // value proposed earliest comes first.
        sorted.sort(Comparator.comparingInt((Group gr) -> -gr.sources.size())
                .thenComparingInt(gr -> gr.firstRank));
        List<SuggestedValue> out = new ArrayList<>(sorted.size());
        for (Group g : sorted) {
            List<SuggestedValue.RawLabel> rawLabels = new ArrayList<>(g.raws.size());
            for (RawAcc acc : g.raws.values()) {
                rawLabels.add(new SuggestedValue.RawLabel(acc.raw, List.copyOf(acc.sourceIds), acc.converted, acc.unmapped));
            }
            out.add(new SuggestedValue(g.value, g.raw, g.converted, g.unmapped, g.inLibrary,
                    new ArrayList<>(g.sources.values()), g.previewUrl, g.previewSource, g.spotify, rawLabels));
        }
        return List.copyOf(out);
    }

    /**
     * Suggestions for every {@link #FIELDS column} at once. Artist/genre/album/label are matched against
     * their library values; title and year are not.
     */
    public static Map<String, List<SuggestedValue>> forFields(List<TrackProposal> proposals,
                                                              BiFunction<String, String, Optional<String>> genreMap,
                                                              Collection<String> libraryArtists,
                                                              Collection<String> libraryGenres,
                                                              Collection<String> libraryAlbums,
                                                              Collection<String> libraryLabels) {
        Map<String, List<SuggestedValue>> out = new LinkedHashMap<>();
        for (String field : FIELDS) {
            Collection<String> library = switch (field) {
                case "artist" -> libraryArtists;
                case "genre" -> libraryGenres;
                case "album" -> libraryAlbums;
                case "label" -> libraryLabels;
                // An empty set stops title and year from matching library spellings, even though
                // of() already skips them by field.
                default -> Set.<String>of(); // title/year have no library spelling to match
            };
            out.put(field, of(field, proposals, genreMap, library));
        }
        return out;
    }

    /**
     * The Spotify track of a proposal, or null when its source page isn't a Spotify track page or it
     * carries no external id.
     */
    private static SuggestedValue.SpotifyTrack spotifyTrackOf(TrackProposal p) {
        ProposalSource src = p.source();
        if (src == null || src.pageUrl() == null) {
            return null;
        }
        // Other Spotify pages, such as albums, produce no track.
        if (!src.pageUrl().startsWith(SPOTIFY_TRACK_PAGE)) {
            return null;
        }
        if (src.externalId() == null || src.externalId().isBlank()) {
            return null;
        }
        Map<String, String> fields = p.fields();
        // Only fields() is used here, which of() has already null-checked before calling this.
        return new SuggestedValue.SpotifyTrack("spotify:track:" + src.externalId(),
                orEmpty(fields.get("title")), orEmpty(fields.get("artist")),
                orEmpty(p.artworkUrl()), src.pageUrl());
    }

    private static String orEmpty(String v) {
        return v == null ? "" : v.strip();
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String v = value.strip();
        return v.isEmpty() ? null : v;
    }

    /** Case-insensitive identity for dedup/membership — stripped, NFC and lower-cased. */
    static String fold(String value) {
        // NFC makes composed and decomposed accents fold alike; the ROOT locale keeps lower-casing
        // independent of the default locale.
        return Normalizer.normalize(value.strip(), Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    /** Accumulates one distinct (folded) value while folding candidates into suggestions. */
    private static final class Group {
        final String value;
        final String raw;
        final boolean converted;
        final boolean unmapped;
        final boolean inLibrary;
        final int firstRank;
        final Map<String, SuggestedValue.Source> sources = new LinkedHashMap<>();
        /** fold(raw) → its accumulator: the raw labels under this group, each with its proposing source ids. */
        final Map<String, RawAcc> raws = new LinkedHashMap<>();
        /** The first preview link among the group's proposers, and the name of the source offering it. */
        String previewUrl;
        String previewSource;
        /** The first Spotify track among the group's proposers. */
        SuggestedValue.SpotifyTrack spotify;

        Group(String value, String raw, boolean converted, boolean unmapped, boolean inLibrary, int firstRank) {
            this.value = value;
            this.raw = raw;
            this.converted = converted;
            this.unmapped = unmapped;
            this.inLibrary = inLibrary;
            this.firstRank = firstRank;
        }
    }

    /** Accumulates one raw label folded into its group, plus the ids of the sources that proposed it. */
    private static final class RawAcc {
        final String raw;
        final boolean converted;
        final boolean unmapped;
        final LinkedHashSet<String> sourceIds = new LinkedHashSet<>();

        RawAcc(String raw, boolean converted, boolean unmapped) {
            this.raw = raw;
            this.converted = converted;
            this.unmapped = unmapped;
        }
    }
}
