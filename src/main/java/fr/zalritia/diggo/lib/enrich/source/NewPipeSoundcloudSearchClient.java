package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.download.soundcloud.NewPipeBootstrap;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * {@link SoundcloudSearchClient} over NewPipeExtractor's SoundCloud search, which needs no API
 * credentials. The search results are handed back as a SoundCloud-style JSON body
 * ({@code {"collection": [{id, title, user: {username}, duration, full_duration, permalink_url,
 * artwork_url}]}}), the shape {@link SoundcloudWebSource} reads. A rate-limit challenge answers
 * as HTTP 429, missing content as 404.
 */
public final class NewPipeSoundcloudSearchClient implements SoundcloudSearchClient {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** Numeric track id, when the stream address carries one ({@code …/tracks/123}). */
    private static final Pattern TRACK_ID = Pattern.compile("/tracks/(\\d+)");

    private final HttpClient http;

    public NewPipeSoundcloudSearchClient(HttpClient http) {
        this.http = http;
    }

    @Override
    public SearchResponse searchTracks(String query, int limit) throws IOException, InterruptedException {
        // The extractor must be initialised before the first SearchInfo call.
        NewPipeBootstrap.ensureInitialized(http);
        StreamingService service = ServiceList.SoundCloud;
        SearchInfo info;
        try {
            info = SearchInfo.getInfo(service, service.getSearchQHFactory().fromQuery(query));
        } catch (ReCaptchaException e) {
            // A captcha is reported as 429 and missing content as 404, each with an empty body, so
            // the reader sees HTTP-like statuses.
            return new SearchResponse(429, "", null);
        } catch (ContentNotAvailableException e) {
            return new SearchResponse(404, "", null);
        } catch (ExtractionException e) {
            throw new IOException("SoundCloud search failed: " + e.getMessage(), e);
        }
        // The flag is only tested, not cleared, and is checked once after the blocking search.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("SoundCloud search interrupted");
        }
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode collection = root.putArray("collection");
        // The search results also hold users and playlists; only tracks are kept.
        List<StreamInfoItem> items = info.getRelatedItems().stream()
                .filter(StreamInfoItem.class::isInstance).map(StreamInfoItem.class::cast).toList();
        // The limit counts tracks after users and playlists are filtered out.
        for (int i = 0; i < items.size() && i < limit; i++) {
            StreamInfoItem item = items.get(i);
            ObjectNode node = collection.addObject();
            String url = item.getUrl();
            if (url != null) {
                Matcher m = TRACK_ID.matcher(url);
                if (m.find()) {
                    // The id is taken from the URL when it has a /tracks/<digits> segment.
                    node.put("id", Long.parseLong(m.group(1)));
                } else {
                    // A search item's address is its permalink: the track's stream page gives the id.
                    try {
                        // This costs one extra extractor fetch per hit whose URL carries no
                        // numeric id. Any failure leaves "id" absent.
                        node.put("id", Long.parseLong(StreamInfo.getInfo(service, url).getId()));
                    } catch (ExtractionException | IOException | NumberFormatException e) {
                        // No id: readers that need one skip the item.
                    }
                }
            }
            node.put("title", item.getName());
            node.putObject("user").put("username", item.getUploaderName());
            // NewPipe gives seconds (-1 when unknown); the SoundCloud shape counts milliseconds.
            if (item.getDuration() > 0) {
                // Seconds to milliseconds, e.g. 215 gives 215000. Unknown or zero durations leave
                // both fields out.
                node.put("duration", item.getDuration() * 1000L);
                node.put("full_duration", item.getDuration() * 1000L);
            }
            node.put("permalink_url", url);
            String artwork = largest(item.getThumbnails());
            if (artwork != null) {
                node.put("artwork_url", artwork);
            }
        }
        return new SearchResponse(200, MAPPER.writeValueAsString(root), null);
    }

    private static String largest(List<Image> images) {
        String best = null;
        // Starting at -1, any image with a URL is chosen, even one of area 0. With strict ">", the
        // first of equal areas is kept.
        long bestArea = -1;
        for (Image image : images) {
            if (image == null || image.getUrl() == null) {
                continue;
            }
            long area = (long) image.getWidth() * image.getHeight();
            if (area > bestArea) {
                best = image.getUrl();
                bestArea = area;
            }
        }
        return best;
    }
}
