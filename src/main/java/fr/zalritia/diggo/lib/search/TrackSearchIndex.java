package fr.zalritia.diggo.lib.search;

import fr.zalritia.diggo.lib.model.Track;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;

/**
 * In-memory Lucene index of the library's tracks: one document per track
 * ({@link TrackDocumentMapper}), with the facet fields of {@link TrackFacets}.
 * <p>
 * Every {@link #searcher()} call opens a fresh near-real-time reader, which the caller closes
 * (through {@code searcher.getIndexReader()}). {@link #generation()} goes up on each change, so
 * callers can cache figures computed from the index.
 */
public final class TrackSearchIndex implements Closeable {

    /** Suggestions returned at most by {@link #suggest}. */
    private static final int SUGGESTION_LIMIT = 10;

    /** Matching documents read when gathering suggestions. */
    private static final int SUGGESTION_HITS = 500;

    /** Suggested fields, in display order for otherwise equal suggestions. */
    private static final List<String> SUGGEST_FIELDS = List.of("artist", "title", "genre");

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    /**
     * The index lives only in memory. Its content is lost on close and is rebuilt from the track
     * list.
     */
    private final Directory directory = new ByteBuffersDirectory();
    private final IndexWriter writer;
    /** The indexed tracks by id, needed to rebuild a document when its artwork flag changes. */
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();
    /** Artwork presence found by the exact embedded-artwork scan, by track id. */
    private final Map<String, Boolean> exactArtwork = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    public TrackSearchIndex() throws IOException {
        // The query side tokenizes with TrackAnalyzers.tokenize, which uses the same TEXT chain,
        // so typed words match indexed tokens.
        this.writer = new IndexWriter(directory, new IndexWriterConfig(TrackAnalyzers.indexAnalyzer()));
    }

    /** A searcher over a freshly opened reader; the caller closes its reader. */
    public IndexSearcher searcher() throws IOException {
        // A reader opened from the writer also sees changes not yet committed, which is why upsert
        // and delete need no commit. Each unclosed reader stays open.
        return new IndexSearcher(DirectoryReader.open(writer));
    }

    /** Counter raised by every change to the index. */
    public long generation() {
        return generation.get();
    }

