/*
 * Carries, per tool call, suppliers for the track library, the write gate, a post-write hook, the
 * token store and optional services, and most accessors re-read their supplier on every call so
 * they reflect whatever the host currently returns. The constructors chain down to the widest one,
 * which replaces each null argument other than the library with a default. A mutating tool is
 * expected to call requireWritable first and afterWrite once its change commits, while preview and
 * apply steps issue and consume through the one ApplyTokenStore held by this instance.
 */
package fr.zalritia.diggo.core.tools;

import fr.zalritia.diggo.core.FacetService;
import fr.zalritia.diggo.core.HelpDocsService;
import fr.zalritia.diggo.core.HelpSearchService;
import fr.zalritia.diggo.core.SearchService;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.TrackLibrary;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Per-call Diggo tool context carrying both the library backend and the writable-source gate
 * that governs it.
 *
 * <p>Reads always succeed. Mutations require BOTH
 * {@code writesBlockedReason() == Optional.empty()} and the
 * {@linkplain TrackLibrary#capabilities() capability} the operation needs.</p>
 */
public final class DiggoToolContext {

    /**
     * Resolved on every library() call, so successive calls may see different backends if the
     * supplier's result changes.
     */
    private final Supplier<TrackLibrary> library;
    /**
     * When true, writesBlockedReason reports a fixed message and the supplied gate is ignored.
     */
    private final boolean demoLibrary;
    /**
     * An empty Optional means writes are allowed; a present value becomes the message of the
     * exception thrown by requireWritable.
     */
    private final Supplier<Optional<String>> writesBlockedReason;
    private final Runnable afterWrite;
    private final ApplyTokenStore tokens;
    private final Supplier<List<EnrichSource>> enrichSources;
    private final Supplier<Path> trashDir;
    private final Supplier<Path> renameRoot;
    private final Supplier<String> renameTemplate;
    private final Supplier<SearchService> searchService;
    private final Supplier<FacetService> facetService;
    private final Supplier<CleanupToolSnapshot> cleanupSnapshot;
    private final Supplier<String> publicBaseUrl;
    private final Supplier<HelpSearchService> helpSearch;
    private final Supplier<String> helpLanguage;

    /**
     * Narrowest form: no enrich sources, no trash dir, rename root or services, the default rename
     * template and base URL, and help search and language left to the widest constructor's
     * fallbacks.
     */
    public DiggoToolContext(Supplier<TrackLibrary> library,
                            boolean demoLibrary,
                            Supplier<Optional<String>> writesBlockedReason,
                            Runnable afterWrite,
                            ApplyTokenStore tokens) {
        // The template and base URL literals are repeated in the widest constructor and in the
        // accessors, so changing a default means changing every copy.
        this(library, demoLibrary, writesBlockedReason, afterWrite, tokens, List::of, () -> null,
                () -> null, () -> "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}",
                () -> null, () -> null, () -> null, () -> "http://127.0.0.1:7878");
    }

    public DiggoToolContext(Supplier<TrackLibrary> library,
                            boolean demoLibrary,
                            Supplier<Optional<String>> writesBlockedReason,
                            Runnable afterWrite,
                            ApplyTokenStore tokens,
                            Supplier<List<EnrichSource>> enrichSources,
                            Supplier<Path> trashDir,
                            Supplier<Path> renameRoot,
                            Supplier<String> renameTemplate) {
        // Search, facet and cleanup suppliers return null here, which their accessors turn into
        // empty Optionals.
        this(library, demoLibrary, writesBlockedReason, afterWrite, tokens, enrichSources,
                trashDir, renameRoot, renameTemplate,
                () -> null, () -> null, () -> null, () -> "http://127.0.0.1:7878");
    }

    public DiggoToolContext(Supplier<TrackLibrary> library,
                            boolean demoLibrary,
                            Supplier<Optional<String>> writesBlockedReason,
                            Runnable afterWrite,
                            ApplyTokenStore tokens,
                            Supplier<List<EnrichSource>> enrichSources,
                            Supplier<Path> trashDir,
                            Supplier<Path> renameRoot,
                            Supplier<String> renameTemplate,
                            Supplier<SearchService> searchService,
                            Supplier<FacetService> facetService,
                            Supplier<CleanupToolSnapshot> cleanupSnapshot,
                            Supplier<String> publicBaseUrl) {
        // Null help suppliers make the widest constructor fall back to the lazily built shared
        // help search and to "en".
        this(library, demoLibrary, writesBlockedReason, afterWrite, tokens, enrichSources,
                trashDir, renameRoot, renameTemplate, searchService, facetService, cleanupSnapshot,
                publicBaseUrl, null, null);
    }

    public DiggoToolContext(Supplier<TrackLibrary> library,
                            boolean demoLibrary,
                            Supplier<Optional<String>> writesBlockedReason,
                            Runnable afterWrite,
                            ApplyTokenStore tokens,
                            Supplier<List<EnrichSource>> enrichSources,
                            Supplier<Path> trashDir,
                            Supplier<Path> renameRoot,
                            Supplier<String> renameTemplate,
                            Supplier<SearchService> searchService,
                            Supplier<FacetService> facetService,
                            Supplier<CleanupToolSnapshot> cleanupSnapshot,
                            Supplier<String> publicBaseUrl,
                            Supplier<HelpSearchService> helpSearch,
                            Supplier<String> helpLanguage) {
        // The library supplier is the only mandatory argument; null throws NullPointerException
        // naming "library".
        this.library = Objects.requireNonNull(library, "library");
        this.demoLibrary = demoLibrary;
        // A null gate means never blocked, unless demoLibrary overrides it.
        this.writesBlockedReason = writesBlockedReason != null ? writesBlockedReason : Optional::empty;
        this.afterWrite = afterWrite != null ? afterWrite : () -> {};
        // A null store is replaced with a new store using the default five-minute TTL.
        this.tokens = tokens != null ? tokens : new ApplyTokenStore();
        this.enrichSources = enrichSources != null ? enrichSources : List::of;
        // Even a non-null supplier may return null; trashDir() and renameRoot() hand that null
        // straight to the caller.
        this.trashDir = trashDir != null ? trashDir : () -> null;
        this.renameRoot = renameRoot != null ? renameRoot : () -> null;
        // Only a null supplier is handled here; blank values it returns are replaced later in
        // renameTemplate().
        this.renameTemplate = renameTemplate != null
                ? renameTemplate
                : () -> "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}";
        this.searchService = searchService != null ? searchService : () -> null;
        this.facetService = facetService != null ? facetService : () -> null;
        this.cleanupSnapshot = cleanupSnapshot != null ? cleanupSnapshot : () -> null;
        this.publicBaseUrl = publicBaseUrl != null ? publicBaseUrl : () -> "http://127.0.0.1:7878";
        this.helpSearch = helpSearch != null ? helpSearch : () -> null;
        this.helpLanguage = helpLanguage != null ? helpLanguage : () -> "en";
    }

    /** Creates a writable context with no extra blocks. */
    public static DiggoToolContext writable(TrackLibrary library) {
        // Differs from demo only in the demoLibrary flag; each call creates its own token store.
        return new DiggoToolContext(() -> library, false, Optional::empty, () -> {}, new ApplyTokenStore());
    }

    /** Creates a demo context where any mutating tool refuses to run. */
    public static DiggoToolContext demo(TrackLibrary library) {
        return new DiggoToolContext(() -> library, true, Optional::empty, () -> {}, new ApplyTokenStore());
    }

    public TrackLibrary library() {
        return library.get();
    }

    public boolean demoLibrary() {
        return demoLibrary;
    }

    public Optional<String> writesBlockedReason() {
        // Checked first, so the supplied gate is never consulted for the sample library.
        if (demoLibrary) {
            return Optional.of("Writes are blocked on the sample library");
        }
        return writesBlockedReason.get();
    }

    /**
     * Throws {@link IllegalStateException} carrying the block reason when writes are blocked,
     * then lets the backing library's capabilities reject a missing {@code capability}.
     */
    public void requireWritable(LibraryCapability capability) {
        // Throwing inside ifPresent aborts before the capability check, so a blocked context
        // reports the block reason even when the capability is also missing.
        writesBlockedReason().ifPresent(reason -> {
            throw new IllegalStateException(reason);
        });
        // Resolves the library supplier again, so the capability check runs against whatever
        // backend it returns now.
        library().capabilities().require(capability);
    }

    /** Notifies the host that a mutation committed. */
    public void afterWrite() {
        afterWrite.run();
    }

    /** Token store for preview/apply contracts. */
    public ApplyTokenStore tokens() {
        return tokens;
    }

    /** Configured enrich sources allowed for this context. */
    public List<EnrichSource> enrichSources() {
        List<EnrichSource> sources = enrichSources.get();
        // A supplier returning null yields an empty list, so callers can iterate without a null
        // check.
        return sources != null ? sources : List.of();
    }

    public Path trashDir() {
        return trashDir.get();
    }

    public Path renameRoot() {
        return renameRoot.get();
    }

    public String renameTemplate() {
        String t = renameTemplate.get();
        // Example: a supplier returning null, "" or "   " yields the default template.
        return t != null && !t.isBlank()
                ? t
                : "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}";
    }

    public Optional<SearchService> searchService() {
        SearchService s = searchService.get();
        return Optional.ofNullable(s);
    }

    public Optional<FacetService> facetService() {
        FacetService f = facetService.get();
        return Optional.ofNullable(f);
    }

    public Optional<CleanupToolSnapshot> cleanupSnapshot() {
        return Optional.ofNullable(cleanupSnapshot.get());
    }

    public String publicBaseUrl() {
        String url = publicBaseUrl.get();
        // Null or blank falls back to the local default address.
        if (url == null || url.isBlank()) {
            return "http://127.0.0.1:7878";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public HelpSearchService helpSearch() {
        HelpSearchService wired = helpSearch.get();
        // Without a wired service, one lazily created instance is returned for all contexts.
        return wired != null ? wired : DefaultHelpSearch.get();
    }

    public String helpLanguage() {
        // The raw supplier value goes through HelpDocsService.normalizeLang on every call, with no
        // caching.
        return fr.zalritia.diggo.core.HelpDocsService.normalizeLang(helpLanguage.get());
    }

    /**
     * Holder for the fallback help search; the synchronized get makes concurrent first calls build
     * and share exactly one instance.
     */
    private static final class DefaultHelpSearch {
        private static HelpSearchService instance;

        static synchronized HelpSearchService get() {
            if (instance == null) {
                instance = new HelpSearchService(new HelpDocsService());
            }
            return instance;
        }
    }
}
