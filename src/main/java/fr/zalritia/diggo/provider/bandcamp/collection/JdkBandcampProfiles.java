/*
 * Reads a public Bandcamp fan profile without a cookie. It fetches the profile page and takes the
 * fan id and name from the pagedata element's data-blob JSON, then posts to the collection items
 * endpoint page by page, following each page's last_token. Items without an item url are dropped,
 * and the rest become Profile items trimmed to maxItems. Interrupts, challenge pages and I/O
 * errors are all rewrapped as DownloadException.
 */
package fr.zalritia.diggo.provider.bandcamp.collection;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.ResolveStep;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampProfiles;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampChallengeException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The public-profile reader on {@link HttpClient}: an unauthenticated Bandcamp
 * read. The fan id and name come from the profile page's embedded JSON (the
 * {@code pagedata} blob) instead of the cookie-scoped summary call, then the
 * collection items endpoint is paged without a cookie.
 *
 * <p>Kept separate from the owned-collection machinery: a single bounded
 * blocking scrape with no caching and no instance state to invalidate. A
 * collection Bandcamp refuses to list surfaces as a {@link DownloadException}
 * rather than a best-effort partial.
 */
public final class JdkBandcampProfiles implements BandcampProfiles {

    private static final Logger log = LoggerFactory.getLogger(JdkBandcampProfiles.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * Sent as the count of every items request; with MAX_PAGES this caps a walk at 100 requests of
     * 50 items each.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Pages read at most, whether or not the profile ever says
     * {@code more_available} is false.
     */
    private static final int MAX_PAGES = 100;

    /**
     * Site root that "/" + username and the items path are appended to, so it should end without a
     * slash.
     */
    private final HttpClient http;
    private final String baseUrl;

    public JdkBandcampProfiles(HttpClient http, String baseUrl) {
        this.http = Objects.requireNonNull(http);
        this.baseUrl = Objects.requireNonNull(baseUrl);
    }

    /**
     * Passes a null progress callback, which the loop checks before each report.
     */
    @Override
    public Profile collectionOf(String canonicalProfileUrl, int maxItems) throws DownloadException {
        return collectionOf(canonicalProfileUrl, maxItems, null);
    }

    @Override
    public Profile collectionOf(String canonicalProfileUrl, int maxItems, Consumer<ResolveStep> progress) throws DownloadException {
        // A url that does not name a fan profile is rejected before any network call.
        String username = BandcampUrlSupport.profileName(canonicalProfileUrl);
        if (username == null) {
            throw new DownloadException("Not a Bandcamp fan profile URL: " + canonicalProfileUrl);
        }
        try {
            FanData fan = fetchFan(username);
            List<Item> items = new ArrayList<>();
            // Numeric addition runs before the string concatenation: at epoch 1,700,000,000 this
            // gives "1700100000::a::", a cursor ahead of now that starts at the newest page. It
            // reads the system clock, since this class has no injected Clock.
            String token = Instant.now().getEpochSecond() + 100_000 + "::a::";
            // The page that crosses maxItems may overshoot; the extra items are cut after the
            // loop.
            for (int page = 0; page < MAX_PAGES && items.size() < maxItems; page++) {
                CollectionPage result = fetchItems(username, fan.id(), token);
                for (CollectionItem item : result.items()) {
                    // Only items with a non-blank url count toward maxItems.
                    if (item.itemUrl() != null && !item.itemUrl().isBlank()) {
                        items.add(new Item(item.isAlbum(), item.title(), item.bandName(), item.itemUrl(), item.albumTitle(), item.durationSeconds(), item.artUrl()));
                    }
                }
                // The value reported is the running total of kept items, not the size of this
                // page.
                if (progress != null) {
                    // report how many items have been read so far
                    progress.accept(ResolveStep.of("collection_page", String.valueOf(items.size())));
                }
                log.debug("Bandcamp profile {} page {}: {} items, moreAvailable={}", username, page + 1, result.items().size(), result.moreAvailable());
                // A missing cursor ends the walk just like more_available being false, since there
                // is nothing to ask for next.
                if (!result.moreAvailable() || result.lastToken() == null) {
                    break;
                }
                token = result.lastToken();
            }
            // Example: maxItems 60 with two full pages gives 100 items, of which the first 60 are
            // kept; List.copyOf detaches the result from the subList view.
            List<Item> kept = items.size() > maxItems ? items.subList(0, maxItems) : items;
            return new Profile(username, fan.name(), List.copyOf(kept));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new DownloadException("Interrupted while reading the Bandcamp profile", e);
        } catch (BandcampChallengeException e) {
            throw new DownloadException("Bandcamp is asking for a bot-protection challenge: try again later", e);
        } catch (IOException e) {
            throw new DownloadException("Could not read the Bandcamp profile '" + username + "': " + e.getMessage(), e);
        }
    }

    private record FanData(long id, String name) {
    }

    /**
     * The fan id and display name off the profile page's {@code pagedata} JSON
     * blob.
     */
    private FanData fetchFan(String username) throws IOException, InterruptedException {
        // Asks for HTML with a browser User-Agent, because the fan id lives in the page markup
        // rather than in an API answer.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + username)).timeout(Duration.ofSeconds(30)).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0").header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8").GET().build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        String body = response.body() == null ? "" : response.body();
        // Checked before the generic status test so a missing profile gets a specific message.
        if (response.statusCode() == 404) {
            throw new DownloadException("Bandcamp profile '" + username + "' not found");
        }
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from the Bandcamp profile");
        }
        // Checked before parsing, so a challenge page is not reported as "not a fan profile".
        if (body.contains("Client Challenge")) {
            throw new BandcampChallengeException();
        }
        // A missing element or attribute yields an empty string, which falls through to the
        // not-a-fan error below.
        Element blob = Jsoup.parse(body).getElementById("pagedata");
        String json = blob == null ? "" : blob.attr("data-blob");
        if (!json.isBlank()) {
            try {
                JsonNode fanData = MAPPER.readTree(json).path("fan_data");
                // Only a numeric fan_id is accepted; the name may be null.
                if (fanData.path("fan_id").isNumber()) {
                    return new FanData(fanData.path("fan_id").asLong(), fanData.path("name").asString(null));
                }
            } catch (JacksonException e) {
                // Unreadable JSON is only logged and falls through to the not-a-fan error rather
                // than aborting with a parse error.
                log.debug("Unreadable Bandcamp pagedata for {}: {}", username, e.toString());
            }
        }
        // no fan id on the page
        throw new DownloadException("'" + username + "' is not a Bandcamp fan profile (no fan id on the page)");
    }

    /**
     * Builds the same JSON body as the cookie-based client, but sends no Cookie header, so only
     * public collections answer.
     */
    private CollectionPage fetchItems(String username, long fanId, String token) throws IOException, InterruptedException {
        ObjectNode payload = MAPPER.createObjectNode();
        payload.put("fan_id", fanId);
        payload.put("older_than_token", token);
        payload.put("count", PAGE_SIZE);
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/fancollection/1/collection_items")).timeout(Duration.ofSeconds(30)).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0").header("Accept", "application/json").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(payload))).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();
        // Without a cookie, 401 or 403 means the fan hides the collection.
        if (status == 401 || status == 403) {
            throw new DownloadException("The collection of '" + username + "' is private: Bandcamp refused to list it");
        }
        if (status == 429) {
            throw new DownloadException("Bandcamp is rate-limiting requests: try again later");
        }
        // Other statuses become IOException, which collectionOf rewraps with the username.
        if (status != 200) {
            throw new IOException("HTTP " + status + " from the Bandcamp collection");
        }
        // The parser throws on an empty body, a challenge page or a missing items array.
        return BandcampCollectionParser.parseItems(response.body());
    }
}
