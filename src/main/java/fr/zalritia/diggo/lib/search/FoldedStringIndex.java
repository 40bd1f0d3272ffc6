/*
 * Builds a Lucene index in a heap-backed directory from id and folded-value pairs at construction,
 * then answers lookups against that fixed snapshot. Each kept entry becomes one document whose id
 * and folded value are stored, untokenized keyword terms, so matching always compares the whole
 * value. Exact and fuzzy lookups share one search helper that reads ids back from stored fields,
 * while duplicate grouping walks the term dictionary directly. Callers must close the instance to
 * release reader, writer and directory.
 */
package fr.zalritia.diggo.lib.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;

/** In-memory index of folded string values, queried exactly or fuzzily. */
public final class FoldedStringIndex implements AutoCloseable {

    static final String ID = "id";
    static final String FOLDED = "folded";

    /**
     * Heap-backed storage: the index exists only for the life of this object and is freed by
     * close.
     */
    private final Directory directory = new ByteBuffersDirectory();
    private final IndexWriter writer;
    private final DirectoryReader reader;
    private final IndexSearcher searcher;

    public FoldedStringIndex(Collection<Entry> entries) throws IOException {
        this.writer = new IndexWriter(directory, new IndexWriterConfig(new KeywordAnalyzer()));
        for (Entry entry : entries) {
            // Null entries, null ids and blank folded values are skipped, so size() can be below
            // entries.size(); duplicate ids are not merged and each becomes its own document.
            if (entry == null || entry.id() == null || isBlank(entry.folded())) continue;
            Document doc = new Document();
            doc.add(new StringField(ID, entry.id(), Field.Store.YES));
            doc.add(new StringField(FOLDED, entry.folded(), Field.Store.YES));
            writer.addDocument(doc);
        }
        // The commit happens before the reader is opened on the writer, and the reader is never
        // reopened, so it sees exactly the entries added above.
        writer.commit();
        this.reader = DirectoryReader.open(writer);
        this.searcher = new IndexSearcher(reader);
    }

    /** @return ids whose whole folded value is identical to the input. */
    public List<String> exactIds(String folded) {
        // Null or blank input returns an empty list without searching.
        if (isBlank(folded)) return List.of();
        return searchIds(new TermQuery(new Term(FOLDED, folded)));
    }

    /** @return ids whose folded value is within {@code maxEdits} (clamped to 0..2) Levenshtein edits. */
    public List<String> fuzzyIds(String folded, int maxEdits) {
        if (isBlank(folded)) return List.of();
        // maxEdits of 5 becomes 2 and -1 becomes 0; with 0 edits the fuzzy query only matches the
        // identical term.
        return searchIds(new FuzzyQuery(new Term(FOLDED, folded), clampEdits(maxEdits)));
    }

    /** @return folded-value groups with at least two ids (exact duplicate groups). */
    public Map<String, List<String>> groupsByExactFolded() {
        try {
            // Merges the per-segment term dictionaries so each distinct folded value is visited
            // once, in sorted byte order; null means no document has the field.
            Terms terms = MultiTerms.getTerms(reader, FOLDED);
            if (terms == null) return Map.of();
            StoredFields stored = reader.storedFields();
            Map<String, List<String>> groups = new LinkedHashMap<>();
            TermsEnum termsEnum = terms.iterator();
            BytesRef term;
            PostingsEnum postings = null;
            while ((term = termsEnum.next()) != null) {
                // docFreq is the number of documents holding the term, and nothing is ever deleted
                // here, so values held by a single id are skipped as non-duplicates.
                if (termsEnum.docFreq() < 2) continue;
                // Reuses the previous PostingsEnum instead of allocating one per term; NONE asks
                // only for document ids.
                postings = termsEnum.postings(postings, PostingsEnum.NONE);
                List<String> ids = new ArrayList<>();
                int doc;
                while ((doc = postings.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
                    ids.add(stored.document(doc).get(ID));
                }
                groups.put(term.utf8ToString(), List.copyOf(ids));
            }
            // The result is unmodifiable and does not keep the sorted term order built in the
            // LinkedHashMap.
            return Map.copyOf(groups);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to group folded terms", e);
        }
    }

    public int size() {
        return reader.numDocs();
    }

    @Override
    public void close() {
        // Closes in reverse order of creation; an exception from one step stops the later closes.
        try { reader.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close folded-string index reader", e); }
        try { writer.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close folded-string index writer", e); }
        try { directory.close(); } catch (IOException e) { throw new UncheckedIOException("Unable to close folded-string index directory", e); }
    }

    private List<String> searchIds(Query query) {
        try {
            // Asks for every document so no match is cut off; the floor of 1 keeps the hit count
            // positive on an empty index, which Lucene's search requires.
            int limit = Math.max(1, reader.numDocs());
            TopDocs hits = searcher.search(query, limit);
            List<String> ids = new ArrayList<>(hits.scoreDocs.length);
            StoredFields stored = reader.storedFields();
            for (ScoreDoc hit : hits.scoreDocs) {
                ids.add(stored.document(hit.doc).get(ID));
            }
            return List.copyOf(ids);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to search folded-string index", e);
        }
    }

    /**
     * Package-visible so TrackSimilarityIndex applies the same bound; 2 is the largest edit
     * distance FuzzyQuery supports.
     */
    static int clampEdits(int maxEdits) {
        if (maxEdits < 0) return 0;
        return Math.min(maxEdits, 2);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public record Entry(String id, String folded) {}
}
