package fr.zalritia.diggo.lib.search;

import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Translates Diggo tokens into Lucene {@link Query} instances (free text + {@code field:value} qualifiers).
 * <p>
 * This class is stateless and deterministic.
 */
public final class DiggoLuceneQueryBuilder {
    /**
     * Value indexed in every "*.present" field; missingQuery and addedQuery both test for this
     * exact term.
     */
    private static final String PRESENT = "true";

    private DiggoLuceneQueryBuilder() {
        // Utility class
    }

    /**
     * Build a Lucene query from user input.
     *
     * @param query user query (may be null/empty)
     * @return a Lucene query; never null
     */
    public static Query build(String query) {
        // Blank input means "no constraint", so it matches everything rather than nothing.
        if (query == null || query.isBlank()) {
            return new MatchAllDocsQuery();
        }

        // Without a colon the input cannot hold a field qualifier, so it takes the free-text-only
        // path and skips field parsing.
        if (!query.contains(":")) {
            // Free text only: every positive token must match, negated tokens are excluded.
            List<AnalyzedToken> mustFreeText = new ArrayList<>();
            List<Query> mustNot = new ArrayList<>();
            for (String token : DiggoQueryTokenizer.tokenize(query)) {
                boolean neg = token.startsWith("-");
                // A leading '+' is dropped and treats the token as positive; a lone "-" or "+"
                // leaves an empty term that is skipped.
                String t = neg || token.startsWith("+") ? token.substring(1) : token;
                if (t.isEmpty()) {
                    continue;
                }
                List<AnalyzedToken> analyzed = analyzedTokens(t);
                // Null means the term analysed to nothing or was a bare "~". A positive one
                // empties the result, while a negated one excludes nothing and is dropped.
                if (analyzed == null) {
                    if (!neg) {
                        // MatchNone in a must-clause matches nothing, so the whole query is MatchNone.
                        return noDocs("empty analyzed term");
                    }
                    continue;
                }
                if (neg) {
                    mustNot.add(freeTextFromTokens(analyzed, false));
                } else {
                    // Positive tokens are pooled so the prefix match applies only to the very last
                    // token of the whole input, not to the last of each raw token.
                    mustFreeText.addAll(analyzed);
                }
            }
            if (mustFreeText.isEmpty() && mustNot.isEmpty()) {
                return new MatchAllDocsQuery();
            }
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            // Only negated tokens remain, and a query made only of MUST_NOT clauses matches
            // nothing, so MatchAll anchors it.
            if (mustFreeText.isEmpty()) {
                b.add(new MatchAllDocsQuery(), Occur.MUST);
            } else {
                b.add(freeTextFromTokens(mustFreeText, true), Occur.MUST);
            }
            for (Query q : mustNot) {
                b.add(q, Occur.MUST_NOT);
            }
            return b.build();
        }

        // Mixed input: tokens with a colon become field clauses and the rest are handled as free
        // text.
        return buildStructuredTokens(DiggoQueryTokenizer.tokenize(query));
    }

    /**
     * Build a Lucene query combining free text (optional) with programmatic {@code field -> values} filters.
     * Free text is matched across the default text fields; filters are attached as non-scoring
     * {@link Occur#FILTER} clauses.
     *
     * @param freeText free text query (may be null/blank)
     * @param filters  field name to list of values (OR within a field, AND across fields)
     * @return a Lucene query; never null
     */
    public static Query buildStructured(String freeText, Map<String, List<String>> filters) {
        return buildStructured(freeText, filters, Map.of());
    }

    /**
     * Build a Lucene query combining free text (optional) with programmatic {@code field -> values} filters
     * and {@code field -> values} exclusions. Exclusions are ANDed {@link Occur#MUST_NOT} clauses
     * (OR within a field, NOT (A OR B) across fields), so they never affect scoring.
     *
     * @param freeText free text query (may be null/blank)
     * @param filters  field name to list of values (OR within a field, AND across fields)
     * @param mustNots field name to list of values to exclude (same OR/AND semantics as {@code filters})
     * @return a Lucene query; never null
     */
    public static Query buildStructured(String freeText, Map<String, List<String>> filters, Map<String, List<String>> mustNots) {
        return buildStructured(freeText, filters, mustNots, List.of());
    }

