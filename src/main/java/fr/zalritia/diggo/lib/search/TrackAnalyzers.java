package fr.zalritia.diggo.lib.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * The text analysis shared by the track index and the query side: standard word splitting,
 * lower-casing and accent folding, so "Beyoncé", "BEYONCE" and "beyonce" give the same token.
 * Keyword fields ({@code id}, {@code *.raw}, {@code *.present} …) are indexed as
 * {@code StringField}s and never reach the analyzer, except through the wrapper's keyword
 * fallbacks below.
 */
public final class TrackAnalyzers {

    /** Analyzer of the full-text fields (title, artist, genre, album, label, comment, suggest). */
    private static final Analyzer TEXT = new Analyzer() {
        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            // The same lower-case then ASCII-fold chain as normalize below, so analyzed tokens and
            // normalized query terms agree.
            Tokenizer source = new StandardTokenizer();
            TokenStream result = new LowerCaseFilter(source);
            result = new ASCIIFoldingFilter(result);
            return new TokenStreamComponents(source, result);
        }

        @Override
        protected TokenStream normalize(String fieldName, TokenStream in) {
            // Lucene uses normalize for terms that skip tokenizing, such as prefix terms. Without
            // the tokenizer, the whole input stays one term.
            return new ASCIIFoldingFilter(new LowerCaseFilter(in));
        }
    };

    private TrackAnalyzers() {
    }

    /**
     * The analyzer the track index writes with: text analysis for every field, keyword analysis
     * for the identity field.
     */
    static Analyzer indexAnalyzer() {
        // The id is analyzed as a single unchanged term, so it equals the exact Term("id", …) used
        // to update and delete documents.
        return new PerFieldAnalyzerWrapper(TEXT, java.util.Map.of("id", new KeywordAnalyzer()));
    }

    /**
     * The tokens the full-text fields hold for {@code text}, in order.
     *
     * @param text any text (null gives no tokens)
     * @return lower-cased, accent-folded tokens; empty when the text has no word characters
     */
    public static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return tokens;
        }
        // The same NFC step as the document mapper, so composed and decomposed accents agree.
        String nfc = TrackDocumentMapper.nfc(text);
        // TEXT ignores the field name, so any name gives the same tokens.
        try (TokenStream stream = TEXT.tokenStream("", nfc)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // The TokenStream contract requires reset before incrementToken and end before close;
            // skipping reset makes Lucene throw.
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term.toString());
            }
            stream.end();
        } catch (IOException e) {
            // Analysis of an in-memory string cannot really fail.
            throw new UncheckedIOException("Unable to analyze text", e);
        }
        return tokens;
    }
}
