/*
 * Builds a TrackLibrary and its LibraryWriter as dynamic proxies that answer by method name. Tests
 * get fixed tracks and a playlist tree without a database, and can read back the playlist
 * mutations that were applied. The writer proxy appends to the public mutations list, which a test
 * reads after calling the code under test.
 */
package fr.zalritia.diggo.core.tools;

import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Test library: two tracks and one playlist held in memory; the writer only records the
 * playlist mutations it is asked for.
 */
public final class TestLibrary {

    /**
     * Filled by the writer proxy in call order and never cleared.
     */
    public final List<PlaylistMutation> mutations = new ArrayList<>();
    public final TrackLibrary library;

    public TestLibrary() {
        List<Track> tracks = List.of(
                track("42", "Around the World", "Daft Punk", 121.0, "6A", 1997),
                track("43", "Da Funk", "Daft Punk", 111.0, "7A", 1995));
        PlaylistTree tree = new PlaylistTree(List.of(
                new PlaylistTreeNode("7", "Warmup", false, false, null, List.of(), 0)));
        // Only applyPlaylistMutation is answered: it records the mutation and reports it as added.
        // Any other writer call throws, naming the method.
        LibraryWriter writer = (LibraryWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LibraryWriter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("applyPlaylistMutation")) {
                        mutations.add((PlaylistMutation) args[0]);
                        return PlaylistMutationResult.added(true);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // Dispatch is by name only, so overloads share one answer. equals, hashCode, toString and
        // any default method not listed also reach this handler and throw.
        library = (TrackLibrary) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TrackLibrary.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "providerId" -> "filesystem";
                    case "capabilities" -> LibraryCapabilities.filesystem();
                    case "tracks" -> tracks;
                    // Returns an Optional of the first track whose id equals the argument, or an
                    // empty one when none does.
                    case "trackById" -> tracks.stream().filter(t -> t.id().equals(args[0])).findFirst();
                    case "playlistsOf" -> List.of();
                    case "playlistTree", "playlistsIncludingEmpty" -> tree;
                    // Only playlist 7, Warmup, exists.
                    case "playlistExists" -> "7".equals(args[0]);
                    case "tracksOf" -> List.of();
                    case "writer" -> writer;
                    // These lookups return empty Optionals, and tracksOf gives every playlist an
                    // empty track list.
                    case "playlists", "cues", "maintenance" -> Optional.empty();
                    case "close" -> null;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Each track gets the uuid uuid-<id>, the path /music/<id>.mp3, the artist id a-<id> and the
     * key id k-<key>. All tracks share the House genre and a five-minute length.
     */
    private static Track track(String id, String title, String artist, double bpm, String key, int year) {
        return new Track(id, "uuid-" + id, title, Path.of("/music/" + id + ".mp3"), null,
                new Artist("a-" + id, artist), new Genre("g", "House"), new MusicalKey("k-" + key, key),
                bpm, 3, Duration.ofMinutes(5), 320, 44100, "", LocalDate.of(2024, 1, 1), null, year, null);
    }
}