    /**
     * Like {@link #buildStructured(String, Map, Map)}, but also takes free-text <em>exclusion</em>
     * terms: each value is excluded like typing {@code -term} into the free-text box. Terms that
     * analyse to nothing, or reduce to MatchAll, are skipped.
     *
     * @param freeText         free text query (may be null/blank)
     * @param filters          field name to list of values (OR within a field, AND across fields)
     * @param mustNots         field name to list of values to exclude
     * @param freeTextMustNots free-text terms to exclude
     * @return a Lucene query; never null
     */
    public static Query buildStructured(String freeText, Map<String, List<String>> filters,
                                        Map<String, List<String>> mustNots, List<String> freeTextMustNots) {
        Query ft = analyzedFreeText(freeText);
        // MatchNone from analysis counts as free text, so it becomes a MUST clause and the result
        // matches nothing.
        boolean hasFreeText = !(ft instanceof MatchAllDocsQuery);

        BooleanQuery.Builder b = new BooleanQuery.Builder();
        if (hasFreeText) {
            b.add(ft, Occur.MUST);
        }

        int filterClauses = 0;
        if (filters != null) {
            for (Map.Entry<String, List<String>> e : filters.entrySet()) {
                Query fq = fieldFilter(e.getKey(), e.getValue());
                if (fq == null) {
                    continue;
                }
                if (fq instanceof MatchNoDocsQuery) {
                    // Filters are ANDed, so one filter that can match nothing empties the whole
                    // result.
                    return fq; // any contradictory filter short-circuits to a match-none query
                }
                b.add(fq, Occur.FILTER);
                filterClauses++;
            }
        }

        int notClauses = 0;
        if (mustNots != null) {
            for (Map.Entry<String, List<String>> e : mustNots.entrySet()) {
                Query nq = fieldFilter(e.getKey(), e.getValue());
                // Excluding a MatchNone value removes nothing, so it is dropped rather than added
                // as a dead clause.
                if (nq == null || nq instanceof MatchNoDocsQuery) {
                    continue;
                }
                b.add(nq, Occur.MUST_NOT);
                notClauses++;
            }
        }

        if (freeTextMustNots != null) {
            for (String excluded : freeTextMustNots) {
                List<AnalyzedToken> analyzed = analyzedTokens(excluded);
                if (analyzed == null) {
                    continue;
                }
                Query nq = freeTextFromTokens(analyzed, false);
                // An empty term reduces to MatchAll; excluding it would remove every document, so skip it
                if (nq instanceof MatchAllDocsQuery || nq instanceof MatchNoDocsQuery) {
                    continue;
                }
                b.add(nq, Occur.MUST_NOT);
                notClauses++;
            }
        }

        // Null, empty or all-skipped inputs reduce to MatchAll.
        if (!hasFreeText && filterClauses == 0 && notClauses == 0) {
            return new MatchAllDocsQuery();
        }
        // A boolean query whose only clauses are MUST_NOT matches nothing;
        // anchor it on MatchAll so excluding-only filters behave as expected
        if (!hasFreeText && filterClauses == 0 && notClauses > 0) {
            b.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        // Bare free text is returned unwrapped to avoid a one-clause boolean.
        if (hasFreeText && filterClauses == 0 && notClauses == 0) {
            return ft;
        }
        return b.build();
    }

    /**
     * Returns MatchAll for blank input or when no tokens remain, and MatchNone as soon as any raw
     * token analyses to nothing.
     */
    private static Query analyzedFreeText(String freeText) {
        if (freeText == null || freeText.isBlank()) {
            return new MatchAllDocsQuery();
        }
        List<AnalyzedToken> analyzedTokens = new ArrayList<>();
        for (String rawToken : DiggoQueryTokenizer.tokenize(freeText)) {
            List<AnalyzedToken> analyzed = analyzedTokens(rawToken);
            if (analyzed == null) {
                return noDocs("empty analyzed term");
            }
            analyzedTokens.addAll(analyzed);
        }
        if (analyzedTokens.isEmpty()) {
            return new MatchAllDocsQuery();
        }
        return freeTextFromTokens(analyzedTokens, true);
    }

    /**
     * Analyse one raw free-text token, detecting a trailing {@code ~}. Returns {@code null} when the
     * term analyses to no tokens or is a bare {@code ~} (both match nothing); an empty list means an
     * empty term, which adds no tokens.
     */
    private static List<AnalyzedToken> analyzedTokens(String rawToken) {
        boolean fuzzy = rawToken.endsWith("~");
        String m = fuzzy ? rawToken.substring(0, rawToken.length() - 1) : rawToken;
        m = DiggoQueryTokenizer.stripQuotes(m);
        if (m.isEmpty()) {
            // For example "~" gives null (matches nothing), while "\"\"" gives an empty list (no
            // tokens).
            return fuzzy ? null : List.of(); // a bare `~` matches nothing, an empty term adds no tokens
        }
        List<String> analyzed = TrackAnalyzers.tokenize(m);
        if (analyzed.isEmpty()) {
            return null; // analyses to nothing — matches nothing
        }
        List<AnalyzedToken> tokens = new ArrayList<>(analyzed.size());
        for (String token : analyzed) {
            tokens.add(new AnalyzedToken(token, fuzzy));
        }
        return tokens;
    }

    /**
     * Combine analysed free-text tokens with AND semantics. When {@code prefixLast} is true the
     * final token also matches as a prefix, so a term being typed still hits as the user types; the
     * prefix clause is down-boosted so exact matches keep the scoring lead.
     */
    private static Query freeTextFromTokens(List<AnalyzedToken> tokens, boolean prefixLast) {
        if (tokens.isEmpty()) {
            return new MatchAllDocsQuery();
        }
        List<Query> perToken = new ArrayList<>(tokens.size());
        for (int i = 0; i < tokens.size(); i++) {
            AnalyzedToken token = tokens.get(i);
            // Fuzzy tokens never get a prefix clause, even in last position.
            boolean isLast = prefixLast && !token.fuzzy() && (i == tokens.size() - 1);
            perToken.add(freeTextQuery(token.token(), token.fuzzy(), isLast));
        }
        if (perToken.size() == 1) {
            // A single token is returned unwrapped rather than as a one-clause AND.
            return perToken.getFirst();
        }
        BooleanQuery.Builder and = new BooleanQuery.Builder();
        for (Query q : perToken) {
            and.add(q, Occur.MUST);
        }
        return and.build();
    }

    private record AnalyzedToken(String token, boolean fuzzy) {
    }

    /** Build the ANDed filter clause for one field's selected values (OR within the field). */
    private static Query fieldFilter(String key, List<String> values) {
        // Null means "no filter for this field". Callers skip it, unlike MatchNone, which means
        // "cannot match".
        if (key == null || key.isBlank() || values == null || values.isEmpty()) {
            return null;
        }
        List<Query> parts = new ArrayList<>();
        for (String v : values) {
            // A null value is treated as "", which for most fields asks for documents missing that
            // field.
            Query q = fieldQuery(key, v == null ? "" : v);
            if (!(q instanceof MatchNoDocsQuery)) {
                parts.add(q);
            }
        }
        if (parts.isEmpty()) {
            // Every value for this field was invalid, so the OR cannot match anything.
            return noDocs("empty field filter: " + key);
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        BooleanQuery.Builder or = new BooleanQuery.Builder();
        for (Query q : parts) {
            or.add(q, Occur.SHOULD);
        }
        // With at least one SHOULD required, the OR is a real constraint even when the query is
        // nested.
        or.setMinimumNumberShouldMatch(1);
        return or.build();
    }

    /**
     * Returns true if the query includes free-text terms (terms without {@code field:} qualifiers).
     * Structured-only queries (all terms qualified) return false.
     */
    public static boolean usesFreeText(String query) {
        if (query == null || query.isBlank()) {
            return false;
        }
        // Same colon test as build(): the answers match only while both methods share it.
        if (!query.contains(":")) {
            return true;
        }
        List<String> tokens = DiggoQueryTokenizer.tokenize(query);
        for (String token : tokens) {
            String t = token;
            // Sign prefixes are removed first so "-artist:x" still counts as qualified.
            if (t.startsWith("-") || t.startsWith("+")) {
                t = t.substring(1);
            }
            if (!t.contains(":")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each token may match in any of these fields, and the boosts rank title hits above artist,
     * genre, album, label, then comment hits.
     */
    private static Query freeTextQuery(String token, boolean fuzzy, boolean prefix) {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        addFreeTextField(b, "title", 4.0f, token, fuzzy, prefix);
        addFreeTextField(b, "artist", 3.0f, token, fuzzy, prefix);
        addFreeTextField(b, "genre", 2.0f, token, fuzzy, prefix);
        addFreeTextField(b, "album", 1.5f, token, fuzzy, prefix);
        addFreeTextField(b, "label", 1.0f, token, fuzzy, prefix);
        addFreeTextField(b, "comment", 0.5f, token, fuzzy, prefix);
        // At least one field must match; without this a nested all-SHOULD query could also match
        // documents that have none of them.
        b.setMinimumNumberShouldMatch(1);
        return b.build();
    }

    private static void addFreeTextField(BooleanQuery.Builder b, String field, float boost, String token,
                                         boolean fuzzy, boolean prefix) {
        if (fuzzy) {
            FuzzyQuery query = new FuzzyQuery(new Term(field, token));
            b.add(new BoostQuery(query, boost), Occur.SHOULD);
            return;
        }

        TermQuery exact = new TermQuery(new Term(field, token));
        b.add(new BoostQuery(exact, boost), Occur.SHOULD);
        if (prefix && token.length() >= 1) {
            PrefixQuery prefixQuery = new PrefixQuery(new Term(field, token));
            // For example, title 4.0 gives a prefix boost of 1.0, so a partial word ranks below a
            // full word in the same field.
            b.add(new BoostQuery(prefixQuery, boost * 0.25f), Occur.SHOULD);
        }
    }

    private static Query buildStructuredTokens(List<String> tokens) {
        Map<String, List<Query>> clauses = new LinkedHashMap<>();
        List<Query> mustNot = new ArrayList<>();
        List<AnalyzedToken> mustFreeText = new ArrayList<>();

        for (String token : tokens) {
            boolean neg = token.startsWith("-");
            String t = neg || token.startsWith("+") ? token.substring(1) : token;
            int idx = t.indexOf(':');
            if (idx < 0) {
                List<AnalyzedToken> analyzed = analyzedTokens(t);
                if (analyzed == null) {
                    if (!neg) {
                        // MatchNone in a must-clause matches nothing, so the whole query is MatchNone.
                        return noDocs("empty analyzed term");
                    }
                    continue;
                }
                // Free-text tokens go through a dedicated must-clause so every token must match
                // across the default text fields (see freeTextQuery)
                if (neg) {
                    if (!analyzed.isEmpty()) {
                        mustNot.add(freeTextFromTokens(analyzed, false));
                    }
                } else {
                    mustFreeText.addAll(analyzed);
                }
                continue;
            }
            // Field names are matched case-insensitively ("Artist:x" works as "artist:x"); values
            // keep their case here.
            String key = t.substring(0, idx).toLowerCase(Locale.ROOT);
            String value = DiggoQueryTokenizer.stripQuotes(t.substring(idx + 1));
            Query q = fieldQuery(key, value);
            if (neg) {
                mustNot.add(q);
            } else {
                // Repeated positive values for one field are ORed; different fields are ANDed, in
                // order of first appearance.
                clauses.computeIfAbsent(key, k -> new ArrayList<>()).add(q);
            }
        }

        BooleanQuery.Builder b = new BooleanQuery.Builder();

        if (!mustFreeText.isEmpty()) {
            Query freeTextQuery = freeTextFromTokens(mustFreeText, true);
            if (freeTextQuery instanceof MatchNoDocsQuery) {
                return freeTextQuery; // a MatchNone must-clause means no document can match
            }
            b.add(freeTextQuery, Occur.MUST);
        }

        for (List<Query> group : clauses.values()) {
            BooleanQuery.Builder or = new BooleanQuery.Builder();
            for (Query q : group) {
                // An unknown field or a bad value gives MatchNone, which would add nothing to the
                // OR.
                if (q instanceof MatchNoDocsQuery) {
                    // A MatchNone value adds nothing to the OR; skip the SHOULD entry.
                    continue;
                }
                or.add(q, Occur.SHOULD);
            }
            // All values for the field were invalid, and a MUST over an empty OR cannot match, so
            // the whole query matches nothing.
            if (or.build().clauses().isEmpty()) {
                return noDocs("empty field query");
            }
            or.setMinimumNumberShouldMatch(1);
            b.add(or.build(), Occur.MUST);
        }
        // A boolean query whose only clauses are MUST_NOT matches nothing;
        // anchor it on MatchAll so exclusion-only queries behave as expected.
        if (mustFreeText.isEmpty() && clauses.isEmpty() && !mustNot.isEmpty()) {
            b.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        for (Query q : mustNot) {
            b.add(q, Occur.MUST_NOT);
        }
        return b.build();
    }

    private static Query fieldQuery(String key, String value) {
        return switch (key) {
            case "title" -> textFieldQuery("title", "title.present", value);
            case "artist" -> textFieldQuery("artist", "artist.present", value);
            case "album" -> textFieldQuery("album", "album.present", value);
            case "label" -> textFieldQuery("label", "label.present", value);
            case "comment" -> textFieldQuery("comment", "comment.present", value);
            case "key" -> keyQuery(value);
            case "artwork" -> artworkQuery(value);
            case "bpm" -> numericQuery("bpm", value, NumericType.DOUBLE);
            case "tempo" -> tempoQuery(value);
            case "rating" -> numericQuery("rating", value, NumericType.INT);
            case "year" -> numericQuery("year", value, NumericType.INT);
            // Genre is matched exactly on the normalized raw form rather than by analysed tokens,
            // unlike the text fields.
            case "genre" -> rawFieldQuery("genre.raw.normalized", "genre.present", value);
            case "duration" -> numericQuery("duration", value, NumericType.LONG);
            case "added" -> addedQuery(value);
            // An unknown qualifier matches nothing rather than falling back to free text.
            default -> noDocs("unknown field: " + key);
        };
    }

    private static Query textFieldQuery(String field, String present, String value) {
        // An empty value ("title:") asks for documents without the field.
        if (value.isEmpty()) {
            return missingQuery(present);
        }
        return matchQuery(field, value);
    }

    private static Query rawFieldQuery(String field, String present, String value) {
        if (value.isEmpty()) {
            return missingQuery(present);
        }
        return rawExactQuery(field, value);
    }

    private static Query keyQuery(String value) {
        if (value.isEmpty()) {
            return missingQuery("key.present");
        }
        String normalized = TrackDocumentMapper.normalize(value);
        // Values that read as a Camelot code match on the key code; anything else is matched
        // exactly on the normalized raw key.
        String maybeCamelot = CamelotWheel.extractCode(normalized.toUpperCase(Locale.ROOT));
        if (maybeCamelot != null) {
            return new TermQuery(new Term("key.code", TrackDocumentMapper.normalize(maybeCamelot)));
        }
        return rawExactQuery("key.raw.normalized", normalized);
    }

    private static Query artworkQuery(String value) {
        // Only "", "0" and "missing" (any case) mean no artwork; every other value means present.
        boolean wantPresent = !(value.isEmpty() || "0".equals(value) || "missing".equalsIgnoreCase(value));
        return new TermQuery(new Term("artwork", wantPresent ? "present" : "missing"));
    }

    private static Query matchQuery(String field, String value) {
        Query terms = termsQuery(field, value);
        if (terms instanceof MatchNoDocsQuery) {
            return terms;
        }

        // This mirrors the free-text prefix behaviour for qualified text fields.
        Query prefix = lastTokenPrefixQuery(field, value);
        if (prefix == null) {
            return terms;
        }

        BooleanQuery.Builder b = new BooleanQuery.Builder();
        b.add(terms, Occur.SHOULD);
        // Keep prefix as a soft boost so exact matches still score highest.
        b.add(new BoostQuery(prefix, 0.25f), Occur.SHOULD);
        b.setMinimumNumberShouldMatch(1);
        return b.build();
    }

    /**
     * Build a prefix query on the last analyzed token, ANDed with the exact non-last terms.
     *
     * @return null when the value has no usable token to prefix
     */
    private static Query lastTokenPrefixQuery(String field, String value) {
        List<String> tokens = TrackAnalyzers.tokenize(value);
        if (tokens.isEmpty()) {
            return null;
        }
        String last = tokens.getLast();
        if (last.length() < 1) {
            return null;
        }
        Query prefix = new PrefixQuery(new Term(field, last));
        if (tokens.size() == 1) {
            return prefix;
        }
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        for (int i = 0; i < tokens.size() - 1; i++) {
            b.add(new TermQuery(new Term(field, tokens.get(i))), Occur.MUST);
        }
        b.add(prefix, Occur.MUST);
        return b.build();
    }

    private static Query termsQuery(String field, String value) {
        List<String> tokens = TrackAnalyzers.tokenize(value);
        if (tokens.isEmpty()) {
            // Analyzed to nothing: matches nothing.
            return noDocs("empty analyzed term");
        }
        if (tokens.size() == 1) {
            return new TermQuery(new Term(field, tokens.get(0)));
        }

        // Several tokens must appear next to each other in order, as a phrase, so "a b" does not
        // match "b a".
        PhraseQuery.Builder b = new PhraseQuery.Builder();
        for (int i = 0; i < tokens.size(); i++) {
            b.add(new Term(field, tokens.get(i)), i);
        }
        return b.build();
    }

    private static Query rawExactQuery(String field, String value) {
        String normalized = TrackDocumentMapper.normalize(value);
        if (normalized.isEmpty()) {
            // A value that normalizes to empty puts no constraint on the field.
            return new MatchAllDocsQuery();
        }
        return new TermQuery(new Term(field, normalized));
    }

    private static Query missingQuery(String presentField) {
        // Documents count as missing when they lack the "present" marker term.
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        b.add(new MatchAllDocsQuery(), Occur.MUST);
        b.add(new TermQuery(new Term(presentField, PRESENT)), Occur.MUST_NOT);
        return b.build();
    }

    private static Query numericQuery(String field, String value, NumericType type) {
        NumberRange range = parseNumberRange(value);
        if (range == null) {
            return noDocs("invalid numeric query: " + value);
        }
        return switch (type) {
            case INT -> intRangeQuery(field, range);
            case LONG -> longRangeQuery(field, range);
            case DOUBLE -> DoublePoint.newRangeQuery(field, doubleMin(range), doubleMax(range));
        };
    }

    private static Query tempoQuery(String value) {
        return TempoRange.parse(value)
                .<Query>map(range -> DoublePoint.newRangeQuery("bpm", range.lowerBound(), range.upperBound()))
                .orElseGet(() -> noDocs("invalid tempo range: " + value));
    }

    private static Query intRangeQuery(String field, NumberRange range) {
        double min = doubleMin(range);
        double max = doubleMax(range);
        // A range that lies wholly outside int matches nothing; otherwise it is clamped.
        if (min > Integer.MAX_VALUE || max < Integer.MIN_VALUE) {
            return noDocs("integer range out of domain");
        }
        // Rounding inward keeps only whole values inside the range: [1.5 TO 3.2] becomes 2..3.
        int lower = (int) Math.ceil(Math.max(min, Integer.MIN_VALUE));
        int upper = (int) Math.floor(Math.min(max, Integer.MAX_VALUE));
        if (lower > upper) {
            return noDocs("empty integer range");
        }
        return IntPoint.newRangeQuery(field, lower, upper);
    }

    private static Query longRangeQuery(String field, NumberRange range) {
        // The casts saturate at the long limits, so very wide ranges are clamped without a
        // separate domain check.
        long lower = (long) Math.ceil(doubleMin(range));
        long upper = (long) Math.floor(doubleMax(range));
        if (lower > upper) {
            return noDocs("empty long range");
        }
        return LongPoint.newRangeQuery(field, lower, upper);
    }

    /**
     * Lower bound for a parsed {@link NumberRange}.
     *
     * <p>Exact (single-value) terms are widened to [term - 0.499999999, term + 0.499999999],
     * so they match values that round to the term.
     */
    private static double doubleMin(NumberRange range) {
        // For example "bpm:128" matches 127.500000001 to 128.499999999, and "year:2000" becomes
        // 2000..2000 once intRangeQuery rounds it.
        return range.exact() ? range.min() - 0.499999999 : range.min();
    }

    private static double doubleMax(NumberRange range) {
        return range.exact() ? range.max() + 0.499999999 : range.max();
    }

    private static Query addedQuery(String value) {
        if (value.isEmpty()) {
            return missingQuery("added.present");
        }
        DateRange range = parseDateRange(value);
        if (range == null) {
            return noDocs("invalid date query: " + value);
        }
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        // The date must be present, and the "added" field holds epoch days, inclusive at both
        // ends.
        b.add(new TermQuery(new Term("added.present", PRESENT)), Occur.MUST);
        b.add(LongPoint.newRangeQuery("added", range.min().toEpochDay(), range.max().toEpochDay()), Occur.MUST);
        return b.build();
    }

    private static NumberRange parseNumberRange(String value) {
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1);
            // The split limit of 2 and the case-insensitive "TO" make "[1 to 5]" valid; a missing
            // TO returns null.
            String[] parts = inner.split("(?i)\\s*TO\\s*", 2);
            if (parts.length != 2) {
                return null;
            }
            try {
                double min = Double.parseDouble(parts[0].trim());
                double max = Double.parseDouble(parts[1].trim());
                // Inverted, infinite or NaN bounds are rejected so they turn into MatchNone.
                if (!Double.isFinite(min) || !Double.isFinite(max) || min > max) {
                    return null;
                }
                return new NumberRange(min, max, false);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            double exact = Double.parseDouble(value);
            if (!Double.isFinite(exact)) {
                return null;
            }
            return new NumberRange(exact, exact, true);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DateRange parseDateRange(String value) {
        try {
            if (value.startsWith("[") && value.endsWith("]")) {
                String inner = value.substring(1, value.length() - 1);
                String[] parts = inner.split("(?i)\\s*TO\\s*", 2);
                if (parts.length != 2) {
                    return null;
                }
                // Dates must be ISO yyyy-MM-dd; any parse failure is caught below and returns
                // null.
                java.time.LocalDate min = java.time.LocalDate.parse(parts[0].trim());
                java.time.LocalDate max = java.time.LocalDate.parse(parts[1].trim());
                if (min.isAfter(max)) {
                    return null;
                }
                return new DateRange(min, max);
            }
            java.time.LocalDate exact = java.time.LocalDate.parse(value);
            return new DateRange(exact, exact);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Query noDocs(String reason) {
        return new MatchNoDocsQuery(reason);
    }

    private enum NumericType {
        DOUBLE, INT, LONG
    }

    private record NumberRange(double min, double max, boolean exact) {
    }

    private record DateRange(java.time.LocalDate min, java.time.LocalDate max) {
    }
}
