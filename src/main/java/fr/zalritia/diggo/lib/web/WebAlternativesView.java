package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSidecar;
import fr.zalritia.diggo.lib.alternatives.AlternativesSourceOrder;
import fr.zalritia.diggo.lib.alternatives.LocalAlternative;
import fr.zalritia.diggo.lib.alternatives.SeenAlsoFinder;
import fr.zalritia.diggo.lib.alternatives.ShopOffer;
import fr.zalritia.diggo.lib.alternatives.TitleCore;
import fr.zalritia.diggo.lib.alternatives.VersionLabel;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * View model of a track's cached alternatives: hits grouped per source
 * plugin, ready to render.
 */
public record WebAlternativesView(String trackId, boolean available, boolean running,
                                   String freshness, boolean hasCache, List<SourceBlock> sources,
                                   int hiddenCount, List<SeenAlsoGroup> seenAlso) {

    /**
     * Caps the shop offers rendered per hit; offers() stops adding once this many are kept, so a
     * hit with five offers shows only the first two in list order.
     */
    private static final int MAX_OFFERS_PER_HIT = 2;

    /** View without a seen-also section. */
    public WebAlternativesView(String trackId, boolean available, boolean running, String freshness,
                               boolean hasCache, List<SourceBlock> sources, int hiddenCount) {
        // Delegates with an empty seen-also list so templates can iterate it without a null check.
        this(trackId, available, running, freshness, hasCache, sources, hiddenCount, List.of());
    }

    /**
     * "Spotted playing alongside" group ({@link SeenAlsoFinder}): the hits
     * attached to one related track, keyed by {@code relatedTrackId}.
     */
    public record SeenAlsoGroup(String relatedTrackId, String relatedTitle, List<Row> rows) {}

    /** Accepted Spotify track id grammar. */
    private static final Pattern SPOTIFY_ID = Pattern.compile("^[A-Za-z0-9]{1,64}$");
    /** Preview tag for a preview URL carried by the hit itself. */
    private static final String PREVIEW_DIRECT = "deezer-preview";
    /** Preview tag for a preview resolved through {@code /tracks/preview/}. */
    private static final String PREVIEW_RESOLVED = "catalog-preview";

    /** One plugin's block: its display name and rows. */
    public record SourceBlock(String sourceId, String displayName, String iconClass,
                               String state, String errorMessage,
                               List<Row> sure, List<Row> possible,
                               boolean shop, List<Row> same, boolean running) {
        /** Block that is not running (running = false). */
        public SourceBlock(String sourceId, String displayName, String iconClass, String state,
                           String errorMessage, List<Row> sure, List<Row> possible,
                           boolean shop, List<Row> same) {
            this(sourceId, displayName, iconClass, state, errorMessage, sure, possible,
                    shop, same, false);
        }
    }

    /** One rendered hit. */
    public record Row(String key, String title, String artist, String duration, String labelKey,
                       boolean longer, boolean possible, String pageUrl, String previewUrl,
                       String coverUrl, int year, int yearTrend, boolean sameTrack,
                       List<OfferView> offers, String previewSource, String spotifyUri,
                       String sourceId, String identityCore, Integer durationSec,
                       VersionLabel versionLabel) {
        /** Row without source attribution, identity core, duration seconds or version label. */
        public Row(String key, String title, String artist, String duration, String labelKey,
                   boolean longer, boolean possible, String pageUrl, String previewUrl,
                   String coverUrl, int year, int yearTrend, boolean sameTrack,
                   List<OfferView> offers, String previewSource, String spotifyUri) {
            this(key, title, artist, duration, labelKey, longer, possible, pageUrl, previewUrl,
                    coverUrl, year, yearTrend, sameTrack, offers, previewSource, spotifyUri,
                    null, null, null, null);
        }
        /** Row without a Spotify URI. */
        public Row(String key, String title, String artist, String duration, String labelKey,
                   boolean longer, boolean possible, String pageUrl, String previewUrl,
                   String coverUrl, int year, int yearTrend, boolean sameTrack,
                   List<OfferView> offers, String previewSource) {
            this(key, title, artist, duration, labelKey, longer, possible, pageUrl, previewUrl,
                    coverUrl, year, yearTrend, sameTrack, offers, previewSource, null);
        }
        /** Row without a preview source or Spotify URI. */
        public Row(String key, String title, String artist, String duration, String labelKey,
                   boolean longer, boolean possible, String pageUrl, String previewUrl,
                   String coverUrl, int year, int yearTrend, boolean sameTrack,
                   List<OfferView> offers) {
            this(key, title, artist, duration, labelKey, longer, possible, pageUrl, previewUrl,
                    coverUrl, year, yearTrend, sameTrack, offers, null, null);
        }
    }

    /** One shop offer: pre-formatted price plus the original price shown on
     *  hover when the displayed one is an approximate conversion. */
    public record OfferView(String shop, String url, String price, String priceTitle,
                             String labelKey, String format) {}

    /** Empty view: no cache, no running operation. */
    public static WebAlternativesView none(String trackId) {
        // A null track id becomes "" so the view never carries a null id; freshness is "" and
        // hiddenCount 0 because there is no cache.
        return new WebAlternativesView(trackId == null ? "" : trackId, false, false, "", false,
                List.of(), 0);
    }

    /** Build without a seen-also section or related track lookup. */
    public static WebAlternativesView build(Track current, boolean available, boolean running,
                                            Optional<AlternativesSidecar> cached,
                                            AlternativeDismissalStore store,
                                            Instant now) {
        // No seen-also result and a lookup that finds nothing, so seenGroups always yields an
        // empty list here.
        return build(current, available, running, cached, store, now,
                SeenAlsoFinder.Result.none(), id -> Optional.empty());
    }

    /**
     * Build for a run: the sources listed in {@code run} are rendered in run
     * order, a running block for a source in progress and the cached block
     * for a finished one. An empty or null run renders the cached sources in
     * the stable source order. The view is running whenever the run is not empty.
     */
    public static WebAlternativesView build(Track current, boolean available,
                                            List<AlternativesSearchJob.RunSource> run,
                                            Optional<AlternativesSidecar> cached,
                                            AlternativeDismissalStore store,
                                            Instant now, SeenAlsoFinder.Result seen,
                                            Function<String, Optional<Track>> trackById,
                                            Predicate<String> previewResolvable) {
        // Copied so later changes to the caller's list cannot alter the rendered order; null is
        // treated as an empty run.
        List<AlternativesSearchJob.RunSource> sources = run == null ? List.of() : List.copyOf(run);
        // Running is derived from the run itself, not passed in. A null preview predicate becomes
        // one that rejects every source, so only direct previews are used.
        return assemble(current, available, !sources.isEmpty(), sources, cached, store, now, seen,
                trackById, previewResolvable == null ? id -> false : previewResolvable);
    }

    /** Build from a bare running flag, with no resolvable previews. */
    public static WebAlternativesView build(Track current, boolean available, boolean running,
                                            Optional<AlternativesSidecar> cached,
                                            AlternativeDismissalStore store,
                                            Instant now, SeenAlsoFinder.Result seen,
                                            Function<String, Optional<Track>> trackById) {
        // An empty run means the cached sources are rendered in stable order, while the running
        // flag is taken as given.
        return assemble(current, available, running, List.of(), cached, store, now, seen,
                trackById, id -> false);
    }

    private static WebAlternativesView assemble(Track current, boolean available, boolean running,
                                                List<AlternativesSearchJob.RunSource> run,
                                                Optional<AlternativesSidecar> cached,
                                                AlternativeDismissalStore store,
                                                Instant now, SeenAlsoFinder.Result seen,
                                                Function<String, Optional<Track>> trackById,
                                                Predicate<String> previewResolvable) {
        // Null current track yields an empty id and, below, no dismissed keys, so every hit is
        // shown.
        String trackId = current == null ? "" : current.id();
        Set<String> dismissed = store == null || current == null
                ? Set.of() : store.dismissedFor(current.id());
        // Both a null Optional and an empty one mean no cache.
        AlternativesSidecar sidecar = cached == null ? null : cached.orElse(null);
        Map<String, AlternativesSidecar.SourceEntry> entries = sidecar == null ? Map.of() : sidecar.sources();

        List<SourceBlock> blocks = new ArrayList<>();
        int hidden = 0;
        // Without a run, every cached source is shown, including ones with errors or not
        // configured.
        if (run.isEmpty()) {
            // Sorting through AlternativesSourceOrder keeps the block order stable regardless of
            // the map's iteration order.
            for (String sourceId : AlternativesSourceOrder.sorted(entries.keySet(), s -> s)) {
                AlternativesSidecar.SourceEntry entry = entries.get(sourceId);
                blocks.add(block(sourceId, entry, current, dismissed, previewResolvable));
                hidden += hiddenIn(entry, dismissed);
            }
        } else {
            // Sources of the run, by status: running gets a spinner block,
            // done gets its cached block; any other status is not shown.
            for (AlternativesSearchJob.RunSource source : run) {
                // May be null when the source has no cached entry yet; only the DONE branch reads
                // it.
                AlternativesSidecar.SourceEntry entry = entries.get(source.sourceId());
                switch (source.status()) {
                    case RUNNING -> blocks.add(runningBlock(source.sourceId()));
                    case DONE -> {
                        // A DONE source with no cached entry renders no block and adds nothing to
                        // the hidden count.
                        if (entry != null) {
                            blocks.add(block(source.sourceId(), entry, current, dismissed, previewResolvable));
                            hidden += hiddenIn(entry, dismissed);
                        }
                    }
                    default -> {
                    }
                }
            }
        }
        // No cache: blocks can still hold running spinners, but freshness is empty, hasCache
        // false, and neither dismissed hits nor seen-also hits are counted.
        if (sidecar == null) {
            return new WebAlternativesView(trackId, available, running, "", false, List.copyOf(blocks), 0,
                    List.of());
        }
        // The hidden count adds dismissed hits from the rendered blocks to those the seen-also
        // finder hid; hits of sources not rendered are not counted.
        return new WebAlternativesView(trackId, available, running,
                RelativeTime.format(sidecar.fetchedAt(), now), true,
                List.copyOf(blocks), hidden + (seen == null ? 0 : seen.hiddenCount()),
                seenGroups(current, seen, trackById, previewResolvable));
    }

    private static SourceBlock runningBlock(String sourceId) {
        // Placeholder block with no rows; the shop flag still comes from settings so the block's
        // layout matches the finished one.
        return new SourceBlock(sourceId, displayName(sourceId), PluginViews.sourceIconClass(sourceId),
                "running", "", List.of(), List.of(),
                PluginsSettings.offers(sourceId, ExternalCapability.SHOP), List.of(), true);
    }

    /**
     * Splits one source's hits into same-track, sure and possible lists, skipping dismissed hits.
     * A null entry gives an empty block with state "".
     */
    private static SourceBlock block(String sourceId, AlternativesSidecar.SourceEntry entry,
                                     Track current, Set<String> dismissed,
                                     Predicate<String> previewResolvable) {
        List<Row> same = new ArrayList<>();
        List<Row> sure = new ArrayList<>();
        List<Row> possible = new ArrayList<>();
        if (entry != null) {
            for (AlternativeHit h : entry.hits()) {
                if (dismissed.contains(h.dismissalKey())) {
                    continue;
                }
                Row row = row(h, current, previewResolvable);
                // Same-track hits go to their own list whatever their confidence.
                if (h.sameTrack()) {
                    same.add(row);
                } else {
                    (h.confidence() == LocalAlternative.Confidence.POSSIBLE
                            ? possible : sure).add(row);
                }
            }
        }
        return new SourceBlock(sourceId, displayName(sourceId),
                PluginViews.sourceIconClass(sourceId), entry == null ? "" : stateName(entry.state()),
                entry != null && entry.errorMessage() != null ? entry.errorMessage() : "",
                List.copyOf(sure), List.copyOf(possible),
                PluginsSettings.offers(sourceId, ExternalCapability.SHOP), List.copyOf(same), false);
    }

    /**
     * Counts hits dropped by block() for being dismissed, using the same dismissal key, so the two
     * stay consistent.
     */
    private static int hiddenIn(AlternativesSidecar.SourceEntry entry, Set<String> dismissed) {
        if (entry == null) {
            return 0;
        }
        int hidden = 0;
        for (AlternativeHit hit : entry.hits()) {
            if (dismissed.contains(hit.dismissalKey())) {
                hidden++;
            }
        }
        return hidden;
    }

    /** Seen-also groups whose related track is known; every hit is rendered
     *  as a sure row. The title falls back to "#" + the related track id. */
    private static List<SeenAlsoGroup> seenGroups(Track current, SeenAlsoFinder.Result seen,
                                                  Function<String, Optional<Track>> trackById,
                                                  Predicate<String> previewResolvable) {
        // Seen-also groups cannot be titled without a lookup, so a missing lookup drops the whole
        // section.
        if (seen == null || trackById == null) {
            return List.of();
        }
        List<SeenAlsoGroup> groups = new ArrayList<>();
        for (SeenAlsoFinder.Group group : seen.groups()) {
            Optional<Track> related = trackById.apply(group.relatedTrackId());
            if (related.isEmpty()) {
                continue; // unknown related track: group skipped
            }
            String title = related.get().title();
            if (title == null || title.isBlank()) {
                // A blank title shows as "#" + id, e.g. related id "42" gives "#42".
                title = "#" + group.relatedTrackId();
            }
            List<Row> rows = new ArrayList<>();
            for (AlternativeHit hit : group.hits()) {
                // Hits are forced to SURE and stripped of offers, so seen-also rows never show a
                // possible marker or shop prices.
                rows.add(row(asSure(hit), current, previewResolvable));
            }
            groups.add(new SeenAlsoGroup(group.relatedTrackId(), title, List.copyOf(rows)));
        }
        return List.copyOf(groups);
    }

    /** Same hit with no shop offers and SURE confidence. */
    private static AlternativeHit asSure(AlternativeHit hit) {
        // Fields are copied one by one; the sameTrack flag is not passed here, so the rebuilt
        // hit's value depends on the AlternativeHit constructor.
        return new AlternativeHit(hit.source(), hit.externalId(), hit.title(), hit.artist(),
                hit.durationSec(), hit.versionLabel(), hit.url(), List.of(), hit.previewUrl(),
                hit.coverUrl(), hit.score(), hit.year(), LocalAlternative.Confidence.SURE);
    }

    private static Row row(AlternativeHit h, Track current, Predicate<String> previewResolvable) {
        // Null when there is no current track or it has no length; then no hit is marked longer.
        Long curSec = current == null || current.length() == null ? null : current.length().getSeconds();
        // "longer" means more than 10 seconds longer than the current track
        boolean longer = curSec != null && h.durationSec() != null
                && h.durationSec() > curSec + 10L;
        // A missing year becomes 0, which yearTrend reads as unknown.
        int year = h.year() == null ? 0 : h.year();
        int currentYear = current == null ? 0 : current.year();
        Preview preview = previewOf(h, previewResolvable);
        // The dismissal key doubles as the row key, so it is the value a dismissal must send back.
        return new Row(h.dismissalKey(), h.title(), h.artist(),
                h.durationSec() == null ? null : durationText(Duration.ofSeconds(h.durationSec())),
                h.versionLabel() == null ? null : h.versionLabel().i18nKey(),
                longer, h.confidence() == LocalAlternative.Confidence.POSSIBLE,
                AlternativeUrls.safe(h.source(), h.url()).orElse(null),
                preview.url(),
                AlternativeUrls.safe(h.source(), h.coverUrl()).orElse(null),
                year, yearTrend(currentYear, year),
                h.sameTrack(), offers(h), preview.source(),
                spotifyUriOf(h, preview), h.source(),
                identityCore(h, current), h.durationSec(), h.versionLabel());
    }

    /** Identity core of the row title, with artist tokens from the hit and,
     *  unless it is a placeholder, from the current track. Null when the row
     *  has no title. */
    private static String identityCore(AlternativeHit h, Track current) {
        // Without a title there is nothing to reduce, so rows with a blank title get a null core.
        if (h.title() == null || h.title().isBlank()) {
            return null;
        }
        Set<String> tokens = new HashSet<>(TitleCore.artistTokens(h.artist()));
        // A placeholder artist on the current track would add tokens that are not a real artist
        // name, so it is left out.
        if (current != null && !SystemArtistFilter.isRekordboxPlaceholder(current)) {
            tokens.addAll(TitleCore.artistTokens(current.artist() == null ? null : current.artist().name()));
        }
        return TitleCore.identityCore(h.title(), tokens);
    }

    /** A row's inline preview: its URL and the tag of how it was obtained. */
    private record Preview(String url, String source) {}

    /**
     * Preview resolution:
     * 1. the preview URL carried by the hit ({@link #PREVIEW_DIRECT});
     * 2. otherwise, when the source is resolvable and the hit has a page URL,
     *    the {@code /tracks/preview/{source}} route ({@link #PREVIEW_RESOLVED});
     * 3. otherwise no preview.
     */
    private static Preview previewOf(AlternativeHit h, Predicate<String> previewResolvable) {
        // A direct preview wins even when the source could be resolved through the route.
        Optional<String> direct = AlternativeUrls.safe(h.source(), h.previewUrl());
        if (direct.isPresent()) {
            return new Preview(direct.get(), PREVIEW_DIRECT);
        }
        Optional<String> pageUrl = AlternativeUrls.safe(h.source(), h.url());
        if (pageUrl.isPresent() && previewResolvable != null
                && previewResolvable.test(h.source())) {
            // The page URL is URL-encoded into the id parameter, so characters like "&" or "?" in
            // it cannot break the query string.
            String route = "/tracks/preview/" + h.source()
                    + "?id=" + URLEncoder.encode(pageUrl.get(), StandardCharsets.UTF_8);
            return new Preview(route, PREVIEW_RESOLVED);
        }
        return new Preview(null, null);
    }

    /**
     * Spotify row with no preview: a {@code spotify:track:} URI built from
     * the external id, only when the id matches the expected grammar.
     */
    private static String spotifyUriOf(AlternativeHit h, Preview preview) {
        // The URI is only offered when no preview exists, and the id must be 1 to 64 ASCII letters
        // or digits, so nothing else can be spliced into the URI.
        if (preview.url() == null && "spotify".equals(h.source())
                && h.externalId() != null && SPOTIFY_ID.matcher(h.externalId()).matches()) {
            return "spotify:track:" + h.externalId();
        }
        return null;
    }

    private static List<OfferView> offers(AlternativeHit h) {
        // Read once per hit so every offer of the hit uses the same display format.
        var fmt = DisplayFormats.current();
        List<OfferView> offers = new ArrayList<>();
        // At most MAX_OFFERS_PER_HIT offers are shown per hit.
        for (ShopOffer o : h.offers()) {
            // Checked before adding, so the list never grows past the cap.
            if (offers.size() == MAX_OFFERS_PER_HIT) {
                break;
            }
            DisplayFormats.Price price = fmt.price(o.price(), o.currency());
            offers.add(new OfferView(o.shop(),
                    AlternativeUrls.safe(h.source(), o.url()).orElse(null), price.text(),
                    price.approximate() ? Messages.t("alternatives.shop.price_original", price.original()) : "",
                    ShopPriceFormat.labelKey(o.label()), o.format()));
        }
        return List.copyOf(offers);
    }

    /** Year trend vs the reference: 1 newer, -1 older, 0 when unknown or equal. */
    private static int yearTrend(int currentYear, int year) {
        // Zero or negative years mean unknown on either side, e.g. current 0 and hit 1998 gives 0,
        // not 1.
        if (currentYear <= 0 || year <= 0) {
            return 0;
        }
        return Integer.compare(year, currentYear);
    }

    /** Display name of the source's provider, or the source id when no provider is found. */
    static String displayName(String sourceId) {
        return ExternalProviders.find(sourceId)
                .map(ExternalProvider::displayName)
                .orElse(sourceId);
    }

    private static String stateName(AlternativesResult.State state) {
        // Exhaustive switch over the enum: adding a state fails compilation here until it is given
        // a name.
        return switch (state) {
            case OK -> "ok";
            case ERROR -> "error";
            case NOT_CONFIGURED -> "not_configured";
        };
    }

    /** Formatted duration, null when the formatted text is empty. */
    private static String durationText(Duration length) {
        String text = DurationFormat.format(length);
        // An empty formatted text becomes null so the template can treat it like a missing
        // duration.
        return text.isEmpty() ? null : text;
    }
}
