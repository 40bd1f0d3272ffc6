/*
 * Keeps the track search index in step with the library. Upsert indexes ids still present and
 * deletes those gone. Any runtime failure in a batch triggers a full rebuild from the library, and
 * if the rebuild fails too it is thrown with the first error suppressed. IndexOperations lets
 * package code supply an index other than TrackSearchIndex.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.TrackSearchIndex;
import fr.zalritia.diggo.lib.search.TrackSuggestion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;

public final class TrackIndexSync {

    /**
     * By default suggestions are empty, and the scoped form ignores the scope.
     */
    interface IndexOperations {
        void upsert(Track track) throws IOException;

        void deleteById(String id) throws IOException;

        void rebuild(List<Track> tracks) throws IOException;

        default List<TrackSuggestion> suggest(String prefix) throws IOException {
            return List.of();
        }

        default List<TrackSuggestion> suggest(String prefix, Collection<Track> scope) throws IOException {
            return suggest(prefix);
        }
    }

    private final IndexOperations index;
    private final TrackLibrary library;

    public TrackIndexSync(TrackSearchIndex index, TrackLibrary library) {
        // Forwards each operation to the search index unchanged.
        this(new IndexOperations() {
            @Override
            public void upsert(Track track) throws IOException {
                index.upsert(track);
            }

            @Override
            public void deleteById(String id) throws IOException {
                index.deleteById(id);
            }

            @Override
            public void rebuild(List<Track> tracks) throws IOException {
                index.rebuild(tracks);
            }

            @Override
            public List<TrackSuggestion> suggest(String prefix) throws IOException {
                return index.suggest(prefix);
            }

            @Override
            public List<TrackSuggestion> suggest(String prefix, Collection<Track> scope) throws IOException {
                return index.suggest(prefix, scope);
            }
        }, library);
    }

    TrackIndexSync(IndexOperations index, TrackLibrary library) {
        this.index = index;
        this.library = library;
    }

    public void upsert(Collection<String> ids) {
        try {
            for (String id : ids) {
                // Ids no longer in the library are removed, so deleted tracks drop out of the
                // index.
                library.trackById(id).ifPresentOrElse(track -> {
                    try {
                        index.upsert(track);
                    } catch (IOException e) {
                        // Wrapped because the lambda can't throw IOException. It is caught below
                        // as a RuntimeException.
                        throw new UncheckedIOException(e);
                    }
                }, () -> deleteById(id));
            }
        } catch (RuntimeException e) {
            // The first failure stops the remaining ids, and the rebuild restores the whole index
            // instead.
            rebuildAfterFailure(e);
        }
    }

    public void delete(Collection<String> ids) {
        try {
            for (String id : ids) {
                deleteById(id);
            }
        } catch (RuntimeException e) {
            rebuildAfterFailure(e);
        }
    }

    public void rebuild() {
        try {
            index.rebuild(library.tracks());
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to rebuild track search index", e);
        }
    }

    public List<TrackSuggestion> suggest(String prefix) throws IOException {
        return index.suggest(prefix);
    }

    public List<TrackSuggestion> suggest(String prefix, Collection<Track> scope) throws IOException {
        return index.suggest(prefix, scope);
    }

    private void deleteById(String id) {
        try {
            index.deleteById(id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void rebuildAfterFailure(RuntimeException original) {
        try {
            rebuild();
        } catch (RuntimeException rebuildFailure) {
            // Keeps the first error as suppressed so the caller sees both.
            rebuildFailure.addSuppressed(original);
            throw rebuildFailure;
        }
    }
}
