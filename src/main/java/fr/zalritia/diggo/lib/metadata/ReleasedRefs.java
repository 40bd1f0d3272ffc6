/*
 * Collects distinct ids released by a deletion, keeping one insertion-ordered set per entity kind.
 * Ids come in through add, addAll, merge or the of/ofArtists factories, and are read back as
 * immutable list snapshots per kind, or as the list of kinds that hold ids. Instances are mutable
 * and have no synchronization.
 */
package fr.zalritia.diggo.lib.metadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Références distinctes (artistes, genres, albums, labels) libérées par un
 * effacement, regroupées par {@link EntityKind}.
 *
 * <p>Instance simple et non thread-safe.</p>
 */
public final class ReleasedRefs {

    /**
     * LinkedHashSet drops duplicates and keeps first-insertion order, so adding "7", "3", "7"
     * yields [7, 3] in the getters and toString.
     */
    private final Set<String> artistIds = new LinkedHashSet<>();
    private final Set<String> genreIds = new LinkedHashSet<>();
    private final Set<String> albumIds = new LinkedHashSet<>();
    private final Set<String> labelIds = new LinkedHashSet<>();

    /** Accumulateur vide. */
    public static ReleasedRefs empty() {
        return new ReleasedRefs();
    }

    /** Ajoute un id (ignoré s'il est {@code null}/vide). */
    public void add(EntityKind kind, String id) {
        // A null kind or a null or blank id is dropped without error, so addAll and the factories
        // can forward unfiltered input.
        if (kind == null || id == null || id.isBlank()) {
            return;
        }
        switch (kind) {
            case ARTIST -> artistIds.add(id);
            case GENRE -> genreIds.add(id);
            case ALBUM -> albumIds.add(id);
            case LABEL -> labelIds.add(id);
            default -> { }
        }
    }

    /** Fusionne un autre lot. */
    public void merge(ReleasedRefs other) {
        if (other == null) {
            return;
        }
        // Set union keeps ids distinct across batches, and an id already present keeps its earlier
        // position.
        artistIds.addAll(other.artistIds);
        genreIds.addAll(other.genreIds);
        albumIds.addAll(other.albumIds);
        labelIds.addAll(other.labelIds);
    }

    public boolean isEmpty() {
        return artistIds.isEmpty() && genreIds.isEmpty() && albumIds.isEmpty() && labelIds.isEmpty();
    }

    public List<String> artistIds() {
        // List.copyOf gives an immutable snapshot that later adds do not change; it accepts these
        // elements because add never stores null.
        return List.copyOf(artistIds);
    }

    public List<String> genreIds() {
        return List.copyOf(genreIds);
    }

    public List<String> albumIds() {
        return List.copyOf(albumIds);
    }

    public List<String> labelIds() {
        return List.copyOf(labelIds);
    }

    /** Ids accumulés pour un type donné. */
    public List<String> ids(EntityKind kind) {
        Objects.requireNonNull(kind);
        // This switch expression has no default, so it must cover every EntityKind constant,
        // whereas add falls through its empty default branch.
        return switch (kind) {
            case ARTIST -> artistIds();
            case GENRE -> genreIds();
            case ALBUM -> albumIds();
            case LABEL -> labelIds();
        };
    }

    /** Ajoute une collection d'ids pour un type donné. */
    public void addAll(EntityKind kind, Iterable<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            add(kind, id);
        }
    }

    /** Un lot mono-référence. */
    public static ReleasedRefs of(EntityKind kind, String id) {
        ReleasedRefs refs = new ReleasedRefs();
        refs.add(kind, id);
        return refs;
    }

    /** Un lot d'artistes avec plusieurs ids. */
    public static ReleasedRefs ofArtists(List<String> ids) {
        ReleasedRefs refs = new ReleasedRefs();
        // A null list is treated as empty, which yields an empty batch.
        refs.addAll(EntityKind.ARTIST, ids != null ? ids : List.of());
        return refs;
    }

    @Override
    public String toString() {
        return "ReleasedRefs{artists=" + artistIds + ", genres=" + genreIds + ", albums=" + albumIds + ", labels=" + labelIds + '}';
    }

    /** Copie défensive. */
    public ReleasedRefs copy() {
        ReleasedRefs copy = new ReleasedRefs();
        // Merging into a fresh instance gives the copy its own sets, so later adds on either side
        // do not affect the other.
        copy.merge(this);
        return copy;
    }

    /** Nombre total de références accumulées, tous types confondus. */
    public int size() {
        // Counts per kind, so the same id under two kinds counts twice.
        return artistIds.size() + genreIds.size() + albumIds.size() + labelIds.size();
    }

    /** Types ayant au moins une référence accumulée. */
    public List<EntityKind> kindsWithIds() {
        // Kinds are listed in fixed order (artist, genre, album, label), not in insertion order;
        // the returned list is a new, modifiable ArrayList.
        List<EntityKind> result = new ArrayList<>();
        if (!artistIds.isEmpty()) {
            result.add(EntityKind.ARTIST);
        }
        if (!genreIds.isEmpty()) {
            result.add(EntityKind.GENRE);
        }
        if (!albumIds.isEmpty()) {
            result.add(EntityKind.ALBUM);
        }
        if (!labelIds.isEmpty()) {
            result.add(EntityKind.LABEL);
        }
        return result;
    }
}
