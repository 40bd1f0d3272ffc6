package fr.zalritia.diggo.lib.enrich.bandcamp;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativeMatcher;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.LocalAlternative;
import fr.zalritia.diggo.lib.alternatives.ShopHits;
import fr.zalritia.diggo.lib.alternatives.ShopMatcher;
import fr.zalritia.diggo.lib.alternatives.ShopOffer;
import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTitles;
import fr.zalritia.diggo.provider.bandcamp.metadata.NormalizedTitle;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampChallengeException;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageClient;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageDetails;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageParser;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchClient;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchHit;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Un {@link ShopSource} Bandcamp : lib pure, aucun import JavaFX. */
public final class BandcampShopSource implements ShopSource {
    private static final Logger log = LoggerFactory.getLogger(BandcampShopSource.class);

    /** Identifiant stable du fournisseur (kind de {@code AlternativeHit}). */
    public static final String ID = "bandcamp";
    /** Nom de boutique affiché dans l'offre. */
    static final String SHOP_NAME = "Bandcamp";

    /** Résultats de recherche conservés avant le tri local. */
    private static final int RESULT_LIMIT = 10;
    /** Pages produit lues après le tri local. */
    private static final int PAGE_DETAIL_LIMIT = 10;

    private static final String CHALLENGE_MESSAGE = "Bandcamp asked for a verification, try again later";

    private final BandcampSearchClient search;
    private final BandcampPageClient pages;
    private final Supplier<BandcampTagOptions> options;
    private final Duration pageDelay;

