/*
 * Removes unreferenced rows in rounds. cleanOnce optionally purges empty playlists and
 * soft-deleted playlist rows. It then collects each live artist, genre, album or label that the
 * policy allows and that no live local track references (artists also count as referenced through
 * live albums). It hands those IDs to OrphanAutoPurger under the same policy, then runs
 * SoftDeletedEntityPurger on each allowed table. cleanUntilStable repeats rounds and sums their
 * counts, since removing one row can leave another unreferenced; both purgers are fields reused
 * across rounds.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.EntityKind;
import fr.zalritia.diggo.lib.metadata.OrphanPurgePolicy;
import fr.zalritia.diggo.lib.metadata.ReleasedRefs;
import fr.zalritia.diggo.library.rekordbox.playlist.EmptyPlaylistFinder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cross-entity cleanup pass.
 *
 * <p>Each round first flushes empty playlists (when enabled), then
 * {@link OrphanAutoPurger} removes unreferenced {@code djmdArtist} /
 * {@code djmdGenre} / {@code djmdAlbum} / {@code djmdLabel} rows allowed by
 * the policy, then {@link SoftDeletedEntityPurger} hard-deletes the
 * soft-deleted rows of the touched tables.</p>
 *
 * <p>Rounds are repeated up to {@link #MAX_ITERATIONS} times while they
 * still find something to clean.</p>
 */
public final class HygieneBulkCleaner {

    /** Upper bound on the settle loop. */
    public static final int MAX_ITERATIONS = 10;

    /**
     * A null policy becomes OrphanPurgePolicy.ALL, so callers only have to choose whether empty
     * playlists are flushed.
     */
    public record Options(OrphanPurgePolicy entityPolicy, boolean emptyPlaylists) {
        public Options {
            if (entityPolicy == null) {
                entityPolicy = OrphanPurgePolicy.ALL;
            }
        }
    }

    public record Result(int emptyPlaylistsRemoved, int entitiesPurged, int softDeletedPurged) {
        public int total() {
            return emptyPlaylistsRemoved + entitiesPurged + softDeletedPurged;
        }
    }

    private final OrphanAutoPurger orphanAutoPurger = new OrphanAutoPurger();
    private final SoftDeletedEntityPurger softDeletedEntityPurger = new SoftDeletedEntityPurger();

    /** Runs {@link #cleanOnce} until a round finds nothing to do, at most {@link #MAX_ITERATIONS} times. */
    public Result cleanUntilStable(Connection conn, Options options) throws SQLException {
        int empty = 0;
        int entities = 0;
        int soft = 0;
        // Stops after ten rounds even if the last still found work, and the totals cover only
        // those rounds. For example, an orphan album is listed and purged in round one, but its
        // AlbumArtistID artist was still counted as referenced when round one listed IDs. If the
        // album is removed, round two finds that artist, and round three returns zero.
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            Result once = cleanOnce(conn, options);
            empty += once.emptyPlaylistsRemoved();
            entities += once.entitiesPurged();
            soft += once.softDeletedPurged();
            if (once.total() == 0) {
                break;
            }
        }
        return new Result(empty, entities, soft);
    }

    /** One round: empty playlists + orphan entities + their soft-deleted husks. */
    public Result cleanOnce(Connection conn, Options options) throws SQLException {
        int emptyRemoved = 0;
        int soft = 0;

        if (options.emptyPlaylists()) {
            emptyRemoved = EmptyPlaylistFinder.purgeAll(conn);
            // Soft-deleted djmdPlaylist rows are purged right after the empty-playlist pass and
            // counted with this round's soft purges.
            soft += softDeletedEntityPurger.purge(conn, "djmdPlaylist");
        }

        // IDs for all allowed kinds are listed before any purge runs, so a row released by this
        // round's purge is only seen in the next round.
        ReleasedRefs refs = ReleasedRefs.empty();
        for (EntityKind kind : EntityKind.values()) {
            if (!options.entityPolicy().allow(kind)) {
                continue;
            }
            for (String id : listUnreferencedIds(conn, kind)) {
                refs.add(kind, id);
            }
        }
        // entitiesPurged comes from the size of the report's purged list, not from the number of
        // IDs collected above.
        AutoPurgeReport purged = orphanAutoPurger.purge(
                conn, refs, options.entityPolicy());
        // Soft-deleted rows are purged only in the tables of allowed kinds.
        for (EntityKind kind : EntityKind.values()) {
            if (options.entityPolicy().allow(kind)) {
                soft += softDeletedEntityPurger.purge(conn, tableFor(kind));
            }
        }
        return new Result(emptyRemoved, purged.purged().size(), soft);
    }

    /**
     * The switch has no default, so it must name every EntityKind constant; adding a kind fails
     * compilation here and in listUnreferencedIds until both map it.
     */
    private static String tableFor(EntityKind kind) {
        return switch (kind) {
            case ARTIST -> "djmdArtist";
            case GENRE -> "djmdGenre";
            case ALBUM -> "djmdAlbum";
            case LABEL -> "djmdLabel";
        };
    }

    /**
     * Only rows with rb_local_deleted=0 are candidates, and only live local content (ServiceID 0)
     * counts as a reference, plus the AlbumArtistID of live albums for artists. The IS NOT NULL
     * filters matter because in SQL a NOT IN test against a list holding a NULL is never true, so
     * one track without a GenreID would make every genre look referenced.
     */
    private static List<String> listUnreferencedIds(Connection conn, EntityKind kind) throws SQLException {
        String sql = switch (kind) {
            case ARTIST -> "SELECT ID FROM djmdArtist WHERE rb_local_deleted=0 "
                    + "AND ID NOT IN ("
                    + "SELECT ArtistID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND ArtistID IS NOT NULL "
                    + "UNION SELECT RemixerID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND RemixerID IS NOT NULL "
                    + "UNION SELECT OrgArtistID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND OrgArtistID IS NOT NULL "
                    + "UNION SELECT ComposerID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND ComposerID IS NOT NULL "
                    + "UNION SELECT AlbumArtistID FROM djmdAlbum WHERE rb_local_deleted=0 AND AlbumArtistID IS NOT NULL"
                    + ")";
            case GENRE -> "SELECT ID FROM djmdGenre WHERE rb_local_deleted=0 "
                    + "AND ID NOT IN (SELECT GenreID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND GenreID IS NOT NULL)";
            case ALBUM -> "SELECT ID FROM djmdAlbum WHERE rb_local_deleted=0 "
                    + "AND ID NOT IN (SELECT AlbumID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND AlbumID IS NOT NULL)";
            case LABEL -> "SELECT ID FROM djmdLabel WHERE rb_local_deleted=0 "
                    + "AND ID NOT IN (SELECT LabelID FROM djmdContent WHERE rb_local_deleted = 0 AND ServiceID = 0 AND LabelID IS NOT NULL)";
        };
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        }
        return ids;
    }
}
