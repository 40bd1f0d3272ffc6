package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.ElisionFilter;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-text search over the Help pages, backed by an in-memory Lucene index per language.
 *
 * <p>Articles and their sections are indexed as separate documents. Query words are stemmed and
 * accent-folded, the title and headings are weighted above the body, and a multi-word query first
 * requires every word; only when that strict pass finds nothing does a pass that needs at least one
 * word run.
 */
public final class HelpSearchService {

    private static final Logger log = LoggerFactory.getLogger(HelpSearchService.class);

    // Index field names and hit kinds. {@code F_ALL} is the unstemmed, folded search field.
    private static final String F_SLUG = "slug";
    private static final String F_TITLE = "title";
    private static final String F_HEADINGS = "headings";
    private static final String F_BODY = "body";
    private static final String F_KIND = "kind";
    private static final String F_ANCHOR = "anchor";
    private static final String F_ARTICLE_TITLE = "articleTitle";
    private static final String ARTICLE = "article";
    private static final String SECTION = "section";
    private static final String F_ALL = "all";
    // A pasted sentence must not become a huge boolean clause set: only the first words are used.
    private static final int MAX_TOKENS = 12;
    /** Maximum number of leading articles in the excerpts. */
    private static final int LEAD_ARTICLES = 2;
    /** Slug prefix of the release notes, ranked after the how-to articles. */
    private static final String RELEASE_PREFIX = HelpDocsService.releaseSlug("");
    /** Matching sections kept per leading article in the excerpts. */
    private static final int SECTIONS_PER_ARTICLE = 2;
    // Snippet window (characters) around the best match in the matched text.
    private static final int SNIPPET_BEFORE = 60;
    private static final int SNIPPET_AFTER = 150;

    private final HelpDocsService docs;
    /** One lazily-built index per normalized language. */
    private final Map<String, LangIndex> indexes = new ConcurrentHashMap<>();

    public HelpSearchService(HelpDocsService docs) {
        this.docs = Objects.requireNonNull(docs, "docs must not be null");
    }

    /** Full-text article search. */
    public List<HelpSearchHit> search(String lang, String query, int max) {
        return run(lang, query, max, ARTICLE).stream()
                .map(h -> new HelpSearchHit(h.doc.get(F_SLUG), h.doc.get(F_TITLE), h.snippet, h.score))
                .toList();
    }

    /**
     * Runs one AND-then-OR relevance search of {@code kind}. The OR pass runs only when the AND
     * pass finds nothing, so a strong match is never diluted by weak ones.
     */
    private List<RawHit> run(String lang, String query, int max, String kind) {
        if (query == null || query.isBlank() || max <= 0) {
            return List.of();
        }
        // The index is built once per normalized language on first use; computeIfAbsent keeps
        // concurrent first searches from building it twice.
        var index = indexes.computeIfAbsent(HelpDocsService.normalizeLang(lang), this::build);
        List<String> tokens = index.words(query);
        if (tokens.isEmpty()) {
            return List.of();
        }
        try {
            List<RawHit> hits = index.run(tokens, /* allWords */ true, max, kind);
            // A single-word query skips the OR pass, because with one clause it would match
            // exactly what the AND pass already missed.
            if (hits.isEmpty() && tokens.size() > 1) {
                hits = index.run(tokens, /* allWords */ false, max, kind);
            }
            return hits;
        } catch (IOException e) {
            throw new UncheckedIOException("Help search failed", e);
        }
    }

    /** A matched indexed row; its stored fields depend on the hit kind. */
    private record RawHit(Document doc, String snippet, float score) {
    }

    /** Section-level search: one hit per matching section. */
    public List<HelpSectionHit> searchSections(String lang, String query, int max) {
        return run(lang, query, max, SECTION).stream()
                .map(h -> new HelpSectionHit(
                        h.doc.get(F_SLUG),
                        h.doc.get(F_ANCHOR),
                        h.doc.get(F_ARTICLE_TITLE),
                        h.doc.get(F_TITLE),
                        h.snippet,
                        h.score))
                .toList();
    }

