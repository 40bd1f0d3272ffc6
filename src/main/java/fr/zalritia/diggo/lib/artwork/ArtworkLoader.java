package fr.zalritia.diggo.lib.artwork;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds and fetches cover art. A track's cover is, in this order: the image file the
 * library records for it ({@link Track#artworkPath()}), a sidecar image beside the
 * audio ({@link ArtworkSidecar}), or the picture embedded in the audio tags.
 * Remote covers are fetched over http(s), capped at {@value #MAX_DOWNLOAD_BYTES} bytes.
 */
public final class ArtworkLoader {

    private static final Logger log = LoggerFactory.getLogger(ArtworkLoader.class);

    /** Largest remote cover accepted, the same cap as uploaded covers. */
    static final int MAX_DOWNLOAD_BYTES = 2 * 1024 * 1024;
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private static volatile HttpClient http;

    private ArtworkLoader() {}

    /** Outcome of {@link #fetch}: the bytes when {@link Status#OK}, otherwise {@code null}. */
    public record FetchResult(Status status, byte[] bytes) {
        public enum Status {
            /** The image was downloaded. */
            OK,
            /** The image is larger than the accepted size. */
            TOO_LARGE,
            /** Bad URL, network error or non-2xx answer. */
            FAILED
        }
    }

    /**
     * True when the audio format keeps a picture in its tags (MP3, M4A/MP4, FLAC, OGG…);
     * WAV and AIFF do not.
     */
    public static boolean supportsEmbeddedArtwork(Path audio) {
        return audio != null && audio.getFileName() != null && hasExtension(audio) && Id3Writer.supportsTags(audio);
    }

    /** {@link #supportsEmbeddedArtwork(Path)} for the track's file. */
    public static boolean supportsEmbeddedArtwork(Track track) {
        return track != null && supportsEmbeddedArtwork(track.filePath());
    }

    /**
     * True when a cover can be given to the track: its audio file is on disk. Formats without
     * embedded pictures still get one, stored beside the file or in the library.
     */
    public static boolean canAssignArtwork(Track track) {
        return track != null && track.filePath() != null && Files.isRegularFile(track.filePath());
    }

    /** The track's cover bytes, or {@code null} when it has none (or none can be read). */
    public static byte[] load(Track track) {
        if (track == null) {
            return null;
        }
        Path recorded = track.artworkPath();
        if (recorded != null && Files.isRegularFile(recorded)) {
            try {
                return Files.readAllBytes(recorded);
            } catch (IOException e) {
                log.debug("Could not read artwork file {}: {}", recorded, e.toString());
            }
        }
        Path audio = track.filePath();
        if (audio == null || !Files.isRegularFile(audio)) {
            return null;
        }
        Optional<Path> sidecar = ArtworkSidecar.existingBeside(audio);
        if (sidecar.isPresent()) {
            try {
                return Files.readAllBytes(sidecar.get());
            } catch (IOException e) {
                log.debug("Could not read sidecar artwork {}: {}", sidecar.get(), e.toString());
            }
        }
        return embedded(audio);
    }

    /** True when {@link #load} finds a cover for the track. */
    public static boolean hasArtwork(Track track) {
        byte[] bytes = load(track);
        return bytes != null && bytes.length > 0;
    }

    /** True when the track has no cover anywhere {@link #load} looks. */
    public static boolean isMissingArtwork(Track track) {
        return !hasArtwork(track);
    }

    /** The image at {@code url} (http or https), or {@code null} when it cannot be had. */
    public static byte[] fromUrl(String url) {
        return fetch(url).bytes();
    }

    /** Downloads the image at {@code url} (http or https), refusing anything over the size cap. */
    public static FetchResult fetch(String url) {
        if (url == null) {
            return new FetchResult(FetchResult.Status.FAILED, null);
        }
        URI uri;
        try {
            uri = URI.create(url.strip());
        } catch (IllegalArgumentException e) {
            return new FetchResult(FetchResult.Status.FAILED, null);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return new FetchResult(FetchResult.Status.FAILED, null);
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                    .header("Accept", "image/*").GET().build();
        } catch (IllegalArgumentException e) {
            return new FetchResult(FetchResult.Status.FAILED, null);
        }
        try {
            HttpResponse<InputStream> response = client().send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                if (response.statusCode() / 100 != 2) {
                    log.debug("Artwork download from {} answered {}", uri.getHost(), response.statusCode());
                    return new FetchResult(FetchResult.Status.FAILED, null);
                }
                long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                if (declared > MAX_DOWNLOAD_BYTES) {
                    return new FetchResult(FetchResult.Status.TOO_LARGE, null);
                }
                byte[] bytes = body.readNBytes(MAX_DOWNLOAD_BYTES + 1);
                if (bytes.length > MAX_DOWNLOAD_BYTES) {
                    return new FetchResult(FetchResult.Status.TOO_LARGE, null);
                }
                if (bytes.length == 0) {
                    return new FetchResult(FetchResult.Status.FAILED, null);
                }
                return new FetchResult(FetchResult.Status.OK, bytes);
            }
        } catch (IOException e) {
            log.debug("Artwork download from {} failed: {}", uri.getHost(), e.toString());
            return new FetchResult(FetchResult.Status.FAILED, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new FetchResult(FetchResult.Status.FAILED, null);
        }
    }

    private static byte[] embedded(Path audio) {
        if (!supportsEmbeddedArtwork(audio)) {
            return null;
        }
        try {
            AudioFile file = AudioFileHelper.read(audio);
            Tag tag = file.getTag();
            Artwork artwork = tag != null ? tag.getFirstArtwork() : null;
            byte[] data = artwork != null ? artwork.getBinaryData() : null;
            return data != null && data.length > 0 ? data : null;
        } catch (Exception e) {
            log.debug("Could not read embedded artwork from {}: {}", audio, e.toString());
            return null;
        }
    }

    private static boolean hasExtension(Path audio) {
        String name = audio.getFileName().toString();
        return name.lastIndexOf('.') > 0;
    }

    private static HttpClient client() {
        HttpClient c = http;
        if (c == null) {
            synchronized (ArtworkLoader.class) {
                c = http;
                if (c == null) {
                    c = LoggingHttpClient.wrap(HttpClient.newBuilder()
                            .connectTimeout(TIMEOUT)
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build());
                    http = c;
                }
            }
        }
        return c;
    }
}
