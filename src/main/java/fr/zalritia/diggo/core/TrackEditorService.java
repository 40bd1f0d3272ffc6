package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.ArtworkEdit;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.PlaylistDelta;
import fr.zalritia.diggo.lib.metadata.TrackPatch;
import fr.zalritia.diggo.lib.metadata.TrackYear;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Métier de l'éditeur inline : charge les champs de N ids, valide côté serveur
 * les valeurs saisies, et produit un {@link TrackPatch}.
 *
 * <p>Une valeur saisie vide est REJETÉE ({@code tracks.value_required}) ; l'effacement
 * passe par {@code clear}, et le TITRE ne peut jamais être effacé. BPM et note sont
 * validés localement. Les valeurs saisies REMPLACENT la valeur sur toute la sélection.
 */
public final class TrackEditorService {

    /** Erreur de champ, rendue par l'UI via {@code messageKey} (i18n) + {@code args}. */
    public record FieldError(String messageKey, List<String> args) {
        /**
         * A null argument list becomes empty, and the list is copied so the UI sees a fixed set of
         * arguments.
         */
        public FieldError { args = args == null ? List.of() : List.copyOf(args); }
    }

    /** Les valeurs saisies sont invalides. */
    public static final class InvalidEditException extends IllegalArgumentException {
        private final transient Map<MetadataField, FieldError> errors;
        /** Erreur portée par l'artwork (hors MetadataField), sinon {@code null}. */
        private final transient FieldError artworkError;
        /** Erreur des playlists (conflit ajout/retrait ou cible inconnue), sinon {@code null}. */
        private final transient FieldError playlistsError;

        public InvalidEditException(Map<MetadataField, FieldError> errors) {
            this(errors, null);
        }

        public InvalidEditException(Map<MetadataField, FieldError> errors, FieldError artworkError) {
            this(errors, artworkError, null);
        }

        public InvalidEditException(Map<MetadataField, FieldError> errors,
                                    FieldError artworkError, FieldError playlistsError) {
            // The message lists only the field keys and the ARTWORK/PLAYLISTS markers; the
            // detailed errors live in the fields.
            super("Invalid editor values: " + errors.keySet()
                    + (artworkError == null ? "" : " ARTWORK")
                    + (playlistsError == null ? "" : " PLAYLISTS"));
            // The error map is copied before wrapping, so later changes to the caller's map do not
            // affect the exception.
            this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
            this.artworkError = artworkError;
            this.playlistsError = playlistsError;
        }

        public FieldError playlistsError() { return playlistsError; }

        public FieldError artworkError() { return artworkError; }

        public Map<MetadataField, FieldError> errors() { return errors; }
    }

    /** BPM : 1-3 chiffres, décimale optionnelle point ou virgule, borné 40–250. */
    private static final Pattern BPM_PATTERN = Pattern.compile("^\\d{1,3}([.,]\\d)?$");
    /** Note : 0 (effacer) ou 1–5. */
    private static final Pattern RATING_PATTERN = Pattern.compile("^[0-5]$");

    private final Function<String, Optional<Track>> trackById;

    private final EditorArtworkStore artworkStore;

    /** Arbre des playlists + résolveur playlist→{track ids}, pour les lignes d'appartenance. */
    private final Supplier<PlaylistTree> playlistTree;

    private final Function<Collection<String>, Map<String, Set<String>>> playlistIdsOf;

    /** Nb de points de repère d'un morceau, pour le bloc « Fichier » ; {@code -1} par défaut. */
    private final Function<String, Integer> cueCount;

    public TrackEditorService(Function<String, Optional<Track>> trackById) {
        this(trackById, null);
    }

    public TrackEditorService(Function<String, Optional<Track>> trackById,
            EditorArtworkStore artworkStore) {
        this(trackById, artworkStore, null, null);
    }

    public TrackEditorService(Function<String, Optional<Track>> trackById,
            EditorArtworkStore artworkStore,
            Supplier<PlaylistTree> playlistTree,
            Function<Collection<String>, Map<String, Set<String>>> playlistIdsOf) {
        this(trackById, artworkStore, playlistTree, playlistIdsOf, null);
    }

