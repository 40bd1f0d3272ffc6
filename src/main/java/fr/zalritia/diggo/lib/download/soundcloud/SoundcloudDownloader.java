/*
 * Turns SoundCloud page URLs into download items and fetches their audio through a
 * SoundcloudStreamClient and an HttpClient. A URL is canonicalized and classified, and a short
 * link is expanded once and classified again. A track gives one item, and a set gives one item per
 * entry under the set's name. Every item keeps the page URL as both its id and its source URL.
 * download, probeSize and enrichMetadata each fetch that page again, so the stream is chosen when
 * the file is fetched. The same choice sets the file extension.
 */
package fr.zalritia.diggo.lib.download.soundcloud;

import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.ResolveStep;
import fr.zalritia.diggo.lib.download.SizeProbe;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads SoundCloud tracks and sets through a {@link SoundcloudStreamClient}: the progressive
 * stream is fetched as one file, preferring MP3 and then the highest bitrate.
 */
public final class SoundcloudDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(SoundcloudDownloader.class);

    private final SoundcloudStreamClient client;
    private final HttpClient http;

    public SoundcloudDownloader(SoundcloudStreamClient client, HttpClient http) {
        this.client = Objects.requireNonNull(client);
        this.http = Objects.requireNonNull(http);
    }

    @Override
    public String name() {
        return "SoundCloud";
    }

    @Override
    public String settingsId() {
        return "soundcloud";
    }

    @Override
    public boolean supports(String url) {
        return SoundcloudUrlSupport.supportsUrl(url);
    }

    /**
     * Same as the two-argument form with no progress callback.
     */
    @Override
    public DownloadResolveResult resolve(String url) {
        return resolve(url, null);
    }

    /**
     * A track resolves to one item, a set to one item per track, named after the set. Short links
     * are expanded first.
     */
    @Override
    public DownloadResolveResult resolve(String url, Consumer<ResolveStep> progress) {
        DiggoLog.enter(log, "resolve", "url", url);
        String page = SoundcloudUrlSupport.canonicalize(url);
        SoundcloudUrlSupport.Kind kind = SoundcloudUrlSupport.classify(page);
        // Expansion happens only once: if the expanded URL is still short or is neither a track
        // nor a set, it falls to the default branch and throws.
        if (kind == SoundcloudUrlSupport.Kind.SHORT) {
            page = SoundcloudUrlSupport.canonicalize(client.resolveShortLink(page));
            kind = SoundcloudUrlSupport.classify(page);
        }
        switch (kind) {
            case TRACK -> {
                SoundcloudTrackSnapshot track = client.fetchTrack(page);
                DiggoLog.exit(log, "resolve", "track");
                // The extension comes from the stream best picks now. download may still rename
                // the file if a later fetch picks a different stream.
                return new DownloadResolveResult(null, List.of(itemOf(page, track.title(), track.uploader(),
                        extensionOf(best(track)))));
            }
            case SET -> {
                SoundcloudSetSnapshot set = client.fetchSet(page);
                List<DownloadItem> items = new ArrayList<>();
                // i counts from 1, so steps report 1 of n through n of n, in set order.
                int i = 0;
                for (SoundcloudSetSnapshot.Entry entry : set.entries()) {
                    i++;
                    if (progress != null) {
                        progress.accept(new ResolveStep("track", entry.title(), i, set.entries().size()));
                    }
                    // Set entries are not fetched one by one here. They are planned with an mp3
                    // name, and download swaps in the chosen stream's extension.
                    items.add(itemOf(SoundcloudUrlSupport.canonicalize(entry.trackUrl()), entry.title(),
                            entry.uploader(), "mp3"));
                }
                DiggoLog.exit(log, "resolve", "set entries=" + items.size());
                return new DownloadResolveResult(set.name(), items);
            }
            default -> {
                DiggoLog.exit(log, "resolve", "unsupported");
                // The message carries the URL as passed in, not the canonical or expanded form.
                throw new DownloadException("Not a SoundCloud track or set: " + url);
            }
        }
    }

    @Override
    public Path download(DownloadItem item, Path targetDir) {
        return download(item, targetDir, null);
    }

    @Override
    public Path download(DownloadItem item, Path targetDir, Consumer<ByteProgress> progress) {
        // item.sourceUrl is the page URL itemOf stored, so this fetches the page again rather than
        // a stream address.
        SoundcloudTrackSnapshot track = client.fetchTrack(item.sourceUrl());
        SoundcloudAudioCandidate stream = best(track);
        if (stream == null) {
            throw new DownloadException("SoundCloud offers no downloadable stream for " + item.sourceUrl(), null,
                    DownloadFailureKind.UNAVAILABLE);
        }
        // The suggested name keeps its base but takes the chosen stream's extension.
        String name = withExtension(item.suggestedFileName(), extensionOf(stream));
        return UrlDownloader.fetchToFile(http, stream.url(), targetDir.resolve(name), progress);
    }

    @Override
    public OptionalLong probeSize(DownloadItem item) {
        // Costs a page fetch plus a HEAD request. It is empty when the page offers no stream.
        SoundcloudAudioCandidate stream = best(client.fetchTrack(item.sourceUrl()));
        return stream == null ? OptionalLong.empty() : SizeProbe.headContentLength(http, URI.create(stream.url()), null);
    }

    /** Title, upload year, duration and cover from the track page. */
    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        // Only title, year, duration and cover art are filled; the other fields stay null. The
        // duration in seconds is narrowed to int.
        SoundcloudTrackSnapshot track = client.fetchTrack(item.sourceUrl());
        return new TrackEnrichment(track.title(), null, track.year(), null,
                track.durationSeconds() == null ? null : track.durationSeconds().intValue(),
                track.coverArtBytes(), null);
    }

    @Override
    public int defaultDownloadParallelism() {
        return 3;
    }

    /**
     * With no usable uploader the base is the title alone. With no title either, the base is the
     * URL's last path segment, so ".../artist/song" becomes "song.mp3" when extension is "mp3".
     */
    private static DownloadItem itemOf(String pageUrl, String title, String uploader, String extension) {
        String base = uploader != null && !uploader.isBlank() ? uploader + " - " + title : title;
        String fileName = PathSanitizer.sanitize((base == null ? pageUrl.substring(pageUrl.lastIndexOf('/') + 1) : base)
                + "." + extension);
        return new DownloadItem(pageUrl, title, uploader, pageUrl, fileName, null);
    }

    /** MP3 first, then the highest bitrate; null when there is no stream. */
    private static SoundcloudAudioCandidate best(SoundcloudTrackSnapshot track) {
        // The MIME check is the primary key, so any audio/mpeg stream beats other types whatever
        // their bitrate. Bitrate only breaks ties within each group. Empty candidates give null.
        return track.candidates().stream()
                .max(Comparator.<SoundcloudAudioCandidate>comparingInt(
                                c -> "audio/mpeg".equalsIgnoreCase(c.mimeType()) ? 1 : 0)
                        .thenComparingInt(SoundcloudAudioCandidate::averageBitrate))
                .orElse(null);
    }

    private static String extensionOf(SoundcloudAudioCandidate candidate) {
        return SoundcloudAudioCandidate.extensionForMimeType(candidate == null ? null : candidate.mimeType());
    }

    private static String withExtension(String fileName, String extension) {
        String name = fileName == null || fileName.isBlank() ? "soundcloud" : fileName;
        // dot > 0 keeps a name that only starts with a dot whole, so ".x" becomes ".x.ogg" while
        // "A - B.mp3" becomes "A - B.ogg" for extension "ogg".
        int dot = name.lastIndexOf('.');
        return PathSanitizer.sanitize((dot > 0 ? name.substring(0, dot) : name) + "." + extension);
    }
}
