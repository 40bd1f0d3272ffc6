package fr.zalritia.diggo.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Separates "thinking" / "reasoning" content emitted by the LLM from the final user-facing answer.
 *
 * <p>Many reasoning models return their chain-of-thought inline in the assistant text:
 * <pre>&lt;think&gt;…internal monologue…&lt;/think&gt; The final answer.</pre>
 * ({@code <thinking>}, {@code <reasoning>}, {@code <redacted_thinking>},
 * {@code <redacted_reasoning>} and {@code <antthinking>} are covered too.) The hidden reasoning
 * must never be printed as if it were the answer.
 *
 * <p>This helper provides both a <em>batch</em> split ({@link #strip} / {@link #split}) and a
 * <em>streaming</em> parser ({@link StreamParser}, one instance per streamed response), which
 * routes a live token stream into {@link Delta.Kind#THINKING thinking} vs
 * {@link Delta.Kind#ANSWER answer} fragments — buffering just enough to never split a tag across a
 * chunk boundary.
 */
public final class ThinkingBlocks {

    private ThinkingBlocks() {
    }

    /** The recognised thinking/reasoning tag names. */
    private static final List<String> TAGS =
            List.of("think", "thinking", "redacted_thinking", "redacted_reasoning",
                    "reasoning", "antthinking");

    /**
     * Used unescaped inside regexes, so tag names must stay free of regex metacharacters.
     */
    static final String TAG_ALTERNATION = String.join("|", TAGS);

    /** A closed {@code <tag …>…</tag>} block (content captured; matching pair only). */
    private static final Pattern THINKING_BLOCK = Pattern.compile(
            "(?is)<\\s*(" + TAG_ALTERNATION + ")\\b[^>]*>(.*?)</\\s*\\1\\s*>");

    /** Any (orphan) opening or closing tag of a thinking/reasoning kind. */
    private static final Pattern THINKING_TAG = Pattern.compile(
            "(?is)</?\\s*(" + TAG_ALTERNATION + ")\\b[^>]*>");

    /** An opening tag whose closing twin never arrived (truncated stream): swallow to end of text. */
    private static final Pattern UNCLOSED_THINKING = Pattern.compile(
            "(?is)<\\s*(" + TAG_ALTERNATION + ")\\b[^>]*>(.*)$");

    /** Whether {@code name} is a recognised thinking/reasoning tag (case-insensitive). */
    public static boolean isThinkingTag(String name) {
        return name != null && TAGS.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * One side of a batch split.
     *
     * @param thinking the reasoning (inside the tags, concatenated with newlines); never {@code null}
     * @param answer   the user-facing answer (tags removed, trimmed); never {@code null}
     */
    public record Split(String thinking, String answer) {
        public Split {
            thinking = thinking == null ? "" : thinking;
            answer = answer == null ? "" : answer;
        }
    }

    /** A routed fragment of a streamed response. */
    public record Delta(Delta.Kind kind, String text) {
        /** Where a fragment belongs. */
        public enum Kind { THINKING, ANSWER }
    }

    /**
     * Splits a complete answer into its reasoning and its clean answer. Closed tag pairs are
     * extracted into {@link Split#thinking} and removed from {@link Split#answer}; an unclosed
     * opening tag is treated as extending to the end of the text; any orphan tag left over is
     * stripped.
     */
    public static Split split(String raw) {
        if (raw == null || raw.isEmpty()) {
            return new Split("", "");
        }
        StringBuilder thinking = new StringBuilder();

        Matcher m = THINKING_BLOCK.matcher(raw);
        while (m.find()) {
            String body = m.group(2) == null ? "" : m.group(2).strip();
            if (!body.isEmpty()) {
                if (thinking.length() > 0) {
                    thinking.append('\n');
                }
                thinking.append(body);
            }
        }
        // Closed blocks are removed before the unclosed search, otherwise a closed opener would
        // swallow the rest of the text.
        String withoutClosed = THINKING_BLOCK.matcher(raw).replaceAll("");

        // A truncated stream can leave an opening tag with no closer: consume the remainder.
        Matcher unclosed = UNCLOSED_THINKING.matcher(withoutClosed);
        if (unclosed.find()) {
            String body = unclosed.group(2) == null ? "" : unclosed.group(2).strip();
            if (!body.isEmpty()) {
                if (thinking.length() > 0) {
                    thinking.append('\n');
                }
                thinking.append(body);
            }
            withoutClosed = unclosed.replaceFirst("");
        }

        // Orphan tags (stray opener/closer) never leak into the answer.
        String answer = THINKING_TAG.matcher(withoutClosed).replaceAll("").strip();

        return new Split(thinking.toString(), answer);
    }

    /** The answer with any reasoning block removed (see {@link #split}). */
    public static String strip(String text) {
        if (text == null || text.isEmpty()) {
            // Returns the empty input unchanged and maps null to an empty string.
            return text == null ? "" : text;
        }
        // Drop closed blocks, then an unclosed block up to the end, then orphan tags.
        String cleaned = THINKING_BLOCK.matcher(text).replaceAll("");
        Matcher unclosed = UNCLOSED_THINKING.matcher(cleaned);
        if (unclosed.find()) {
            cleaned = unclosed.replaceFirst("");
        }
        cleaned = THINKING_TAG.matcher(cleaned).replaceAll("");
        return cleaned.strip();
    }

    /**
     * Incremental, tag-aware splitter for one streamed response. Not thread-safe: one instance per
     * stream. Opening/closing thinking tags are swallowed from the emitted fragments; text outside
     * them is the answer.
     */
    public static final class StreamParser {

        // Unparsed leftover carried across chunks (a tag or its partial can straddle a boundary).
        private final StringBuilder buf = new StringBuilder();
        private boolean inThinking;
        /**
         * Held in lower case, and the closer search ignores case, so "<THINK>…</think>" closes.
         */
        private String openTag; // canonical name currently open

        /** Feed a chunk of streamed text; returns the fragments that can be routed now. */
        public List<Delta> feed(String chunk) {
            if (chunk == null || chunk.isEmpty()) {
                return List.of();
            }
            buf.append(chunk);
            return drain(false);
        }

        /** Flush at end-of-stream: emit any held remainder (an unclosed thinking block stays thinking). */
        public List<Delta> finish() {
            return drain(true);
        }

        private List<Delta> drain(boolean eof) {
            List<Delta> out = new ArrayList<>();
            while (true) {
                String s = buf.toString();
                if (s.isEmpty()) {
                    break;
                }
                if (inThinking) {
                    // Only an exact "</name>" closes; a closer with spaces or attributes stays in
                    // the thinking text.
                    String close = "</" + openTag + ">";
                    int closeIdx = indexOfIgnoreCase(s, close);
                    if (closeIdx >= 0) {
                        String body = s.substring(0, closeIdx);
                        if (!body.isEmpty()) {
                            out.add(new Delta(Delta.Kind.THINKING, body));
                        }
                        // Text after the closer stays in the buffer and the loop runs again on it
                        // in answer mode.
                        buf.delete(0, closeIdx + close.length());
                        inThinking = false;
                        openTag = null;
                        continue;
                    } else if (eof) {
                        // Unclosed thinking block: keep it out of the answer (same as batch
                        // split) and flush the held body as thinking.
                        if (!s.isEmpty()) {
                            out.add(new Delta(Delta.Kind.THINKING, s));
                        }
                        buf.setLength(0);
                        break;
                    } else {
                        // No closing tag yet: hold back any partial "</…" at the end, emit the rest.
                        int hold = trailingOpenAngle(s);
                        String emit = s.substring(0, hold);
                        if (!emit.isEmpty()) {
                            out.add(new Delta(Delta.Kind.THINKING, emit));
                        }
                        // The held suffix stays buffered so a closer split across chunks like
                        // "</thi" + "nk>" is still seen.
                        buf.delete(0, hold);
                        break;
                    }
                } else {
                    int lt = s.indexOf('<');
                    if (lt < 0) {
                        // Pure answer text with no "<": everything is safe to emit.
                        int hold = trailingOpenAngle(s);
                        String emit = s.substring(0, hold);
                        if (!emit.isEmpty()) {
                            out.add(new Delta(Delta.Kind.ANSWER, emit));
                        }
                        buf.delete(0, hold);
                        break;
                    }
                    if (lt > 0) {
                        // Text before a "<" is emitted at once so only the possible tag stays
                        // buffered.
                        out.add(new Delta(Delta.Kind.ANSWER, s.substring(0, lt)));
                        buf.delete(0, lt);
                        continue;
                    }
                    // lt == 0: the buffer starts with '<'.
                    OpenTag open = tryParseOpenTag(s);
                    if (open != null) {
                        buf.delete(0, open.endIndex);
                        inThinking = true;
                        openTag = open.name;
                        continue;
                    }
                    // Not a thinking-open tag: in mid-stream keep an incomplete tag prefix
                    // buffered until the next chunk; otherwise emit the '<' as literal text.
                    if (!eof && maybeIncompleteTag(s)) {
                        break;
                    }
                    // Emitting a single '<' and looping lets a later thinking tag in the same
                    // buffer still be recognised.
                    out.add(new Delta(Delta.Kind.ANSWER, "<"));
                    buf.delete(0, 1);
                }
            }
            return out;
        }

        /** Index of a trailing "<" that could be the start of a tag, or {@code s.length()} if none. */
        private static int trailingOpenAngle(String s) {
            int i = s.lastIndexOf('<');
            if (i < 0) {
                return s.length();
            }
            String tail = s.substring(i);
            // A "<" is held when it could begin a tag: a lone trailing "<", "</", or "<"
            // followed by a letter. Otherwise everything is safe to emit.
            if (tail.length() >= 2 && tail.charAt(1) != '/' && !Character.isLetter(tail.charAt(1))) {
                return s.length();
            }
            return i;
        }

        private record OpenTag(String name, int endIndex) {
        }

        /**
         * Parses a complete thinking-open tag at the start of {@code s}; {@code null} if {@code s}
         * does not start with one (including an incomplete tag).
         */
        private static OpenTag tryParseOpenTag(String s) {
            if (!s.startsWith("<")) {
                return null;
            }
            int gt = s.indexOf('>');
            if (gt < 0) {
                return null;
            }
            // An opener with nothing after '<', such as "<>", gives an empty name and is rejected
            // by the tag check.
            String inner = s.substring(1, gt).strip();
            if (inner.startsWith("/")) {
                return null;
            }
            int sp = indexOfWhitespace(inner);
            // Attributes after the name are ignored, so "<think foo=1>" opens a block.
            String name = (sp < 0 ? inner : inner.substring(0, sp)).toLowerCase(java.util.Locale.ROOT);
            if (!isThinkingTag(name)) {
                return null;
            }
            return new OpenTag(name, gt + 1);
        }

        private static int indexOfWhitespace(String s) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isWhitespace(s.charAt(i))) {
                    return i;
                }
            }
            return -1;
        }

        /** True when {@code s} could still grow into a thinking-open tag (a "<" with no ">" yet). */
        private static boolean maybeIncompleteTag(String s) {
            if (!s.startsWith("<")) {
                return false;
            }
            // Only hold dangling angle brackets. A complete non-thinking open tag must be emitted
            // before a later thinking block starts; otherwise "<code>noise<think>x</think>answer"
            // would merge "<code>" into the structured reasoning channel.
            if (s.indexOf('>') >= 0) {
                return false;
            }
            return true;
        }

        private static int indexOfIgnoreCase(String haystack, String needle) {
            return haystack.toLowerCase(java.util.Locale.ROOT)
                    .indexOf(needle.toLowerCase(java.util.Locale.ROOT));
        }
    }
}