    /**
     * Help excerpts for a query: the leading articles, each with up to {@link #SECTIONS_PER_ARTICLE}
     * of its matching sections (or its whole text when none of its sections matches), then the
     * remaining matching sections, at most {@code max} in total.
     */
    public List<HelpExcerpt> excerpts(String lang, String query, int max) {
        String normalized = HelpDocsService.normalizeLang(lang);
        // How-to articles come first, release notes after them; the article side is capped at
        // {@link #LEAD_ARTICLES}.
        List<RawHit> articles = howToFirst(run(normalized, query, 6, ARTICLE)).stream()
                .limit(Math.min(max, LEAD_ARTICLES)).toList();
        // Sections are over-fetched four times the cap so that each leading article can still find
        // its own sections after filtering by slug. For example, max 5 fetches up to 20 sections.
        List<RawHit> sections = howToFirst(run(normalized, query, max * 4, SECTION));
        if (articles.isEmpty() && sections.isEmpty()) {
            return List.of();
        }
        // This is the same index that run() has just built or reused for this language, so the
        // stored texts match the hits.
        LangIndex index = indexes.computeIfAbsent(normalized, this::build);
        List<HelpExcerpt> out = new ArrayList<>();

        for (RawHit article : articles) {
            String slug = article.doc.get(F_SLUG);
            String title = article.doc.get(F_TITLE);
            List<RawHit> own = sections.stream()
                    .filter(section -> slug.equals(section.doc.get(F_SLUG)))
                    .limit(SECTIONS_PER_ARTICLE).toList();
            // Without a matching section, the whole article text is used.
            if (own.isEmpty()) {
                // The article row is used for both the article and the section title, and its
                // anchor is null, so isSame never treats it as a section.
                out.add(new HelpExcerpt(slug, null, title, title, index.texts.get(slug)));
            } else {
                for (RawHit section : own) {
                    out.add(sectionExcerpt(index, section));
                }
            }
        }
        // The other matching sections follow, each at most once.
        for (RawHit h : sections) {
            // This is a linear scan of the output for each section. It is fine because out never
            // exceeds about LEAD_ARTICLES * SECTIONS_PER_ARTICLE plus max * 4 entries.
            if (out.stream().noneMatch(e -> isSame(e, h))) {
                out.add(sectionExcerpt(index, h));
            }
        }
        // Leading articles can add more than max entries, for example 2 articles with 2 sections
        // each against a max of 3, so the list is cut here.
        return List.copyOf(out.subList(0, Math.min(max, out.size())));
    }

    /** Stable sort moving release notes below the genuine how-to articles, order kept on each side. */
    private static List<RawHit> howToFirst(List<RawHit> hits) {
        List<RawHit> out = new ArrayList<>(hits.size());
        hits.stream().filter(h -> !isReleaseNotes(h)).forEach(out::add);
        hits.stream().filter(HelpSearchService::isReleaseNotes).forEach(out::add);
        return out;
    }

    private static boolean isReleaseNotes(RawHit hit) {
        // Every indexed row stores its slug, so the slug field is never null here.
        return hit.doc.get(F_SLUG).startsWith(RELEASE_PREFIX);
    }

    private static boolean isSame(HelpExcerpt a, RawHit b) {
        return a.slug().equals(b.doc.get(F_SLUG)) && Objects.equals(a.anchor(), b.doc.get(F_ANCHOR));
    }

    private static HelpExcerpt sectionExcerpt(LangIndex index, RawHit h) {
        String slug = h.doc.get(F_SLUG);
        String anchor = h.doc.get(F_ANCHOR);
        // The key must match the one built in LangIndex, slug + "#" + anchor, or the text lookup
        // returns null.
        return new HelpExcerpt(slug, anchor, h.doc.get(F_ARTICLE_TITLE), h.doc.get(F_TITLE), index.texts.get(slug + "#" + anchor));
    }

