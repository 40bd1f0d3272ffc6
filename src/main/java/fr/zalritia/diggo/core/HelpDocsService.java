package fr.zalritia.diggo.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.CustomNode;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Loads and renders the bundled in-app documentation (the markdown files under the
 * {@code help/} classpath resource folder) into HTML for the {@code /help} pages.
 *
 * <p><b>Resources layout.</b> Every help page is a markdown file with YAML frontmatter,
 * living at {@code help/<lang>/<slug>.md}. Assets (screenshots, ...) live under
 * {@code help/assets/...}.</p>
 *
 * <p><b>Rendering.</b> CommonMark with the tables extension. Raw HTML is escaped, not passed
 * through. Every heading gets a stable anchor id ({@link HelpAnchors}).</p>
 *
 * <p><b>Extraction.</b> {@link #searchableDocuments} re-parses each page into an AST-derived
 * plain-text form (block-by-block), together with its sections and their anchors.</p>
 *
 * <p><b>I18n.</b> A page is fetched from the requested locale bundle, falling back to the
 * English bundle if the requested one is missing. {@link HelpPage#fellBackFromMissingLocale()}
 * tells when that happened.</p>
 */
public final class HelpDocsService {

    /** Fixed pages shown in the docs navigation, in display order. Release notes are a dynamic
     *  "What's new" section appended after these (see {@link #listReleasePages}). */
    public static final List<String> FIXED_NAV_SLUGS = List.of(
            "index", "setup", "tracks", "playlists", "soirees", "assistant", "cleanup", "missing-files", "rename",
            "duplicates", "genres", "enrich", "download", "plugins", "stats",
            "settings", "chat", "mcp", "troubleshooting");

    private static final String DEFAULT_LANG = "en";

    private final ClassLoader classLoader;
    private final String root;
    private final Parser parser;
    private final HtmlRenderer renderer;

    public HelpDocsService() {
        this(HelpDocsService.class.getClassLoader(), "help");
    }

    /** Reads the pages through the given class loader, under an arbitrary classpath root. */
    HelpDocsService(ClassLoader classLoader, String root) {
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader must not be null");
        // Leading and trailing slashes are trimmed, so "/help/" and "help" give the same resource
        // paths; classloader resource names must not start with "/".
        this.root = Objects.requireNonNull(root, "root must not be null").replaceAll("^/+|/+$", "");

        // The same extension list is used for the parser and the renderer so that table nodes are
        // both produced and rendered.
        List<Extension> extensions = Collections.singletonList(TablesExtension.create());
        this.parser = Parser.builder().extensions(extensions).build();
        this.renderer = HtmlRenderer.builder()
                .extensions(extensions)
                .escapeHtml(true)
                .attributeProviderFactory(context -> new HelpAttributes())
                .build();
    }

    /**
     * Normalize an arbitrary locale string to {@code "fr"} or {@code "en"}. Anything not
     * {@code "fr"} (case-insensitive, trimmed) falls back to {@code "en"} — so unsupported
     * locales see the English docs rather than missing resources.
     */
    public static String normalizeLang(String lang) {
        // Only "fr" is recognised. Null, blank and every other value map to the default, so a
        // missing or unknown locale never yields a path that cannot exist.
        if (lang != null && lang.trim().equalsIgnoreCase("fr")) {
            return "fr";
        }
        return DEFAULT_LANG;
    }

    /**
     * Lists the navigation pages available for a given locale, in display order, using the
     * human-readable title declared in each page's frontmatter. A page is listed (with the
     * locale it actually resolves to) as soon as it exists in either the requested locale or
     * the English fallback; pages with no bundle at all are skipped. Only {@link
     * HelpPage#slug()}, {@link HelpPage#title()}, {@link HelpPage#lang()} and
     * {@link HelpPage#fellBackFromMissingLocale()} are meaningful on the returned records —
     * the {@code html} field is always the empty string here.
     *
     * @param lang locale requested by the user; normalized via {@link #normalizeLang(String)}.
     * @return the ordered navigation pages.
     */
    public List<HelpPage> listPages(String lang) {
        String normalized = normalizeLang(lang);
        List<HelpPage> pages = new ArrayList<>();
        for (String slug : FIXED_NAV_SLUGS) {
            ResolvedResource resolved = resolveResource(normalized, slug);
            if (resolved == null) {
                continue;
            }
            FrontmatterAndBody parsed = parseFrontmatter(resolved.content());
            // A page without a title in its frontmatter is listed under its slug.
            String title = parsed.frontmatter().getOrDefault("title", slug);
            pages.add(new HelpPage(slug, title, "", resolved.lang(), resolved.fellBack()));
        }
        return Collections.unmodifiableList(pages);
    }

    /**
     * Renders a single help page to HTML.
     *
     * @param lang requested locale; normalized via {@link #normalizeLang(String)}.
     * @param slug page identifier (e.g. {@code "setup"}, {@code "chat"}); {@code null},
     *             blank, or missing-in-both-locales returns {@link Optional#empty()}.
     * @return the rendered page, or empty if no bundle exists for the slug.
     */
    public Optional<HelpPage> findPage(String lang, String slug) {
        // A blank slug is rejected before any lookup is made, so no path like "help/en/.md" is
        // requested.
        if (slug == null || slug.isBlank()) {
            return Optional.empty();
        }
        String normalized = normalizeLang(lang);
        ResolvedResource resolved = resolveResource(normalized, slug);
        if (resolved == null) {
            return Optional.empty();
        }

        FrontmatterAndBody parsed = parseFrontmatter(resolved.content());
        String title = parsed.frontmatter().getOrDefault("title", slug);

        Node document = parser.parse(parsed.body());
        String html = renderer.render(document);
        return Optional.of(new HelpPage(slug, title, html, resolved.lang(), resolved.fellBack()));
    }

    /**
     * A help page reduced to what the search index needs: metadata plus the plain-text body
     * extracted from the markdown AST (see {@link #searchableDocuments}).
     *
     * @param slug      page identifier (matches the {@code help/<lang>/<slug>.md} resource name).
     * @param title     frontmatter {@code title:} value, falling back to the slug.
     * @param summary   frontmatter {@code summary:} value, empty when absent.
     * @param headings  newline-separated list of the page's headings.
     * @param text      document body as plain text (markdown syntax stripped, code fences kept).
     * @param sections  the page as cited sections (see {@link HelpSection}): block-level text
     *                  grouped under its enclosing heading, each with the anchor linking to it.
     */
    public record HelpDocument(String slug, String title, String summary, String headings,
                               String text, List<HelpSection> sections) {
    }

    /**
     * One citable section of a help page: the text under a heading, with the anchor a citation
     * links to. Produced from the markdown AST.
     *
     * @param anchor the section's heading anchor ({@link HelpAnchors}), without the leading
     *               {@code #}.
     * @param title  the enclosing heading's text.
     * @param text   the plain text of the section.
     */
    public record HelpSection(String anchor, String title, String text) {
    }

    /**
     * Returns every navigation page for a locale, with body text extracted for full-text
     * search. Pages are read from the requested locale's bundle, falling back to English.
     * The frontmatter is stripped before parsing.
     *
     * @param lang requested locale; normalized.
     * @return ordered list mirroring {@link #FIXED_NAV_SLUGS} plus the release-notes pages
     *         discovered from {@code help/releases.txt}.
     */
    public List<HelpDocument> searchableDocuments(String lang) {
        String normalized = normalizeLang(lang);
        List<String> slugs = new ArrayList<>(FIXED_NAV_SLUGS);
        // Release pages come after the fixed pages, in the order they appear in releases.txt,
        // mirroring the navigation order.
        for (String minor : releaseMinors()) {
            slugs.add(releaseSlug(minor));
        }
        List<HelpDocument> documents = new ArrayList<>();
        for (String slug : slugs) {
            ResolvedResource resolved = resolveResource(normalized, slug);
            if (resolved == null) {
                continue;
            }
            FrontmatterAndBody parsed = parseFrontmatter(resolved.content());
            Node document = parser.parse(parsed.body());
            StringBuilder headings = new StringBuilder();
            // Collects heading text only from Text nodes, so inline code in a heading is left out
            // here, unlike headingText and the anchors.
            document.accept(new AbstractVisitor() {
                @Override
                public void visit(Heading heading) {
                    StringBuilder line = new StringBuilder();
                    heading.accept(new AbstractVisitor() {
                        @Override
                        public void visit(Text text) {
                            line.append(text.getLiteral());
                        }
                    });
                    headings.append(line).append('\n');
                }
            });
            documents.add(new HelpDocument(
                    slug,
                    parsed.frontmatter().getOrDefault("title", slug),
                    parsed.frontmatter().getOrDefault("summary", ""),
                    headings.toString(),
                    plainText(document),
                    sectionsOf(document)));
        }
        return Collections.unmodifiableList(documents);
    }

    /**
     * Renderer attribute provider: stamps every heading with its anchor id and marks in-app
     * links with {@code class="help-app-link"}. Other links keep their normal attributes.
     */
    private static final class HelpAttributes implements AttributeProvider {

        /**
         * A fresh provider is created for each render context, so the anchor generator starts over
         * on every page. That keeps ids consistent with sectionsOf, which also starts a new
         * generator per document.
         */
        private final HelpAnchors.Generator ids = new HelpAnchors.Generator();

        @Override
        public void setAttributes(org.commonmark.node.Node node, String tagName, Map<String, String> attributes) {
            if (node instanceof Heading heading) {
                // Heading ids come from the same text as headingText, so an anchor in a search
                // section links to the rendered heading.
                attributes.put("id", ids.next(headingText(heading)));
            } else if (node instanceof Link link && isAppLink(link.getDestination())) {
                attributes.put("class", "help-app-link");
            }
        }
    }

    /**
     * A link is an "app link" when it is an internal absolute path other than the help pages
     * themselves. External URLs ({@code https://…}), protocol-relative URLs, relative links and
     * {@code /help} links are not.
     */
    static boolean isAppLink(String destination) {
        // The checks cover "//host" protocol-relative links and the /help page with its subpaths
        // and query strings, e.g. "/help/setup" and "/help?q=x". Prefixes like "/helpdesk" still
        // count as app links.
        return destination != null
                && destination.startsWith("/")
                && !destination.startsWith("//")
                && !destination.equals("/help")
                && !destination.startsWith("/help/")
                && !destination.startsWith("/help?");
    }

    /** The plain text of a heading (code spans included, emphasis markers dropped). */
    private static String headingText(Heading heading) {
        StringBuilder line = new StringBuilder();
        heading.accept(new AbstractVisitor() {
            @Override
            public void visit(Text text) {
                line.append(text.getLiteral());
            }

            @Override
            public void visit(Code code) {
                line.append(code.getLiteral());
            }
        });
        return line.toString();
    }

    /**
     * Groups a document into citable sections: each {@code ##}/{@code ###} heading opens a new
     * section (carrying its anchor) and subsequent block-level text accumulates under it. Text
     * before the first such heading is not part of any section.
     */
    private static List<HelpSection> sectionsOf(Node document) {
        HelpAnchors.Generator ids = new HelpAnchors.Generator();
        List<HelpSection> sections = new ArrayList<>();
        String anchor = null;
        String title = null;
        StringBuilder text = new StringBuilder();
        for (Node block = document.getFirstChild(); block != null; block = block.getNext()) {
            if (block instanceof Heading heading) {
                // The anchor is drawn for every heading, including levels 1 and 4+, so the
                // generator's state matches the one HelpAttributes uses while rendering. Drawing
                // only for section headings would make the anchors drift from the ids in the HTML.
                String id = ids.next(headingText(heading));
                // Only level 2 and 3 headings open a section. Deeper headings and their text fold
                // into the enclosing section, and text in the document before the first one is
                // dropped.
                if (heading.getLevel() == 2 || heading.getLevel() == 3) {
                    // The pending section is emitted only once a next heading is seen; the section
                    // still open after the loop is emitted below.
                    if (anchor != null) {
                        sections.add(new HelpSection(anchor, title, text.toString()));
                    }
                    anchor = id;
                    title = headingText(heading);
                    text = new StringBuilder();
                }
            } else if (anchor != null) {
                // Headings of level 1 or 4+ contribute no text to the section, because the heading
                // branch above swallows them.
                text.append(plainText(block));
            }
        }
        if (anchor != null) {
            sections.add(new HelpSection(anchor, title, text.toString()));
        }
        return Collections.unmodifiableList(sections);
    }

    /** Flattens an AST subtree to plain text, dropping markdown syntax but keeping code fences. */
    private static String plainText(org.commonmark.node.Node document) {
        StringBuilder out = new StringBuilder();
        document.accept(new AbstractVisitor() {
            @Override
            public void visit(Text text) {
                out.append(text.getLiteral());
            }

            @Override
            public void visit(Code code) {
                out.append(code.getLiteral());
            }

            @Override
            public void visit(FencedCodeBlock block) {
                out.append(block.getLiteral()).append('\n');
            }

            @Override
            public void visit(IndentedCodeBlock block) {
                out.append(block.getLiteral()).append('\n');
            }

            @Override
            public void visit(SoftLineBreak softLineBreak) {
                out.append(' ');
            }

            @Override
            public void visit(HardLineBreak hardLineBreak) {
                out.append(' ');
            }

            // Images add nothing to the text because the visitor does not descend into their
            // children.
            @Override
            public void visit(Image image) {
                // alt text is left out
            }

            @Override
            public void visit(Paragraph paragraph) {
                // Each block ends its text with a newline so adjacent paragraphs, headings and
                // list items do not run together.
                visitChildren(paragraph);
                out.append('\n');
            }

            @Override
            public void visit(Heading heading) {
                visitChildren(heading);
                out.append('\n');
            }

            @Override
            public void visit(ListItem listItem) {
                visitChildren(listItem);
                out.append('\n');
            }

            @Override
            public void visit(org.commonmark.node.CustomNode node) {
                // The content of a table cell is visited first, then its separator is added, so
                // each cell is followed by " · ", including the last one in a row.
                visitChildren(node);
                // Table cells are kept apart by a middle dot and each table row ends its line.
                if (node instanceof TableCell) {
                    out.append(" · ");
                } else if (node instanceof TableRow) {
                    out.append('\n');
                }
            }
        });
        return out.toString();
    }

    /**
     * Reads the release lines for which a "What's new" page exists, from
     * {@code help/releases.txt} (one release line per line; blank lines, {@code #} lines and
     * duplicates are skipped). Not locale-dependent.
     *
     * @return the listed release lines in declared order; empty when the file is absent.
     */
    public List<String> releaseMinors() {
        String content = readResource(root + "/releases.txt");
        if (content == null) {
            return List.of();
        }
        List<String> minors = new ArrayList<>();
        // "\\R" splits on any line ending, so CRLF files work. The contains check keeps the first
        // occurrence of a repeated line; it is linear, which is fine for a short list.
        for (String line : content.split("\\R")) {
            String minor = line.trim();
            if (!minor.isEmpty() && !minor.startsWith("#") && !minors.contains(minor)) {
                minors.add(minor);
            }
        }
        return Collections.unmodifiableList(minors);
    }

    /** The page slug for a release line: {@code X.Y} -> {@code whats-new-X.Y}. */
    public static String releaseSlug(String minor) {
        return "whats-new-" + minor;
    }

    /**
     * Lists the "What's new" pages available for a given locale, in the order of
     * {@link #releaseMinors()}, using the human-readable title declared in each page's
     * frontmatter (fallback: the slug). A release line is listed as soon as its page exists in
     * either the requested locale or the English fallback; lines with no bundle at all are
     * skipped. Only {@link HelpPage#slug()}, {@link HelpPage#title()}, {@link HelpPage#lang()}
     * and {@link HelpPage#fellBackFromMissingLocale()} are meaningful on the returned records.
     *
     * @param lang locale requested by the user; normalized via {@link #normalizeLang(String)}.
     * @return the release-notes pages.
     */
    public List<HelpPage> listReleasePages(String lang) {
        String normalized = normalizeLang(lang);
        List<HelpPage> pages = new ArrayList<>();
        for (String minor : releaseMinors()) {
            String slug = releaseSlug(minor);
            ResolvedResource resolved = resolveResource(normalized, slug);
            if (resolved == null) {
                continue;
            }
            String title = parseFrontmatter(resolved.content()).frontmatter().getOrDefault("title", slug);
            pages.add(new HelpPage(slug, title, "", resolved.lang(), resolved.fellBack()));
        }
        return Collections.unmodifiableList(pages);
    }

    /**
     * Bytes + media type of a bundled help asset, ready to stream to the browser.
     *
     * @param bytes       raw asset payload.
     * @param contentType HTTP {@code Content-Type} header value (e.g. {@code image/png}).
     */
    public record HelpAsset(byte[] bytes, String contentType) {
    }

    /** Path segments: must start with [A-Za-z0-9_-] (rejects "." / ".." prefixes), may chain further. */
    private static final Pattern ASSET_PATH = Pattern.compile(
            "[A-Za-z0-9_-][A-Za-z0-9._-]*(/[A-Za-z0-9_-][A-Za-z0-9._-]*)*");

    /**
     * Loads a screenshot (or other asset) bundled under {@code help/assets/...}. The path is
     * relative to the assets directory (e.g. {@code "library.png"} for {@code help/assets/library.png}).
     * Path traversal ({@code ..}, leading slash) is rejected before a classloader request is made.
     * Content type is derived from the file extension; unknown types are rejected.
     *
     * @param path asset path relative to {@code help/assets/}; {@code null}, blank, traversal,
     *             or unsupported extension returns {@link Optional#empty()}.
     * @return the asset ready to stream, or empty.
     */
    public Optional<HelpAsset> findAsset(String path) {
        // The pattern already forbids a leading "/" and any segment starting with '.', but allows
        // ".." inside a segment (e.g. "a..b"); the contains check rejects those too.
        if (path == null || !ASSET_PATH.matcher(path).matches() || path.contains("..")) {
            return Optional.empty();
        }
        // The type is checked before the classloader is queried, so an unsupported extension never
        // causes a resource lookup.
        String contentType = contentTypeOf(path);
        if (contentType == null) {
            return Optional.empty();
        }
        // Assets live under the same root as the pages, e.g. "help/assets/library.png" for the
        // path "library.png".
        try (InputStream in = classLoader.getResourceAsStream(root + "/assets/" + path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(new HelpAsset(in.readAllBytes(), contentType));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Maps a file extension to a {@code Content-Type} value; returns {@code null} for unsupported types. */
    private static String contentTypeOf(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        return null;
    }

    private record ResolvedResource(String lang, boolean fellBack, String content) {
    }

    /**
     * Reads a bundled help resource, falling back to {@code help/en/<slug>.md} when no
     * {@code help/<lang>/<slug>.md} exists for the requested locale. Returns {@code null} if
     * neither locale resolves the slug-as-resource-name.
     */
    private ResolvedResource resolveResource(String lang, String slug) {
        String primaryPath = root + "/" + lang + "/" + slug + ".md";
        String content = readResource(primaryPath);
        if (content != null) {
            return new ResolvedResource(lang, false, content);
        }
        // English is not looked up a second time when it was already the requested locale.
        if (!DEFAULT_LANG.equals(lang)) {
            String fallbackPath = root + "/" + DEFAULT_LANG + "/" + slug + ".md";
            String fallbackContent = readResource(fallbackPath);
            if (fallbackContent != null) {
                // Content taken from the fallback reports "en" as its language and sets fellBack,
                // so callers can show a notice that the translation is missing.
                return new ResolvedResource(DEFAULT_LANG, true, fallbackContent);
            }
        }
        return null;
    }

    /**
     * Reads the entire contents of a classpath resource as UTF-8 text. Returns {@code null} if
     * the resource is missing; IO failures are treated the same as missing.
     *
     * @param resourcePath fully-qualified classpath path (leading "/" not allowed).
     */
    private String readResource(String resourcePath) {
        // The stream is null when the resource is missing; once opened, the reader's
        // try-with-resources closes it.
        InputStream stream = classLoader.getResourceAsStream(resourcePath);
        if (stream == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            // Reads in 4096-char chunks until end of stream. Decoding is always UTF-8, whatever
            // the platform default is.
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** A help page split into its YAML frontmatter and the markdown body that follows. */
    record FrontmatterAndBody(Map<String, String> frontmatter, String body) {
    }

    /**
     * Splits a markdown document into its YAML frontmatter (parsed as flat {@code key: value}
     * pairs with optional double or single quotes around the value) and the body that follows.
     * If the document does not start with a {@code ---} fence, returns an empty frontmatter map
     * and the entire content as the body. Leading whitespace of the body is stripped.
     */
    FrontmatterAndBody parseFrontmatter(String rawContent) {
        if (rawContent == null) {
            return new FrontmatterAndBody(Collections.emptyMap(), "");
        }
        if (!rawContent.startsWith("---")) {
            return new FrontmatterAndBody(Collections.emptyMap(), rawContent);
        }
        // Starts searching at index 3 so the opening "---" is not taken for the closing fence. The
        // closing fence must begin a line, so a "---" inside a value does not end the block;
        // without a closing fence the whole text is treated as body.
        int secondFenceIndex = rawContent.indexOf("\n---", 3);
        if (secondFenceIndex == -1) {
            return new FrontmatterAndBody(Collections.emptyMap(), rawContent);
        }
        String yamlBlock = rawContent.substring(3, secondFenceIndex).trim();

        // The closing fence ends at index + 4. Any extra characters on that line (e.g. "----")
        // stay at the start of the body, and stripLeading only removes whitespace.
        int bodyStart = secondFenceIndex + 4; // skip past "\n---"
        // A CRLF file has "\r\n" after the fence; the '\r' is skipped first so the '\n' check that
        // follows still matches.
        if (bodyStart < rawContent.length() && rawContent.charAt(bodyStart) == '\r') {
            bodyStart++;
        }
        if (bodyStart < rawContent.length() && rawContent.charAt(bodyStart) == '\n') {
            bodyStart++;
        }
        // A document ending right after the closing fence gets an empty body rather than an
        // out-of-range substring.
        String body = bodyStart < rawContent.length() ? rawContent.substring(bodyStart).stripLeading() : "";

        Map<String, String> frontmatter = new HashMap<>();
        String[] lines = yamlBlock.split("\\R");
        for (String line : lines) {
            int colonIndex = line.indexOf(':');
            // Requires a non-empty key; a line starting with ':' or holding no colon is dropped.
            // Only the first colon splits, so "title: a: b" gives the value "a: b".
            if (colonIndex > 0) {
                String key = line.substring(0, colonIndex).trim();
                String value = line.substring(colonIndex + 1).trim();
                // The length check makes a lone quote character stay as it is instead of being cut
                // to nothing. Quotes are only stripped when both ends use the same kind.
                if (value.length() >= 2
                        && ((value.startsWith("\"") && value.endsWith("\""))
                                || (value.startsWith("'") && value.endsWith("'")))) {
                    value = value.substring(1, value.length() - 1);
                }
                // A repeated key keeps the last value. Keys are not lower-cased, so "Title:" does
                // not satisfy a lookup of "title".
                frontmatter.put(key, value);
            }
        }
        return new FrontmatterAndBody(frontmatter, body);
    }
}
