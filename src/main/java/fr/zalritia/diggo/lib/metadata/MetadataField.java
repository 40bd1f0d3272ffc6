package fr.zalritia.diggo.lib.metadata;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * Métadonnées d'un morceau comparées et réconciliées champ par champ. Chaque
 * entrée encapsule sa colonne SQL et la façon dont sa valeur s'écrit en base.
 *
 * <p>Les clés d'association ({@link #ARTIST}, {@link #GENRE}, {@link #ALBUM},
 * {@link #LABEL}, {@link #KEY}) sont stockées sous forme d'id directement sur
 * la ligne {@code Track} (colonnes {@code ArtistID}, {@code GenreID}, ...).
 * Les champs scalaires (Title, BPM, Rating, Commnt, ReleaseYear) sont des
 * colonnes directes.</p>
 */
public enum MetadataField {

    TITLE("Title") {
        @Override public String displayValue(Track t) { return t.title(); }
        @Override public String dbColumn() { return "Title"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s == null) ps.setNull(i, Types.VARCHAR); else ps.setString(i, s.title());
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v);
        }
    },
    ARTIST("Artist") {
        @Override public String displayValue(Track t) { return t.artist() != null ? t.artist().name() : null; }
        @Override public String dbColumn() { return "ArtistID"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s != null && s.artist() != null) ps.setString(i, s.artist().id()); else ps.setNull(i, Types.VARCHAR);
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v); // valeur brute = id de l'artiste
        }
    },
    GENRE("Genre") {
        @Override public String displayValue(Track t) { return t.genre() != null ? t.genre().name() : null; }
        @Override public String dbColumn() { return "GenreID"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s != null && s.genre() != null) ps.setString(i, s.genre().id()); else ps.setNull(i, Types.VARCHAR);
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v); // id du genre
        }
    },
    KEY("Key") {
        @Override public String displayValue(Track t) { return t.key() != null ? t.key().name() : null; }
        @Override public String dbColumn() { return "KeyID"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s != null && s.key() != null) ps.setString(i, s.key().id()); else ps.setNull(i, Types.VARCHAR);
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v); // id de la clé
        }
    },
    BPM("BPM") {
        @Override public String displayValue(Track t) {
            // The BPM is truncated for display, so 120.7 shows as "120". Two tracks with 120.2 and
            // 120.9 therefore compare EQUAL.
            return t.bpm() > 0 ? String.valueOf((int) t.bpm()) : null;
        }
        @Override public String dbColumn() { return "BPM"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            // The column holds BPM × 100, so 120.5 is written as 12050. A null source writes 0,
            // which displayValue treats as empty.
            if (s == null) ps.setInt(i, 0); else ps.setInt(i, (int) Math.round(s.bpm() * 100));
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            // Saisi en BPM réel (ex. "120" ou "120,5") → même unité que la
            // colonne (BPM * 100).
            ps.setInt(i, (int) Math.round(Double.parseDouble(v.replace(',', '.')) * 100));
        }
    },
    RATING("Rating") {
        @Override public String displayValue(Track t) {
            // Each star is shown as one ★. For example, 3 gives "★★★". A rating of 0 or less
            // counts as empty.
            return t.ratingStars() > 0 ? "★".repeat(t.ratingStars()) : null;
        }
        @Override public String dbColumn() { return "Rating"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s == null) ps.setInt(i, 0); else ps.setInt(i, s.ratingStars());
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            String stripped = v.strip();
            int stars;
            // An all-star string counts its characters, so "★★★" gives 3. An empty string after
            // strip also matches and gives 0. Anything else must be an integer.
            if (stripped.chars().allMatch(c -> c == '★')) {
                stars = stripped.length();
            } else {
                stars = Integer.parseInt(stripped);
            }
            // The value is clamped to 0..5, so "9" is written as 5 and "-2" is written as 0.
            ps.setInt(i, Math.max(0, Math.min(5, stars)));
        }
    },
    COMMENT("Comment") {
        @Override public String displayValue(Track t) {
            String c = t.comment();
            // A blank comment displays as null, so it counts as empty in compare.
            return (c == null || c.isBlank()) ? null : c;
        }
        @Override public String dbColumn() { return "Commnt"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            // The comment is written as is, even when blank. Only a null source writes NULL.
            if (s == null) ps.setNull(i, Types.VARCHAR); else ps.setString(i, s.comment());
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v);
        }
    },
    ALBUM("Album") {
        @Override public String displayValue(Track t) { return t.album() != null ? t.album().name() : null; }
        @Override public String dbColumn() { return "AlbumID"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s != null && s.album() != null) ps.setString(i, s.album().id()); else ps.setNull(i, Types.VARCHAR);
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v); // id de l'album
        }
    },
    YEAR("Year") {
        // A year of 0 or less displays as null, which is also the value written when the source is
        // null.
        @Override public String displayValue(Track t) { return t.year() > 0 ? String.valueOf(t.year()) : null; }
        @Override public String dbColumn() { return "ReleaseYear"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s == null) ps.setInt(i, 0); else ps.setInt(i, s.year());
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            // Surrounding whitespace is stripped. Input that is not an integer throws
            // NumberFormatException.
            ps.setInt(i, Integer.parseInt(v.strip()));
        }
    },
    /** Label du morceau, stocké par id dans la colonne {@code LabelID}. */
    LABEL("Label") {
        @Override public String displayValue(Track t) { return t.label() != null ? t.label().name() : null; }
        @Override public String dbColumn() { return "LabelID"; }
        @Override public void applyToStatement(PreparedStatement ps, int i, Track s) throws SQLException {
            if (s != null && s.label() != null) ps.setString(i, s.label().id()); else ps.setNull(i, Types.VARCHAR);
        }
        @Override public void applyCustomValue(PreparedStatement ps, int i, String v) throws SQLException {
            ps.setString(i, v); // id du label
        }
    };

    /**
     * Dérive un id stable et déterministe d'un nom (CRC32 non signé → chaîne
     * décimale).
     */
    public static String generateId(String name) {
        // The same name always gives the same id. Different names can collide, because CRC32 has
        // only 32 bits.
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        // The unsigned conversion keeps the result in the range 0..4294967295, so the id never
        // starts with "-".
        return String.valueOf(Integer.toUnsignedLong((int) crc.getValue()));
    }

    /** Nom affiché à l'utilisateur. */
    private final String displayName;

    MetadataField(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /** Valeur d'affichage du morceau source pour ce champ ; {@code null} si vide / non défini. */
    public abstract String displayValue(Track source);

    /** Colonne SQL associée. */
    public abstract String dbColumn();

    /**
     * Écrit la valeur du morceau {@code source} dans {@code ps} à la position
     * {@code idx}. {@code source == null} → la colonne est remise à NULL
     * (ou à 0 pour les champs numériques).
     */
    public abstract void applyToStatement(PreparedStatement ps, int idx, Track source) throws SQLException;

    /**
     * Écrit une valeur saisie ({@code value}) dans {@code ps} à la position
     * {@code idx}, convertie dans l'unité de la colonne.
     */
    public abstract void applyCustomValue(PreparedStatement ps, int idx, String value) throws SQLException;

    /** Vide si aucune valeur exploitable n'est affichée. */
    public boolean isEmpty(Track track) {
        // Emptiness follows the display value, not the stored id. An association whose name is
        // null therefore counts as empty.
        String displayed = displayValue(track);
        return displayed == null || displayed.isBlank();
    }

    public enum FieldRelation { BOTH_EMPTY, EQUAL, KEPT_ONLY, COMPLEMENT, CONFLICT }

    /** Comparaison des valeurs d'affichage entre deux morceaux. */
    public FieldRelation compare(Track kept, Track removed) {
        boolean keptEmpty = isEmpty(kept);
        boolean removedEmpty = isEmpty(removed);
        // Emptiness is checked before equality, so two blank values give BOTH_EMPTY, never EQUAL.
        if (keptEmpty && removedEmpty) return FieldRelation.BOTH_EMPTY;
        if (keptEmpty) return FieldRelation.COMPLEMENT;
        if (removedEmpty) return FieldRelation.KEPT_ONLY;
        // Association fields are compared by name, so two different ids that share a name compare
        // EQUAL.
        return Objects.equals(displayValue(kept), displayValue(removed))
                ? FieldRelation.EQUAL : FieldRelation.CONFLICT;
    }
}
