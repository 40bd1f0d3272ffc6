package fr.zalritia.diggo.library.rekordbox.sql;

/** Shared SQL fragments for queries that must respect Rekordbox track visibility rules. */
public final class TrackSql {

    /**
     * Keeps active local tracks whose path is absolute, in Unix form or as a drive letter with
     * either slash, and contains a dot. In the Java string each backslash is doubled, and LIKE
     * receives '_:\%'.
     */
    public static final String VALID_TRACK_FILTER =
            "rb_local_deleted = 0 AND ServiceID = 0 "
                    + "AND FolderPath IS NOT NULL "
                    + "AND (FolderPath LIKE '/%' OR FolderPath LIKE '_:\\%' OR FolderPath LIKE '_:/%') "
                    + "AND FolderPath LIKE '%.%'";

    public static final String LOCAL_ACTIVE_FILTER = "rb_local_deleted = 0 AND ServiceID = 0";

    public static final String SELECT_COLUMNS =
            "c.ID, c.UUID, c.Title, c.FolderPath, c.ImagePath,\n"
                    + "       c.BPM, c.Length, c.Rating, c.BitRate, c.SampleRate, c.FileSize,\n"
                    + "       c.Commnt, c.DateCreated, c.ReleaseYear,\n"
                    + "       a.ID  AS artist_id,  a.Name AS artist_name,\n"
                    + "       g.ID  AS genre_id,   g.Name AS genre_name,\n"
                    + "       k.ID  AS key_id,     k.ScaleName AS key_name,\n"
                    + "       al.ID AS album_id,   al.Name AS album_name,\n"
                    + "       lb.ID AS label_id,   lb.Name AS label_name";

    public static final String LOOKUP_JOINS =
            "LEFT JOIN djmdArtist a  ON c.ArtistID = a.ID\n"
                    + "LEFT JOIN djmdGenre  g  ON c.GenreID  = g.ID\n"
                    + "LEFT JOIN djmdKey    k  ON c.KeyID    = k.ID\n"
                    + "LEFT JOIN djmdAlbum  al ON c.AlbumID  = al.ID\n"
                    + "LEFT JOIN djmdLabel  lb ON c.LabelID  = lb.ID";

    private TrackSql() {
    }

    /**
     * The alias is required because the filter's column names collide once tables are joined.
     */
    public static String validTrackFilter(String alias) {
        return prefixFilter(alias, VALID_TRACK_FILTER);
    }

    public static String localActiveFilter(String alias) {
        return prefixFilter(alias, LOCAL_ACTIVE_FILTER);
    }

    // Qualifies each column of the filter with the given table alias.
    private static String prefixFilter(String alias, String filter) {
        // A blank alias would produce ".FolderPath", which is not valid SQL.
        if (alias == null || alias.isBlank()) {
            throw new IllegalArgumentException("alias must not be blank");
        }
        String trimmedAlias = alias.trim();
        // Plain text replacement: a new filter column whose name contains one of these words would
        // also get prefixed, and any column left out of this list stays unqualified.
        return filter
                .replace("FolderPath", trimmedAlias + ".FolderPath")
                .replace("rb_local_deleted", trimmedAlias + ".rb_local_deleted")
                .replace("ServiceID", trimmedAlias + ".ServiceID");
    }
}