    public BandcampShopSource(
            BandcampSearchClient search,
            BandcampPageClient pages,
            Supplier<BandcampTagOptions> options,
            Duration pageDelay) {
        this.search = Objects.requireNonNull(search);
        this.pages = Objects.requireNonNull(pages);
        this.options = Objects.requireNonNull(options);
        this.pageDelay = Objects.requireNonNull(pageDelay);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult search(Track track) {
        return search(track, () -> false);
    }

    @Override
    public AlternativesResult search(Track track, BooleanSupplier cancelled) {
        // Queries are tried in order, and the first query whose hits contain a matching track
        // wins. Later queries are never run after that, even when they might match better.
        List<String> queries = BandcampWebSource.queries(track);
        // Rien d'exploitable : pas de requête, pas d'erreur.
        if (queries.isEmpty()) {
            return AlternativesResult.ok(List.of());
        }
        // Queries tried in turn: an empty result falls back to the next one.
        // An error ends the search.
        for (String query : queries) {
            // A cancellation returns an empty success, not an error, so callers cannot tell it
            // apart from "nothing found".
            if (stopRequested(cancelled)) {
                return AlternativesResult.ok(List.of());
            }
            SearchPage found = searchOnce(query);
            if (found.error() != null) {
                return AlternativesResult.error(found.error());
            }
            List<Candidate> candidates = matches(track, found.hits());
            if (!candidates.isEmpty()) {
                return AlternativesResult.ok(ShopHits.rank(offers(track, candidates, cancelled)));
            }
        }
        return AlternativesResult.ok(List.of());
    }

    private static boolean stopRequested(BooleanSupplier cancelled) {
        return cancelled.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    /** A search page and its failure, if any. */
    private record SearchPage(List<BandcampSearchHit> hits, String error) {}

    /** A search hit tied to its canonical URL, its title, and its match. */
    private record Candidate(BandcampSearchHit hit, String url, NormalizedTitle normalized, ShopMatcher.Match match) {}

    /** One lookup: the page, if one could be read, and whether to stop there. */
    private record PageLookup(BandcampPageDetails details, boolean stop) {}

    /** La page de résultats d'une requête : les hits, ou la raison. */
    private SearchPage searchOnce(String query) {
        BandcampSearchClient.SearchResponse response;
        try {
            response = search.search(query);
        } catch (IOException e) {
            return new SearchPage(List.of(), e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Interruption : on rétablit le drapeau du thread.
            Thread.currentThread().interrupt();
            return new SearchPage(List.of(), "interrupted");
        }
        if (response.status() != 200) {
            return new SearchPage(List.of(), "HTTP " + response.status());
        }
        try {
            List<BandcampSearchHit> hits = BandcampSearchParser.parse(response.body());
            // Keeps at most RESULT_LIMIT hits, taken in Bandcamp's own order before local scoring.
            // subList is a view on the parser's list.
            return new SearchPage(hits.size() > RESULT_LIMIT ? hits.subList(0, RESULT_LIMIT) : hits, null);
        } catch (BandcampChallengeException e) {
            // Une réponse 200 qui est en réalité une page de challenge.
            return new SearchPage(List.of(), CHALLENGE_MESSAGE);
        } catch (IOException e) {
            return new SearchPage(List.of(), e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Les hits Bandcamp dont le titre est classé par le matcher. */
    private List<Candidate> matches(Track track, List<BandcampSearchHit> hits) {
        List<Candidate> candidates = new ArrayList<>();
        for (BandcampSearchHit hit : hits) {
            // URLs are canonicalised before classification; albums and other non-track pages are
            // dropped.
            String url = BandcampUrlSupport.canonicalize(hit.itemUrl());
            if (BandcampUrlSupport.classify(url) != BandcampUrlSupport.Kind.TRACK) {
                continue;
            }
            NormalizedTitle normalized = BandcampTitles.normalize(
                    hit.bandName(), hit.name(), options.get().splitArtistTitle());
            // Pas de durée dans la recherche : match titre+artiste pour le tri.
            Optional<ShopMatcher.Match> match = ShopMatcher.classify(
                    track.title(),
                    ShopMatcher.currentArtists(track),
                    ShopMatcher.currentSeconds(track),
                    normalized.title(),
                    AlternativeMatcher.artistTokens(normalized.artist()),
                    null);
            match.ifPresent(m -> candidates.add(new Candidate(hit, url, normalized, m)));
        }
        // Best score first.
        candidates.sort(Comparator.comparingInt((Candidate c) -> ShopMatcher.score(c.match()))
                .reversed());
        return candidates;
    }

    /**
     * One offer per usable candidate. The page is read when it can be: it is
     * the only source of the price. A candidate without it is kept anyway,
     * with an empty price.
     */
    private List<AlternativeHit> offers(Track track, List<Candidate> candidates, BooleanSupplier cancelled) {
        // Same-track candidates are fetched first, within the page budget.
        PageLookup[] lookups = new PageLookup[candidates.size()];
        boolean stopFetching = false;
        boolean stopped = false;
        int fetched = 0;
        // Stops at the first cancellation, after a challenge or interruption, or after
        // PAGE_DETAIL_LIMIT pages. Candidates beyond the limit are still emitted, with no page.
        for (int index : fetchOrder(candidates)) {
            if (stopRequested(cancelled)) {
                stopped = true;
                break;
            }
            if (stopFetching || fetched >= PAGE_DETAIL_LIMIT) {
                break;
            }
            // Espacer seulement les pages réellement lues.
            if (fetched > 0) {
                pause();
                if (stopRequested(cancelled)) {
                    stopped = true;
                    break;
                }
            }
            fetched++;
            lookups[index] = pageDetails(candidates.get(index).url());
            stopFetching = lookups[index].stop();
        }
        List<AlternativeHit> hits = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            // After a cancellation, candidates whose page was never read are dropped, so only
            // fetched ones are returned.
            if (lookups[i] == null && stopped) {
                continue;
            }
            BandcampPageDetails details = lookups[i] == null ? null : lookups[i].details();
            // An UNAVAILABLE price excludes the candidate only when its page was actually read;
            // unread candidates are always kept.
            if (details != null
                    && details.price().kind() == BandcampPageDetails.Price.Kind.UNAVAILABLE) {
                // Page read, the track is out of the catalogue.
                continue;
            }
            hits.add(hit(track, candidates.get(i), details));
        }
        return hits;
    }

    /** Same-track candidates, then real but different ones, then resembling ones. */
    private static List<Integer> fetchOrder(List<Candidate> candidates) {
        List<Integer> order = new ArrayList<>(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            order.add(i);
        }
        // Stable sort by group (0 same track, 1 equal core or SURE, 2 other), so the score order
        // is kept within each group.
        order.sort(Comparator.comparingInt(i -> fetchGroup(candidates.get(i).match())));
        return order;
    }

    private static int fetchGroup(ShopMatcher.Match match) {
        if (match.sameTrack()) {
            return 0;
        }
        return match.equalCore() || match.confidence() == LocalAlternative.Confidence.SURE ? 1 : 2;
    }

    /** The page, and whether the lookups must stop. */
    private PageLookup pageDetails(String url) {
        try {
            BandcampPageClient.PageResponse response = pages.fetch(url);
            if (response.status() != 200) {
                // Une page illisible rend l'offre inutile, pas la recherche fautive.
                log.debug("Bandcamp shop page returned HTTP {}", response.status());
                return new PageLookup(null, false);
            }
            return new PageLookup(BandcampPageParser.parse(response.body()), false);
        } catch (BandcampChallengeException e) {
            // Les autres pages échoueraient de la même façon : on s'arrête.
            log.debug("Bandcamp shop page: bot challenge, no more pages fetched");
            return new PageLookup(null, true);
        } catch (IOException e) {
            log.debug("Bandcamp shop page not readable: {}", e.getClass().getSimpleName());
            return new PageLookup(null, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new PageLookup(null, true);
        }
    }

    /** Une offre Bandcamp à partir d'un candidat déjà classé. */
    private AlternativeHit hit(Track track, Candidate candidate, BandcampPageDetails details) {
        BandcampSearchHit raw = candidate.hit();
        String url = candidate.url();
        NormalizedTitle normalized = candidate.normalized();
        ShopMatcher.Match match = candidate.match();
        // The page, when read, corrects the search match with its duration.
        Long candidateSeconds =
                details == null || details.durationMs() == null ? null : details.durationMs() / 1000L;
        if (candidateSeconds != null) {
            // Reclassifies with the page's duration. If the duration-aware match rejects the
            // candidate, the earlier title-only match is kept.
            match = ShopMatcher.classify(
                            track.title(),
                            ShopMatcher.currentArtists(track),
                            ShopMatcher.currentSeconds(track),
                            normalized.title(),
                            AlternativeMatcher.artistTokens(normalized.artist()),
                            candidateSeconds)
                    .orElse(match);
        }
        // The page's art id takes precedence over the search hit's. Without either, the search
        // image URL is used as is.
        Long artId = details == null || details.artId() == null ? raw.artId() : details.artId();
        // Cover image built from the art id (size variant 10).
        String coverUrl = artId == null ? raw.imageUrl() : "https://f4.bcbits.com/img/a" + artId + "_10.jpg";
        ShopOffer offer = offer(details, url);
        return new AlternativeHit(
                ID,
                String.valueOf(raw.id()),
                normalized.title(),
                normalized.artist(),
                candidateSeconds == null ? null : Math.toIntExact(candidateSeconds),
                match.label(),
                url,
                List.of(offer),
                null,
                coverUrl,
                ShopMatcher.score(match),
                details == null ? null : details.year(),
                match.confidence(),
                match.sameTrack());
    }

    /** The offer derived from the page — empty prices when there is no page. */
    static ShopOffer offer(BandcampPageDetails details, String url) {
        // Without a page the price is null and currency is "", not null.
        if (details == null) {
            return new ShopOffer(SHOP_NAME, url, null, "", "", "");
        }
        BandcampPageDetails.Price price = details.price();
        String currency = price.currency();
        return switch (price.kind()) {
            // FREE and NAME_YOUR_PRICE both report 0.00 with scale 2; they are told apart only by
            // the last field. UNAVAILABLE is normally filtered before this point.
            case FREE -> new ShopOffer(SHOP_NAME, url, BigDecimal.ZERO.setScale(2), currency, "", "free");
            case FIXED -> new ShopOffer(SHOP_NAME, url, price.minimum(), currency, "", "");
            case OR_MORE -> new ShopOffer(SHOP_NAME, url, price.minimum(), currency, "", "or_more");
            case NAME_YOUR_PRICE -> new ShopOffer(SHOP_NAME, url, BigDecimal.ZERO.setScale(2), currency, "", "nyp");
            case UNAVAILABLE, UNKNOWN -> new ShopOffer(SHOP_NAME, url, null, currency, "", "");
        };
    }

    private void pause() {
        // A zero or negative delay skips the sleep. An interruption during the sleep is re-flagged
        // so the caller's stopRequested check sees it.
        if (pageDelay.isZero() || pageDelay.isNegative()) {
            return;
        }
        try {
            Thread.sleep(pageDelay.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
