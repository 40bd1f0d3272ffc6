package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.TrackSearchIndex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Runs a parsed query over the Lucene index and maps the hits back to the in-memory
 * tracks, in hit order. Each hit's stored {@code id} field is looked up in the corpus;
 * hits without a matching track are dropped. An index I/O error is rethrown as
 * {@link UncheckedIOException}.
 */
public final class SearchService {

    private final TrackSearchIndex index;

    public SearchService(final TrackSearchIndex index) {
        this.index = index;
    }

    /**
     * Filters the track list by the query, in the order of the index hits. An empty
     * query returns a copy of the input as-is.
     *
     * @param corpus the in-memory tracks; must contain the tracks the index was built from
     * @param q the raw search query
     * @return the matching tracks in hit order
     */
    public List<Track> filter(final List<Track> corpus, final String q) {
        return filter(corpus, QueryFacets.parse(q));
    }

    /**
     * Variant taking already-parsed facets, so a caller that also derives state from
     * them parses the query once.
     */
    public List<Track> filter(final List<Track> corpus, final QueryFacets facets) {
        if (corpus.isEmpty()) {
            return List.of();
        }
        // An empty query needs no index round-trip: the corpus is already the answer.
        if (facets == null || facets.isEmpty()) {
            // A copy, so a caller changing the result cannot change the corpus.
            return List.copyOf(corpus);
        }
        try {
            final IndexSearcher searcher = index.searcher();
            // Closing the reader here assumes the searcher returned by the index is built fresh
            // for this call.
            try (IndexReader reader = searcher.getIndexReader()) {
                // Asking for every live document returns all hits, not just a top page; max(1, …)
                // keeps the count valid on an empty index.
                final TopDocs hits = searcher.search(facets.toLuceneQuery(), Math.max(1, reader.numDocs()));
                final Map<String, Track> corpusById = new HashMap<>(corpus.size());
                for (final Track track : corpus) {
                    // A duplicate id keeps the last track with that id.
                    corpusById.put(track.id(), track);
                }
                final List<Track> ordered = new ArrayList<>(hits.scoreDocs.length);
                for (final ScoreDoc hit : hits.scoreDocs) {
                    final Track track = corpusById.get(reader.storedFields().document(hit.doc).get("id"));
                    if (track != null) {
                        ordered.add(track);
                    }
                }
                return List.copyOf(ordered);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("Unable to search track index", e);
        }
    }
}