    public TrackEditorService(Function<String, Optional<Track>> trackById,
            EditorArtworkStore artworkStore,
            Supplier<PlaylistTree> playlistTree,
            Function<Collection<String>, Map<String, Set<String>>> playlistIdsOf,
            Function<String, Integer> cueCount) {
        this.trackById = trackById;
        this.artworkStore = artworkStore;
        this.playlistTree = playlistTree;
        this.playlistIdsOf = playlistIdsOf;
        // A null cue counter becomes one answering -1 for every id, so later code never has to
        // check for null.
        this.cueCount = cueCount == null ? (id) -> -1 : cueCount;
    }

    /** Charge les morceaux dédoublonnés par id ; les ids inconnus deviennent {@code missingIds}. */
    public TrackEditorState load(List<String> ids) {
        return load(ids, true);
    }

    /**
     * Variante de {@link #load(List)} : {@code withPlaylists=false} saute la construction
     * de la matrice d'appartenance aux playlists.
     */
    public TrackEditorState load(List<String> ids, boolean withPlaylists) {
        List<Track> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                // Ids that are null, blank or already seen are skipped, so a repeated id loads
                // once and never appears in missingIds.
                if (id == null || id.isBlank() || !seen.add(id)) continue;
                Optional<Track> t = trackById.apply(id);
                // A lookup function returning null instead of an empty Optional is treated as an
                // unknown id, not as an error.
                if (t == null || t.isEmpty()) missing.add(id);
                else found.add(t.get());
            }
        }
        TrackEditorState state = TrackEditorState.of(found, missing, cueCount);
        // Without a playlist tree there is no membership matrix even when withPlaylists is true;
        // playlistIdsOf is only consulted here.
        if (withPlaylists && playlistTree != null) {
            return state.withPlaylists(
                    TrackEditorPlaylists.build(playlistTree.get(), playlistIdsOf, state.ids()));
        }
        return state;
    }

    /**
     * Valide les valeurs saisies. Clé = champ invalide ; absence de la clé = valide.
     * Une valeur vide est rejetée pour tout champ.
     */
    public Map<MetadataField, FieldError> validate(Map<MetadataField, String> set) {
        Map<MetadataField, FieldError> errors = new LinkedHashMap<>();
        if (set == null) return errors;
        for (Map.Entry<MetadataField, String> e : set.entrySet()) {
            MetadataField f = e.getKey();
            // A field outside the editable set is rejected before its value is read, so even a
            // null value there yields field_unsupported.
            if (!TrackEditorFields.isEditable(f)) {
                errors.put(f, new FieldError("tracks.field_unsupported", List.of()));
                continue;
            }
            String raw = e.getValue();
            // Null and whitespace-only input both become the empty string, which is then rejected
            // as blank.
            String s = raw == null ? "" : raw.strip();
            // L'année décide du vide via son propre parse ; les autres champs via la chaîne.
            boolean blank = f == MetadataField.YEAR
                    ? TrackYear.parse(s).parse() == TrackYear.Parse.EMPTY
                    : s.isEmpty();
            if (blank) {
                errors.put(f, new FieldError("tracks.value_required", List.of()));
                continue;
            }
            FieldError err = fieldError(f, s);
            if (err != null) errors.put(f, err);
        }
        return errors;
    }

    /** Erreur de validation d'un champ non vide, ou {@code null} si valide. */
    private static FieldError fieldError(MetadataField f, String s) {
        // Called only for non-blank values; text fields accept any such string.
        return switch (f) {
            // Année valide selon TrackYear ; la plage [1860..maxYear] est passée au message.
            case YEAR -> TrackYear.parse(s).parse() == TrackYear.Parse.VALID ? null
                    : new FieldError("tracks.year_invalid",
                    List.of(String.valueOf(TrackYear.MIN_YEAR), String.valueOf(TrackYear.maxYear())));
            case BPM -> parseBpm(s).isPresent() ? null
                    : new FieldError("tracks.bpm_invalid", List.of());
            // The key is compared upper-cased, so "8a" is accepted the same as "8A".
            case KEY -> (CamelotWheel.KEYS.contains(s.toUpperCase(Locale.ROOT)))
                    ? null : new FieldError("tracks.key_invalid", List.of());
            case RATING -> RATING_PATTERN.matcher(s).matches() ? null
                    : new FieldError("tracks.rating_invalid", List.of());
            default -> null; // champs texte : toute chaîne non vide est une valeur
        };
    }

    /** BPM normalisé (point décimal), ou vide si invalide. */
    private static Optional<String> parseBpm(String stripped) {
        // The pattern allows at most one decimal digit; "120.55" or "1200" fail here before the
        // range check.
        if (!BPM_PATTERN.matcher(stripped).matches()) return Optional.empty();
        String dotted = stripped.replace(',', '.');
        double v = Double.parseDouble(dotted);
        // The range is inclusive: "40" and "250" pass, "39.9" and "250.1" do not.
        if (v < 40.0 || v > 250.0) return Optional.empty();
        // Trailing zeros are dropped: "128,0" becomes "128" and "120,50" cannot pass the pattern,
        // while "99.5" stays "99.5".
        return Optional.of(new BigDecimal(dotted).stripTrailingZeros().toPlainString());
    }

    /**
     * Version canonique des valeurs validées (BPM au point, clé en majuscules,
     * année et note canoniques). Lève {@link InvalidEditException} sur valeur invalide.
     */
    public Map<MetadataField, String> normalize(Map<MetadataField, String> set) {
        // Validation runs first, so the loop below may assume every value is non-null, non-blank
        // and parseable.
        Map<MetadataField, FieldError> errors = validate(set);
        if (!errors.isEmpty()) throw new InvalidEditException(errors);
        Map<MetadataField, String> out = new LinkedHashMap<>();
        if (set == null) return out;
        for (Map.Entry<MetadataField, String> e : set.entrySet()) {
            String s = e.getValue().strip();
            String converted = switch (e.getKey()) {
                case YEAR -> String.valueOf(TrackYear.parse(s).year());
                case BPM -> parseBpm(s).orElseThrow();
                case KEY -> s.toUpperCase(Locale.ROOT);
                // Parsing and reprinting the rating keeps it as the single digit matched by the
                // pattern.
                case RATING -> String.valueOf(Integer.parseInt(s));
                default -> s;
            };
            out.put(e.getKey(), converted);
        }
        return out;
    }

    /**
     * Le {@link TrackPatch} unique de la sélection. {@code clear} porte les champs
     * vidés ; {@code expected} est l'OCC par piste capturée à l'ouverture.
     * Lève {@link InvalidEditException} sur champ invalide, champ à la fois
     * posé et effacé, ou effacement du titre.
     */
    public TrackPatch toPatch(List<String> ids,
                              Map<MetadataField, String> set,
                              Set<MetadataField> clear,
                              Map<MetadataField, Map<String, String>> expected) {
        return toPatch(ids, set, clear, expected, ArtworkInput.NONE);
    }

    /** Variante avec l'input artwork du panneau. */
    public TrackPatch toPatch(List<String> ids,
                              Map<MetadataField, String> set,
                              Set<MetadataField> clear,
                              Map<MetadataField, Map<String, String>> expected,
                              ArtworkInput artwork) {
        return toPatch(ids, set, clear, expected, artwork, Set.of(), Set.of());
    }

    /**
     * Variante complète avec l'appartenance aux playlists : les ids à ajouter
     * ({@code playlistsAdd}) et à retirer ({@code playlistsRemove}).
     * Un id présent dans les deux, ou inconnu des playlists éditables → rejet nommé.
     */
    public TrackPatch toPatch(List<String> ids,
                              Map<MetadataField, String> set,
                              Set<MetadataField> clear,
                              Map<MetadataField, Map<String, String>> expected,
                              ArtworkInput artwork,
                              Set<String> playlistsAdd,
                              Set<String> playlistsRemove) {
        Map<MetadataField, String> safeSet = set == null ? Map.of() : set;
        Set<MetadataField> safeClear = clear == null ? Set.of() : clear;
        ArtworkInput art = artwork == null ? ArtworkInput.NONE : artwork;
        // The validation result is copied because clear errors are added to it below.
        Map<MetadataField, FieldError> errors = new LinkedHashMap<>(validate(safeSet));
        for (MetadataField f : safeClear) {
            if (!TrackEditorFields.isEditable(f)) {
                errors.put(f, new FieldError("tracks.field_unsupported", List.of()));
            } else if (f == MetadataField.TITLE) {
                errors.put(f, new FieldError("tracks.title_required", List.of()));
            } else if (safeSet.containsKey(f)) {
                errors.put(f, new FieldError("tracks.field_conflict", List.of()));
            }
        }
        // Artwork : erreur séparée des erreurs MetadataField ; image posée ET effacée → conflit,
        // image inconnue du store → erreur distincte.
        FieldError artworkError = null;
        // An image that is both given and cleared is a conflict and takes priority over the
        // unknown-image check.
        if (art.storeId() != null && art.clear()) {
            artworkError = new FieldError("tracks.field_conflict", List.of());
        } else if (art.storeId() != null
                && (artworkStore == null || artworkStore.get(art.storeId()).isEmpty())) {
            artworkError = new FieldError("tracks.artwork_unknown", List.of());
        }
        // Appartenance : on ne garde que les ids non vides puis on rejette un recouvrement
        // ajout/retrait ou un id de playlist inconnu, nommément.
        Set<String> add = cleanIds(playlistsAdd);
        Set<String> remove = cleanIds(playlistsRemove);
        FieldError playlistsError = playlistsError(add, remove);
        // Field, artwork and playlist errors are reported together in one exception rather than
        // stopping at the first kind.
        if (!errors.isEmpty() || artworkError != null || playlistsError != null) {
            throw new InvalidEditException(errors, artworkError, playlistsError);
        }
        // normalize validates again; it cannot throw here because the same errors were already
        // checked above.
        Map<MetadataField, String> normalized = new LinkedHashMap<>(normalize(safeSet));
        Set<MetadataField> finalClear = new LinkedHashSet<>(safeClear);
        // Une note « 0 » vaut effacement : on la déplace vers clear.
        if ("0".equals(normalized.get(MetadataField.RATING))) {
            normalized.remove(MetadataField.RATING);
            finalClear.add(MetadataField.RATING);
        }
        ArtworkEdit edit = null;
        if (art.storeId() != null) {
            // The store is read a second time: the image may have vanished since the check, and
            // this is reported as artwork_unknown.
            Optional<byte[]> bytes = artworkStore.get(art.storeId());
            if (bytes.isEmpty()) { // disparu entre-temps
                throw new InvalidEditException(Map.of(),
                        new FieldError("tracks.artwork_unknown", List.of()));
            }
            edit = ArtworkEdit.set(bytes.get());
        } else if (art.clear()) {
            edit = ArtworkEdit.clear();
        }
        return new TrackPatch(
                ids, normalized, finalClear, expected, edit, art.expected(),
                new PlaylistDelta(add, remove));
    }

    /** Dédoublonne les ids de playlist en ignorant null/blanc, en conservant l'ordre. */
    private static Set<String> cleanIds(Set<String> raw) {
        Set<String> out = new LinkedHashSet<>();
        if (raw != null) for (String id : raw) if (id != null && !id.isBlank()) out.add(id);
        return out;
    }

    /**
     * Rejet NOMMÉ des playlists : (a) même id marqué pour ajout ET retrait
     * → {@code playlist_conflict} avec l'id ; (b) id absent des playlists éditables
     * → {@code playlist_unknown}.
     */
    private FieldError playlistsError(Set<String> add, Set<String> remove) {
        for (String id : add) {
            if (remove.contains(id)) return new FieldError("tracks.playlist_conflict", List.of(id));
        }
        // The conflict check runs even with no tree; the tree is only read when there is at least
        // one id to check.
        if (add.isEmpty() && remove.isEmpty()) return null;
        // Without a playlist tree no id is editable, so any add or remove is rejected as unknown.
        Set<String> editable = playlistTree == null
                ? Set.of() : TrackEditorPlaylists.editableIds(playlistTree.get());
        // Add ids are checked before remove ids, so the first unknown id in the add set is the one
        // named.
        for (Set<String> group : List.of(add, remove)) {
            for (String id : group) {
                if (!editable.contains(id)) return new FieldError("tracks.playlist_unknown", List.of(id));
            }
        }
        return null;
    }
}
