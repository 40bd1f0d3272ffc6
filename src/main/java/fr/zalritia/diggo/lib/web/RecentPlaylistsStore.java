package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Store that keeps a list of ids of recently opened playlists.
 * <ul>
 *     <li>Bounded size: Adding a new playlist id to a full list auto-removes the oldest id.</li>
 *     <li>Unique values: Adding an already-included id moves the id to the head of the list (not a
 *     duplicate!).</li>
 * </ul>
 */
public class RecentPlaylistsStore {

    private static final int MAX = 10;

    /**
     * Insertion order rather than access order. Recency comes from remove-then-put in add, and
     * removeEldestEntry evicts the oldest once there are more than MAX entries.
     */
    private final Map<String, Object> store = new LinkedHashMap<>(MAX + 1, .75F, false) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Object> eldest) {
            return size() > MAX;
        }
    };

    public synchronized void add(String playlistId) {
        Objects.requireNonNull(playlistId, "playlistId cannot be null");
        // Removing first moves an existing id to the newest position; put alone would keep its old
        // place.
        store.remove(playlistId);
        store.put(playlistId, true);
    }

    public synchronized void remove(String playlistId) {
        store.remove(playlistId);
    }

    /** Most recent playlist id first. */
    public synchronized List<String> recentIds() {
        // The map holds oldest first, so the list is reversed to put the most recent first.
        List<String> ids = new ArrayList<>(store.keySet());
        Collections.reverse(ids);
        return List.copyOf(ids);
    }
}
