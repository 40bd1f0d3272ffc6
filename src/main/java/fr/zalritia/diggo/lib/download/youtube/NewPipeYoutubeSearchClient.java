/*
 * Runs a YouTube search through NewPipeExtractor and turns the result page into at most limit
 * YoutubeSearchHit values, keeping only stream items whose URL yields a video id. The constructor
 * runs NewPipe's process-wide setup before any search can be made, and search then blocks on the
 * network call. Failures become DownloadException: a ReCaptcha challenge as SOURCE_BLOCKED, I/O
 * errors as NETWORK and other extraction errors as UNKNOWN.
 */
package fr.zalritia.diggo.lib.download.youtube;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.soundcloud.NewPipeBootstrap;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link YoutubeSearchClient} backed by NewPipeExtractor's YouTube search. */
public final class NewPipeYoutubeSearchClient implements YoutubeSearchClient {

    private static final Logger log = LoggerFactory.getLogger(NewPipeYoutubeSearchClient.class);

    public NewPipeYoutubeSearchClient() {
        // NewPipe's state is global: the first client's transport serves every service.
        NewPipeBootstrap.ensureInitialized(LoggingHttpClient.wrap(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()));
    }

    @Override
    public List<YoutubeSearchHit> search(String query, int limit) {
        // A blank query or a non-positive limit returns an empty list without a request.
        if (query == null || query.isBlank() || limit <= 0) {
            return List.of();
        }
        SearchInfo info;
        try {
            // Only the items of this one SearchInfo are read and no further page is requested, so
            // fewer than limit hits can come back.
            info = SearchInfo.getInfo(ServiceList.YouTube,
                    ServiceList.YouTube.getSearchQHFactory().fromQuery(query));
        } catch (ReCaptchaException e) {
            throw new DownloadException("YouTube blocked the search: " + e.getMessage(), e,
                    DownloadFailureKind.SOURCE_BLOCKED);
        } catch (ExtractionException | IOException e) {
            log.debug("YouTube search failed for [{}]: {}", query, e.toString());
            throw new DownloadException("YouTube search failed: " + e.getMessage(), e,
                    e instanceof IOException ? DownloadFailureKind.NETWORK : DownloadFailureKind.UNKNOWN);
        }
        List<YoutubeSearchHit> hits = new ArrayList<>();
        for (InfoItem infoItem : info.getRelatedItems()) {
            if (!(infoItem instanceof StreamInfoItem)) {
                continue;
            }
            StreamInfoItem item = (StreamInfoItem) infoItem;
            // Checked after the type filter, so the loop stops once limit hits are collected,
            // however many non-stream items follow.
            if (hits.size() >= limit) {
                break;
            }
            String videoId = YoutubeDownloader.videoId(item.getUrl());
            if (videoId == null) {
                continue; // channels and playlists in the results
            }
            // A negative duration means unknown and becomes null; the page URL is rebuilt from the
            // video id rather than taken from the item.
            hits.add(new YoutubeSearchHit(videoId, item.getName(), item.getUploaderName(),
                    item.getDuration() < 0 ? null : (int) item.getDuration(),
                    largest(item.getThumbnails()), YoutubeDownloader.watchUrl(videoId)));
        }
        return hits;
    }

    /**
     * Picks the largest image by pixel area, counting a negative width or height as 0 so images of
     * unknown size rank lowest; the product is computed in long so it cannot overflow. An empty
     * list or one with only blank URLs gives null.
     */
    private static String largest(List<Image> images) {
        return images.stream()
                .filter(i -> i.getUrl() != null && !i.getUrl().isBlank())
                .max(Comparator.comparingLong(i -> (long) Math.max(i.getWidth(), 0) * Math.max(i.getHeight(), 0)))
                .map(Image::getUrl)
                .orElse(null);
    }
}
