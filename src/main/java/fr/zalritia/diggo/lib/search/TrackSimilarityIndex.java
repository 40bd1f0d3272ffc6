/*
 * Indexes tracks by normalized artist and normalized title in a heap-backed Lucene directory built
 * once at construction, then returns ids of tracks by the same artist whose title is close. Each
 * kept entry becomes one document with both values as untokenized keyword terms and only the id
 * stored. A lookup needs the exact artist term plus at least one title clause: a fuzzy match
 * within the clamped edit count or, for long titles, a shared leading prefix. The edit bound comes
 * from FoldedStringIndex, so both indexes use the same 0..2 range.
 */
package fr.zalritia.diggo.lib.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

/** In-memory index for artist-scoped fuzzy title similarity. */
public final class TrackSimilarityIndex implements AutoCloseable {

    static final String ID = "id";
    static final String ARTIST = "artist.norm";
    static final String TITLE = "title.norm";
    /**
     * A title longer than this also matches any indexed title sharing its first 16 characters,
     * whatever follows them.
     */
    static final int TITLE_PREFIX_LEN = 16;

    private final Directory directory = new ByteBuffersDirectory();
    private final IndexWriter writer;
    private final DirectoryReader reader;
    private final IndexSearcher searcher;

    public TrackSimilarityIndex(Collection<Entry> entries) throws IOException {
        this.writer = new IndexWriter(directory, new IndexWriterConfig(new KeywordAnalyzer()));
        for (Entry entry : entries) {
            // Entries missing an id, artist or title are skipped, since a document lacking either
            // term could never satisfy the two required clauses.
            if (entry == null || entry.id() == null || isBlank(entry.artistNorm()) || isBlank(entry.titleNorm())) continue;
            Document doc = new Document();
            doc.add(new StringField(ID, entry.id(), Field.Store.YES));
            // Only the id is read back, so the normalized values are indexed but not stored.
            doc.add(new StringField(ARTIST, entry.artistNorm(), Field.Store.NO));
            doc.add(new StringField(TITLE, entry.titleNorm(), Field.Store.NO));
            writer.addDocument(doc);
        }
        writer.commit();
        this.reader = DirectoryReader.open(writer);
        this.searcher = new IndexSearcher(reader);
    }

    /**
     * @return ids with the same normalized artist and a normalized title that is
     *         fuzzily close or, for long titles, shares the same leading prefix.
     */
    public List<String> similarTitleIds(String artistNorm, String titleNorm, int maxEdits) {
        if (isBlank(artistNorm) || isBlank(titleNorm)) return List.of();
        int edits = FoldedStringIndex.clampEdits(maxEdits);
        BooleanQuery.Builder title = new BooleanQuery.Builder()
                .add(new FuzzyQuery(new Term(TITLE, titleNorm), edits), BooleanClause.Occur.SHOULD);
        // Strictly longer: a 16-character title gets only the fuzzy clause, because its prefix
        // would be the whole title.
        if (titleNorm.length() > TITLE_PREFIX_LEN) {
            title.add(new PrefixQuery(new Term(TITLE, titleNorm.substring(0, TITLE_PREFIX_LEN))), BooleanClause.Occur.SHOULD);
        }
        // Both title clauses are SHOULD, so this requires at least one of them to match.
        title.setMinimumNumberShouldMatch(1);

        // The artist must match exactly; the queried track itself is returned too when it was
        // indexed with the same values.
        BooleanQuery.Builder query = new BooleanQuery.Builder()
                .add(new TermQuery(new Term(ARTIST, artistNorm)), BooleanClause.Occur.MUST)
                .add(title.build(), BooleanClause.Occur.MUST);
        try {
            // Same sizing as FoldedStringIndex: every document can be returned, and the floor of 1
            // keeps an empty index searchable.
            int limit = Math.max(1, reader.numDocs());
            TopDocs hits = searcher.search(query.build(), limit);
            List<String> ids = new ArrayList<>(hits.scoreDocs.length);
            StoredFields stored = reader.storedFields();
            for (ScoreDoc hit : hits.scoreDocs) {
                ids.add(stored.document(hit.doc).get(ID));
            }
            return List.copyOf(ids);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to search track similarity index", e);
        }
    }

    @Override
    public void close() {
        // Closes reader, writer, then directory; an exception from one step stops the later
        // closes.
        try { reader.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close track similarity index reader", e); }
        try { writer.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close track similarity index writer", e); }
        try { directory.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close track similarity index directory", e); }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public record Entry(String id, String artistNorm, String titleNorm) {}
}