    /** The backing docs service. */
    public HelpDocsService docs() {
        return docs;
    }

    /** Builds the per-language index from the searchable documents of {@code lang}. */
    private LangIndex build(String lang) {
        long started = System.nanoTime();
        LangIndex index = new LangIndex(lang, docs.searchableDocuments(lang));
        log.debug("Help search index for '{}' built: {} articles in {}",
                lang, index.texts.size(),
                DurationFormat.formatElapsed((System.nanoTime() - started) / 1_000_000L));
        return index;
    }

    /** Per-field Lucene analysis for one language, frozen into a read-only index. */
    private static final class LangIndex {

        private final String lang;
        private final Analyzer stemAnalyzer;
        private final Analyzer foldAnalyzer;
        private final Analyzer rawAnalyzer;
        private final Analyzer indexAnalyzer;
        // Plain (unstemmed, unfolded) text per key (an article slug, or slug#anchor for a section),
        // for snippet highlighting.
        private final Map<String, String> texts = new HashMap<>();
        private final Directory directory = new ByteBuffersDirectory();
        private final IndexSearcher searcher;

        LangIndex(String lang, List<HelpDocsService.HelpDocument> documents) {
            this.lang = lang;
            this.stemAnalyzer = stemAnalyzer(lang);
            this.foldAnalyzer = foldAnalyzer(lang, true);
            // Only French query words stay unfolded for the stemmer; other languages keep the
            // folded words.
            this.rawAnalyzer = "fr".equals(lang) ? foldAnalyzer(lang, false) : foldAnalyzer;
            // body/title/headings are stemmed; the ALL field is only lowercased/folded.
            this.indexAnalyzer = new PerFieldAnalyzerWrapper(stemAnalyzer, Map.of(F_ALL, foldAnalyzer));
            try {
                try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(indexAnalyzer))) {
                    for (HelpDocsService.HelpDocument d : documents) {
                        // The summary is prepended so it is both searchable and part of the
                        // snippet text. A blank summary adds no leading newline.
                        String body = d.summary().isBlank() ? d.text() : d.summary() + "\n" + d.text();
                        texts.put(d.slug(), body);
                        Document doc = new Document();
                        // The kind field is unstored and only filters hits, so articles and
                        // sections share a single index without mixing in the results.
                        doc.add(new StringField(F_KIND, ARTICLE, Field.Store.NO));
                        doc.add(new StringField(F_SLUG, d.slug(), Field.Store.YES));
                        doc.add(new TextField(F_TITLE, d.title(), Field.Store.YES));
                        doc.add(new TextField(F_HEADINGS, d.headings(), Field.Store.NO));
                        doc.add(new TextField(F_BODY, body, Field.Store.NO));
                        doc.add(new TextField(F_ALL, d.title() + "\n" + d.headings() + "\n" + body, Field.Store.NO));
                        writer.addDocument(doc);
                        // Each section is also indexed as its own document; its headings field
                        // carries the article title.
                        for (HelpDocsService.HelpSection section : d.sections()) {
                            String key = d.slug() + "#" + section.anchor();
                            texts.put(key, section.text());
                            Document sd = new Document();
                            sd.add(new StringField(F_KIND, SECTION, Field.Store.NO));
                            sd.add(new StringField(F_SLUG, d.slug(), Field.Store.YES));
                            sd.add(new StringField(F_ANCHOR, section.anchor(), Field.Store.YES));
                            sd.add(new StoredField(F_ARTICLE_TITLE, d.title()));
                            sd.add(new TextField(F_TITLE, section.title(), Field.Store.YES));
                            // A section carries its parent article's title as a heading, so a
                            // query on the article name also finds its sections with a
                            // heading-level boost.
                            sd.add(new TextField(F_HEADINGS, d.title(), Field.Store.NO));
                            sd.add(new TextField(F_BODY, section.text(), Field.Store.NO));
                            sd.add(new TextField(F_ALL,
                                    section.title() + "\n" + d.title() + "\n" + section.text(),
                                    Field.Store.NO));
                            writer.addDocument(sd);
                        }
                    }
                }
                // The reader opens only after the writer has closed and committed. Opening it
                // earlier would show an empty index.
                this.searcher = new IndexSearcher(DirectoryReader.open(directory));
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to build the Help search index", e);
            }
        }

        /** Lowercased tokens of a query, unfolded in French; {@link #folded} gives their {@link #F_ALL} form. */
        List<String> words(String query) {
            List<String> words = HelpSearchService.analyze(rawAnalyzer, F_ALL, query);
            // When more words arrive than MAX_TOKENS, only the first 12 are kept.
            return words.size() > MAX_TOKENS ? words.subList(0, MAX_TOKENS) : words;
        }

        /**
         * Runs one relevance pass of {@code kind}. Every token group is required when
         * {@code allWords} is true; at least one group must match otherwise.
         */
        List<RawHit> run(List<String> tokens, boolean allWords, int max, String kind) throws IOException {
            BooleanQuery.Builder words = new BooleanQuery.Builder();
            int clauses = 0;
            for (int i = 0; i < tokens.size(); i++) {
                Query group = tokenQuery(tokens.get(i), /* last */ i == tokens.size() - 1);
                if (group != null) {
                    words.add(group, allWords ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
                    clauses++;
                }
            }
            // If every token produced no clauses, an empty BooleanQuery would match nothing, so
            // the pass returns early.
            if (clauses == 0) {
                return List.of();
            }
            if (!allWords) {
                // In the OR pass all clauses are SHOULD, and requiring one of them keeps the
                // filter clause alone from matching every document of that kind.
                words.setMinimumNumberShouldMatch(1);
            }
            // Intersect the scored word query with the unscored kind filter so ranking selects only
            // the requested article/section population.
            Query root = new BooleanQuery.Builder()
                    .add(words.build(), BooleanClause.Occur.MUST)
                    .add(new TermQuery(new Term(F_KIND, kind)), BooleanClause.Occur.FILTER)
                    .build();
            List<RawHit> hits = new ArrayList<>();
            List<String> foldedTokens = tokens.stream().map(this::folded).toList();
            for (ScoreDoc sd : searcher.search(root, max).scoreDocs) {
                Document doc = searcher.storedFields().document(sd.doc);
                // The snippet comes from the plain text of the matched entry: the whole article or
                // the section text.
                String key = SECTION.equals(kind) ? doc.get(F_SLUG) + "#" + doc.get(F_ANCHOR) : doc.get(F_SLUG);
                // If a stored text is missing, the lookup returns null and Snippets.of would fail,
                // so the texts map and the indexed rows must stay in step.
                hits.add(new RawHit(doc, Snippets.of(texts.get(key), foldedTokens), sd.score));
            }
            return hits;
        }

        /** The folded {@link #F_ALL} form of one lowercased query token. */
        private String folded(String token) {
            List<String> f = HelpSearchService.analyze(foldAnalyzer, F_ALL, token);
            return f.isEmpty() ? token : String.join("", f);
        }

        /**
         * Weighted clauses for one query token; {@code last} also accepts a typing prefix. Exact
         * matches dominate, and misspellings are low-weight hints only.
         */
        private Query tokenQuery(String token, boolean last) {
            BooleanQuery.Builder group = new BooleanQuery.Builder();
            boolean any = false;
            String literal = folded(token);
            // The stemmer may drop a stop word entirely, which yields no stems. Only the literal
            // and prefix clauses can then cover the token.
            for (String stem : HelpSearchService.analyze(stemAnalyzer, F_BODY, token)) {
                group.add(boost(new TermQuery(new Term(F_TITLE, stem)), 4f), BooleanClause.Occur.SHOULD);
                group.add(boost(new TermQuery(new Term(F_HEADINGS, stem)), 2.5f), BooleanClause.Occur.SHOULD);
                group.add(new TermQuery(new Term(F_BODY, stem)), BooleanClause.Occur.SHOULD);
                any = true;
            }
            // A stop word that is not the last token gets no clauses at all, so it is not required
            // in the AND pass.
            if (any || last) {
                // The literal (folded, unstemmed) form, e.g. for proper nouns and acronyms.
                group.add(boost(new TermQuery(new Term(F_ALL, literal)), 0.5f), BooleanClause.Occur.SHOULD);
                any = true;
            }
            // The last word may be a prefix the user is still typing.
            if (last) {
                group.add(boost(new PrefixQuery(new Term(F_ALL, literal)), 0.7f), BooleanClause.Occur.SHOULD);
            }
            // Tolerates one typo on longer words, at a low weight.
            if (any && literal.length() >= 5) {
                // The boosts are 4 for the title, 2.5 for headings, 1 for the body, 0.7 for a
                // prefix, 0.5 for the literal form and 0.2 for a fuzzy match.
                group.add(boost(new FuzzyQuery(new Term(F_ALL, literal), 1), 0.2f), BooleanClause.Occur.SHOULD);
            }
            return any ? group.build() : null;
        }

        private static Query boost(Query q, float boost) {
            return new BoostQuery(q, boost);
        }

        @Override
        public String toString() {
            return "LangIndex[" + lang + ", " + texts.size() + " articles]";
        }
    }

    /** Stemming + stop words + ASCII folding, per language. */
    private static Analyzer stemAnalyzer(String lang) {
        boolean french = "fr".equals(lang);
        CharArraySet stop = french ? FrenchAnalyzer.getDefaultStopSet() : EnglishAnalyzer.getDefaultStopSet();
        return new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                Tokenizer source = new StandardTokenizer();
                TokenStream stream = source;
                if (french) {
                    stream = new ElisionFilter(stream, FrenchAnalyzer.DEFAULT_ARTICLES);
                }
                // Stop words are removed after lowercasing, so capitalized stop words are removed
                // too.
                stream = new org.apache.lucene.analysis.LowerCaseFilter(stream);
                stream = new StopFilter(stream, stop);
                stream = french ? new FrenchLightStemFilter(stream) : new PorterStemFilter(stream);
                // Folding comes after stemming so the French stemmer still sees accented endings.
                return new TokenStreamComponents(source, new ASCIIFoldingFilter(stream));
            }
        };
    }

    /**
     * No stemming, but accent- and case-folding: proper nouns must keep their literal form. Without
     * {@code fold} it only lowercases, as the stemmer's query input: the French stemmer needs
     * accented endings.
     */
    private static Analyzer foldAnalyzer(String lang, boolean fold) {
        boolean french = "fr".equals(lang);
        return new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                Tokenizer source = new StandardTokenizer();
                TokenStream stream = source;
                if (french) {
                    stream = new ElisionFilter(stream, FrenchAnalyzer.DEFAULT_ARTICLES);
                }
                TokenStream lower = new org.apache.lucene.analysis.LowerCaseFilter(stream);
                return new TokenStreamComponents(source, fold ? new ASCIIFoldingFilter(lower) : lower);
            }
        };
    }

    /** Tokens an analyzer produces for {@code text} (the query side of one field). */
    private static List<String> analyze(Analyzer analyzer, String field, String text) {
        List<String> out = new ArrayList<>();
        try (TokenStream stream = analyzer.tokenStream(field, text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // The TokenStream contract requires reset() before incrementToken() and end() before
            // close.
            stream.reset();
            while (stream.incrementToken()) {
                out.add(term.toString());
            }
            stream.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Builds HTML snippets from raw text around the best diacritic-tolerant hit. */
    static final class Snippets {

        private Snippets() {
        }

        /** An HTML snippet around the best cluster of {@code tokens} in {@code text}, {@code <mark>}ed. */
        static String of(String text, List<String> tokens) {
            // All whitespace is collapsed to single spaces, so the word-boundary loops below need
            // only test for ' '.
            String flat = text.replaceAll("\\s+", " ").trim();
            // fold keeps one character per character, so match offsets in the folded text index
            // the flat text directly.
            String folded = fold(flat);
            List<int[]> matches = matches(flat, folded, tokens); // [start, end] character ranges

            int from;
            int to;
            if (matches.isEmpty()) {
                // No literal match: show the start of the text.
                from = 0;
                // With no match, the window covers the first 210 characters.
                to = Math.min(flat.length(), SNIPPET_BEFORE + SNIPPET_AFTER);
            } else {
                // Centre the window on the hit with the densest neighbourhood.
                int best = matches.get(0)[0];
                int bestScore = -1;
                for (int[] m : matches) {
                    int score = 0;
                    for (int[] other : matches) {
                        // A hit's score counts the matches from 60 characters before it to 150
                        // after it, which is the same window that is displayed. A strict >
                        // comparison lets the earliest hit win ties.
                        if (other[0] >= m[0] - SNIPPET_BEFORE && other[0] <= m[0] + SNIPPET_AFTER) {
                            score++;
                        }
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = m[0];
                    }
                }
                from = Math.max(0, best - SNIPPET_BEFORE);
                to = Math.min(flat.length(), best + SNIPPET_AFTER);
            }
            // Align to whitespace so the snippet never starts or ends mid-word.
            while (from > 0 && from < flat.length() && flat.charAt(from - 1) != ' ') {
                from++;
            }
            while (to < flat.length() && flat.charAt(to) != ' ') {
                // If the window holds no space before from, the trim is abandoned and the window
                // grows up to SNIPPET_AFTER characters, which can end mid-word.
                if (--to <= from) {
                    to = Math.min(flat.length(), from + SNIPPET_AFTER);
                    break;
                }
            }

            StringBuilder html = new StringBuilder();
            if (from > 0) {
                html.append("… ");
            }
            int cursor = from;
            for (int[] m : matches) {
                // Matches that cross the window edges are left unmarked. Matches arrive in
                // ascending order, so cursor never moves backwards.
                if (m[0] < from || m[1] > to) {
                    continue;
                }
                html.append(escape(flat.substring(cursor, m[0])));
                html.append("<mark>").append(escape(flat.substring(m[0], m[1]))).append("</mark>");
                cursor = m[1];
            }
            html.append(escape(flat.substring(cursor, to)));
            if (to < flat.length()) {
                html.append(" …");
            }
            return html.toString();
        }

        /** Ranges of every folded word that starts with one of {@code tokens}. */
        private static List<int[]> matches(String flat, String folded, List<String> tokens) {
            List<int[]> out = new ArrayList<>();
            int i = 0;
            while (i < folded.length()) {
                if (!Character.isLetterOrDigit(folded.charAt(i)) || (i > 0 && Character.isLetterOrDigit(folded.charAt(i - 1)))) {
                    i++;
                    continue;
                }
                int end = i;
                while (end < folded.length() && Character.isLetterOrDigit(folded.charAt(end))) {
                    end++;
                }
                String word = folded.substring(i, end);
                for (String token : tokens) {
                    // This is a prefix test, so "index" also marks "indexing". Query tokens are
                    // already folded and lowercased by the fold analyzer.
                    if (word.startsWith(token)) {
                        out.add(new int[]{i, end});
                        break;
                    }
                }
                i = end;
            }
            return out;
        }

        /** Folds each character to its lowercase base letter, keeping the string length aligned. */
        private static String fold(String s) {
            StringBuilder out = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                // After NFD the first character is the base letter and the combining marks are
                // dropped; for example "é" becomes "e".
                char base = d.isEmpty() ? c : d.charAt(0);
                // Character.toLowerCase on a single char keeps the length at one, unlike
                // String.toLowerCase, which can change the length.
                out.append(Character.toLowerCase(base));
            }
            return out.toString();
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
