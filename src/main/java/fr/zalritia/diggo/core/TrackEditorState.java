package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * État lu de l'éditeur sur une sélection de N pistes : l'agrégat champ à champ,
 * la sélection effectivement chargée, ainsi que des informations en lecture seule
 * (durée totale, nombre de pistes en qualité faible, titres distincts, playlists,
 * bloc « Fichier », cues).
 *
 * <p>{@code totalDurationMs}, {@code lowQualityCount} et {@code distinctTitles} sont
 * calculés sur les pistes RÉELLEMENT chargées ({@link #tracks}).
 */
public record TrackEditorState(
        List<Track> tracks,
        List<String> missingIds,
        Map<MetadataField, FieldAggregate> fields,
        CoverAggregate cover,
        long totalDurationMs,
        int lowQualityCount,
        List<String> distinctTitles,
        // Appartenance aux playlists ; vide par défaut, posée via {@link #withPlaylists}.
        List<TrackEditorPlaylists.Row> playlists,

        // Bloc « Fichier » (lecture seule).
        TrackFileFacts file,

        // Points de repère ; vide par défaut, posés via {@link #withCues}.
        List<Cue> cues) {

    /**
     * Every list and map is copied on construction, so the state stays unchanged if the caller's
     * collections change; a null playlist, cue or file argument falls back to an empty value.
     */
    public TrackEditorState {
        tracks = List.copyOf(tracks);
        fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        missingIds = List.copyOf(missingIds);
        distinctTitles = List.copyOf(distinctTitles);
        playlists = playlists == null ? List.of() : List.copyOf(playlists);
        // A missing file block becomes a TrackFileFacts built from two nulls rather than staying
        // null.
        file = file == null ? new TrackFileFacts(null, null) : file;
        cues = cues == null ? List.of() : List.copyOf(cues);
    }

    /** Constructeur sans bloc « Fichier » ni cues. */
    public TrackEditorState(List<Track> tracks,
                            List<String> missingIds,
                            Map<MetadataField, FieldAggregate> fields,
                            CoverAggregate cover,
                            long totalDurationMs,
                            int lowQualityCount,
                            List<String> distinctTitles,
                            List<TrackEditorPlaylists.Row> playlists) {
        this(tracks, missingIds, fields, cover, totalDurationMs, lowQualityCount,
                distinctTitles, playlists, null, List.of());
    }

    /** Constructeur sans playlists ni bloc « Fichier » ni cues. */
    public TrackEditorState(List<Track> tracks,
                            List<String> missingIds,
                            Map<MetadataField, FieldAggregate> fields,
                            CoverAggregate cover,
                            long totalDurationMs,
                            int lowQualityCount,
                            List<String> distinctTitles) {
        this(tracks, missingIds, fields, cover, totalDurationMs, lowQualityCount,
                distinctTitles, List.of(), null, List.of());
    }

    /** Variante portant l'appartenance aux playlists. */
    public TrackEditorState withPlaylists(List<TrackEditorPlaylists.Row> rows) {
        return new TrackEditorState(tracks, missingIds, fields, cover, totalDurationMs,
                lowQualityCount, distinctTitles, rows, file, cues);
    }

    /** Variante portant les cues données. */
    public TrackEditorState withCues(List<Cue> titleCues) {
        return new TrackEditorState(tracks, missingIds, fields, cover, totalDurationMs,
                lowQualityCount, distinctTitles, playlists, file, titleCues);
    }

    /** Construit l'état depuis les pistes effectivement chargées. */
    public static TrackEditorState of(List<Track> tracks, List<String> missingIds) {
        return of(tracks, missingIds, id -> -1);
    }

    /** Construit l'état depuis les pistes chargées + leur nb de points de repère (bloc « Fichier »). */
    public static TrackEditorState of(List<Track> tracks, List<String> missingIds,
                                      Function<String, Integer> cueCount) {
        Map<MetadataField, FieldAggregate> fields = new LinkedHashMap<>();
        // Only EDITABLE_FIELDS are aggregated; values and expected stay index-aligned with tracks, one
        // entry per track.
        for (MetadataField f : TrackEditorFields.EDITABLE_FIELDS) {
            List<String> values = new ArrayList<>();
            List<String> expected = new ArrayList<>();
            for (var t : tracks) {
                // Valeur pré-remplie de l'éditeur.
                values.add(blankToEmpty(TrackEditorFields.editorValue(f, t)));
                // Valeur attendue (OCC) : la valeur affichée du champ.
                expected.add(blankToEmpty(f.displayValue(t)));
            }
            fields.put(f, FieldAggregate.of(f, values, expected));
        }
        long durationMs = 0;
        int low = 0;
        Set<String> titles = new LinkedHashSet<>();
        for (var t : tracks) {
            // A track with no length adds nothing; for example, 3:00 plus an unknown length gives
            // 180000 ms.
            if (t.length() != null) durationMs += t.length().toMillis();
            if (AudioQuality.of(t) == AudioQuality.LOW) low++;
            // Titles are kept in first-seen order without duplicates; blank titles are not
            // counted.
            if (t.title() != null && !t.title().isBlank()) titles.add(t.title());
        }
        return new TrackEditorState(tracks, missingIds, Collections.unmodifiableMap(fields),
                CoverAggregate.of(tracks), durationMs, low, new ArrayList<>(titles),
                List.of(), TrackFileFacts.of(tracks, cueCount), List.of());
    }

    /** Ids effectivement chargés. */
    public List<String> ids() {
        return tracks.stream().map(Track::id).toList();
    }

    /** True quand aucune piste n'a été chargée. */
    public boolean isEmpty() {
        return tracks.isEmpty();
    }

    private static String blankToEmpty(String s) {
        return s == null || s.isBlank() ? "" : s;
    }
}