    /** Number of indexed tracks. */
    public int numDocs() throws IOException {
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            return reader.numDocs();
        }
    }

    /** Replaces the whole index content with {@code tracks}. */
    public synchronized void rebuild(List<Track> tracks) throws IOException {
        // Everything is deleted and re-added within one synchronized call, and committed once at
        // the end.
        writer.deleteAll();
        this.tracks.clear();
        Set<String> ids = new HashSet<>();
        for (Track track : tracks) {
            // Tracks without an id are skipped, because updateDocument and deleteById find
            // documents only through the id term.
            if (track == null || track.id() == null) {
                continue;
            }
            ids.add(track.id());
            this.tracks.put(track.id(), track);
            writer.addDocument(document(track));
        }
        // Exact artwork facts are kept only for tracks still in the library.
        exactArtwork.keySet().retainAll(ids);
        writer.commit();
        generation.incrementAndGet();
    }

    /** Adds or replaces the document of one track. */
    public synchronized void upsert(Track track) throws IOException {
        tracks.put(track.id(), track);
        // updateDocument deletes every document with this id, then adds the new one. With no
        // existing document it acts as an insert.
        writer.updateDocument(new Term("id", track.id()), document(track));
        generation.incrementAndGet();
    }

    /** Removes the document of one track; an unknown id changes nothing but the generation. */
    public synchronized void deleteById(String id) throws IOException {
        tracks.remove(id);
        exactArtwork.remove(id);
        writer.deleteDocuments(new Term("id", id));
        generation.incrementAndGet();
    }

    /**
     * Records the artwork presence found by the exact artwork scan and re-indexes the tracks whose
     * artwork flag changes with it. Ids not in the index are ignored.
     */
    public synchronized void applyArtworkExact(Map<String, Boolean> artworkById) throws IOException {
        if (artworkById == null || artworkById.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (Map.Entry<String, Boolean> e : artworkById.entrySet()) {
            Track track = tracks.get(e.getKey());
            if (track == null || e.getValue() == null) {
                continue;
            }
            // The flag is read before the new fact is recorded. document(track) then reads the
            // recorded value through hasArtwork, so the put must come first.
            boolean before = hasArtwork(track);
            exactArtwork.put(track.id(), e.getValue());
            // Only tracks whose flag actually changes are re-indexed. The generation rises only if
            // at least one did.
            if (before != e.getValue()) {
                writer.updateDocument(new Term("id", track.id()), document(track));
                changed = true;
            }
        }
        if (changed) {
            generation.incrementAndGet();
        }
    }

    /** Suggestions for a typed prefix over the whole index. */
    public List<TrackSuggestion> suggest(String prefix) throws IOException {
        return suggest(prefix, null);
    }

    /**
     * Suggestions for a typed prefix: artist, title and genre values of the tracks whose suggest
     * field holds every typed word, the last one as a prefix. A {@code null} scope means every
     * track; otherwise only the scope's tracks are considered.
     */
    public List<TrackSuggestion> suggest(String prefix, Collection<Track> scope) throws IOException {
        List<String> tokens = TrackAnalyzers.tokenize(prefix);
        // A null scope means every track. An empty scope means no track and no suggestions.
        if (tokens.isEmpty() || (scope != null && scope.isEmpty())) {
            return List.of();
        }
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        // Every word but the last must appear whole, and the last is a prefix: "daft pu" gives
        // suggest:daft AND suggest:pu*.
        for (int i = 0; i < tokens.size() - 1; i++) {
            query.add(new TermQuery(new Term("suggest", tokens.get(i))), Occur.MUST);
        }
        query.add(new PrefixQuery(new Term("suggest", tokens.getLast())), Occur.MUST);
        if (scope != null) {
            List<BytesRef> ids = scope.stream().filter(t -> t != null && t.id() != null)
                    .map(t -> new BytesRef(t.id())).toList();
            // FILTER restricts matches to the scope's ids without affecting scoring.
            query.add(new TermInSetQuery("id", ids), Occur.FILTER);
        }

        // Keyed by field, NUL, then normalized value, so "Daft Punk" and "daft punk" as artist
        // merge, but the same text as a title counts apart. The first spelling seen is shown.
        // Insertion order is hit order.
        Map<String, Candidate> candidates = new LinkedHashMap<>();
        IndexSearcher searcher = searcher();
        // The searcher's reader is closed here, as searcher() requires of its caller.
        try (DirectoryReader reader = (DirectoryReader) searcher.getIndexReader()) {
            // Only the top 500 hits are read, so counts cover those hits only.
            TopDocs hits = searcher.search(query.build(), SUGGESTION_HITS);
            StoredFields stored = reader.storedFields();
            for (ScoreDoc hit : hits.scoreDocs) {
                Document doc = stored.document(hit.doc);
                for (String field : SUGGEST_FIELDS) {
                    String value = doc.get(field);
                    // The hit matched the suggest field as a whole, but each suggested value must
                    // itself hold every typed word.
                    if (value == null || value.isBlank() || !fieldMatches(value, tokens)) {
                        continue;
                    }
                    String key = field + "\0" + TrackDocumentMapper.normalize(value.strip());
                    candidates.computeIfAbsent(key, k -> new Candidate(field, value.strip(),
                            startsWithFirstToken(value, tokens.getFirst()))).count++;
                }
            }
        }
        // Sort order: values whose first word starts with the first typed word (false sorts first,
        // hence the negation), then more tracks, then artist before title before genre, then text
        // ignoring case.
        return candidates.values().stream()
                .sorted(Comparator.comparing((Candidate c) -> !c.leading)
                        .thenComparing(Comparator.comparingInt((Candidate c) -> c.count).reversed())
                        .thenComparingInt(c -> SUGGEST_FIELDS.indexOf(c.field))
                        .thenComparing(c -> c.text, String.CASE_INSENSITIVE_ORDER))
                .limit(SUGGESTION_LIMIT)
                .map(c -> new TrackSuggestion(c.text, c.field, highlight(c.text, tokens)))
                .toList();
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            writer.close();
        } finally {
            directory.close();
        }
    }

    private Document document(Track track) {
        try {
            // FacetsConfig.build turns the facet fields into indexable doc-values fields. Without
            // it the facet dimensions would not be counted.
            return TrackFacets.config().build(TrackDocumentMapper.toDocument(track, hasArtwork(track)));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Unable to build track document", e);
        }
    }

    private boolean hasArtwork(Track track) {
        Boolean exact = exactArtwork.get(track.id());
        // A recorded scan result overrides the artworkPath guess, including false when a path is
        // set.
        return exact != null ? exact : track.artworkPath() != null;
    }

    /** Every query word is a word of the value; the last one may be a prefix. */
    private static boolean fieldMatches(String value, List<String> queryTokens) {
        List<String> valueTokens = TrackAnalyzers.tokenize(value);
        for (int i = 0; i < queryTokens.size(); i++) {
            String q = queryTokens.get(i);
            boolean last = i == queryTokens.size() - 1;
            boolean found = valueTokens.stream().anyMatch(v -> last ? v.startsWith(q) : v.equals(q));
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWithFirstToken(String value, String firstToken) {
        List<String> valueTokens = TrackAnalyzers.tokenize(value);
        // "da" makes "Daft Punk" leading, since its first analyzed word "daft" starts with the
        // first typed word.
        return !valueTokens.isEmpty() && valueTokens.getFirst().startsWith(firstToken);
    }

    /** HTML-escaped value with every word matching a query word wrapped in {@code <mark>}. */
    static String highlight(String value, List<String> queryTokens) {
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(value);
        int last = 0;
        // queryTokens must not be empty, or getLast throws. suggest returns before calling here in
        // that case.
        String lastToken = queryTokens.getLast();
        List<String> whole = queryTokens.subList(0, queryTokens.size() - 1);
        while (m.find()) {
            out.append(escape(value.substring(last, m.start())));
            String word = m.group();
            // Each word is analyzed like the index, so "Beyoncé" is marked for the typed word
            // "beyonce".
            List<String> analyzed = TrackAnalyzers.tokenize(word);
            boolean hit = analyzed.stream().anyMatch(t -> whole.contains(t) || t.startsWith(lastToken));
            out.append(hit ? "<mark>" + escape(word) + "</mark>" : escape(word));
            last = m.end();
        }
        out.append(escape(value.substring(last)));
        return out.toString();
    }

    /**
     * All five HTML-special characters are escaped, so the value can sit in element text or a
     * quoted attribute without ending it.
     */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** One distinct suggested value and how many matching tracks carry it. */
    private static final class Candidate {
        final String field;
        final String text;
        final boolean leading;
        /**
         * Starts at 0 and is raised once per matching hit after computeIfAbsent, so a new
         * candidate counts its first track.
         */
        int count;

        Candidate(String field, String text, boolean leading) {
            this.field = field;
            this.text = text;
            this.leading = leading;
        }
    }
}
