package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the EffNet model files listed in {@link EffnetModelManifest} into a models
 * directory.
 *
 * <p><b>Contract</b>: {@link #install(Path, List, HttpClient, Progress, BooleanSupplier)}
 * is I/O only — no UI, no provider lookup. Callers wire progress and cancellation around
 * it; {@link #defaultHttpClient()} builds the standard client.
 *
 * <p><b>Integrity</b>: every file is fetched into a {@code .part} sibling, its exact size is
 * enforced during the download, its SHA-256 is verified against {@link EffnetModelManifest},
 * and only then is it moved into place. Any mismatch, truncation, or network error leaves
 * no artifact under its final name, and already-installed files are re-verified rather than
 * trusted blindly.
 *
 * <p><b>Network emission</b>: the client built by {@link #defaultHttpClient()} is wrapped by
 * {@link LoggingHttpClient#wrap(HttpClient)}.
 */
public final class EffnetModelsInstaller {

    private static final Logger log = LoggerFactory.getLogger(EffnetModelsInstaller.class);

    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Written as int arithmetic; 1 MiB fits, so no overflow before widening.
     */
    private static final long MIB = 1024 * 1024;
    private static final String PART_SUFFIX = ".part";

    /** Time allowed for the response headers to arrive (the body has no wall-clock limit). */
    private static final Duration HEADERS_TIMEOUT = Duration.ofSeconds(30);
    /** A download is abandoned when no byte arrives for that long. */
    private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(60);
    /** Watchdog tick: bounds how fast a cancellation or a stall stops the download. */
    private static final long WATCHDOG_PERIOD_MS = 100;
    private static final String ABORT_CANCELLED = "cancelled";
    private static final String ABORT_IDLE = "idle";

    private EffnetModelsInstaller() {
    }

    /**
     * Default install root for the EffNet models: {@code effnet/models} under the Diggo
     * data dir.
     */
    public static Path defaultDir() {
        return DiggoPaths.dataDir().resolve("effnet").resolve("models");
    }

    /**
     * Progress callback. {@code done} is the cumulative number of bytes already installed
     * across this whole install run, {@code total} the size of the full manifest;
     * {@code file} names the file currently transferred. Reporting whole-run totals —
     * instead of resetting to 0 for every file — lets a UI render a single monotonic bar
     * across all files.
     */
    @FunctionalInterface
    public interface Progress {
        void update(String file, long done, long total);
    }

    /**
     * Outcome of a successful install (every file downloaded or found intact).
     *
     * @param modelsDir the directory holding the verified files
     * @param files     basenames of the installed files, in manifest order
     */
    public record Result(Path modelsDir, List<String> files) {
    }

    /**
     * Downloads the manifest entries into {@code modelsDir}, skipping the ones already
     * present with the expected size and SHA-256.
     *
     * @param modelsDir     target directory (created if missing)
     * @param manifest      the entries to install, typically {@link EffnetModelManifest#load()}
     * @param http          HTTP client used for the download
     * @param progress      progress callback
     * @param cancelled     polled mid-download; {@code true} aborts with {@link CancellationException},
     *                      the parts already on disk stay out of the install (no artifact)
     * @throws IOException on checksum, size or network failure — no corrupt part remains
     */
    public static Result install(Path modelsDir,
                                 List<EffnetModelManifest.Entry> manifest,
                                 HttpClient http,
                                 Progress progress,
                                 BooleanSupplier cancelled) throws IOException {
        return install(modelsDir, manifest, http, progress, cancelled, IDLE_TIMEOUT);
    }

    /** Package-private seam: same contract with an overridable stall window. */
    static Result install(Path modelsDir,
                          List<EffnetModelManifest.Entry> manifest,
                          HttpClient http,
                          Progress progress,
                          BooleanSupplier cancelled,
                          Duration idleTimeout) throws IOException {
        Files.createDirectories(modelsDir);
        // Sum of all entry sizes, including already-installed files, so progress starts partway
        // when some are skipped; e.g. 20 MB installed of 50 MB starts the bar at 40%.
        final long total = manifest.stream().mapToLong(EffnetModelManifest.Entry::size).sum();
        final long started = System.nanoTime();
        long done = 0L;
        String source = null;
        List<String> names = new ArrayList<>();
        try {
            for (EffnetModelManifest.Entry entry : manifest) {
                Path target = modelsDir.resolve(entry.name());
                if (isInstalled(target, entry)) {
                    log.debug("EffNet model {} already installed", entry.name());
                    // Skipped files still advance the counter so the bar stays monotonic across
                    // the run.
                    done += entry.size();
                    progress.update(entry.name(), done, total);
                } else {
                    // The host is taken from the first entry that needs downloading only; it names
                    // the run's source in the log, and "cache" is shown when nothing was fetched.
                    if (source == null) {
                        source = URI.create(entry.url()).getHost();
                        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                                "EffNet models download started from {}", source);
                    }
                    done = download(entry, target, http, progress, cancelled, done, total, idleTimeout);
                }
                names.add(entry.name());
            }
        } catch (CancellationException e) {
            log.debug("EffNet models download stopped by the user");
            // Cancellation is rethrown before the generic handler so it is not logged as a
            // failure.
            throw e;
        } catch (IOException | RuntimeException e) {
            // No exception object: a download error message may carry the upstream URL,
            // which the log only shows reduced to host and path.
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                    "EffNet models download failed after {}: {}",
                    DurationFormat.formatElapsed(elapsedMs(started)),
                    safeReason(e, manifest));
            throw e;
        }
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "EffNet models installed ({} files, {} MB) from {} in {}",
                names.size(), String.format(Locale.ROOT, "%.1f", total / (double) MIB),
                source != null ? source : "cache", DurationFormat.formatElapsed(elapsedMs(started)));
        return new Result(modelsDir, List.copyOf(names));
    }

    /** A short, URL-free rendering of a download failure for the shared log. */
    private static String safeReason(Exception e, List<EffnetModelManifest.Entry> manifest) {
        String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // Scrub any upstream URL the message still carries, down to host + path.
        for (EffnetModelManifest.Entry entry : manifest) {
            // Each manifest URL is replaced verbatim by its host and path, dropping scheme, query
            // and fragment.
            reason = reason.replace(entry.url(), hostAndPath(entry.url()));
        }
        return reason;
    }

    private static String hostAndPath(String url) {
        URI uri = URI.create(url);
        return (uri.getHost() == null ? "" : uri.getHost()) + uri.getPath();
    }

    /** Builds the default HTTP client used when the caller does not supply one. */
    public static HttpClient defaultHttpClient() {
        HttpClient raw = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        return LoggingHttpClient.wrap(raw);
    }

    private static boolean isInstalled(Path target, EffnetModelManifest.Entry entry) {
        try {
            // A present file is re-hashed in full on every install; a read error counts as not
            // installed and triggers a fresh download.
            return Files.isRegularFile(target)
                    && Files.size(target) == entry.size()
                    && entry.sha256().equals(sha256Of(target));
        } catch (IOException e) {
            return false;
        }
    }

    private static long download(EffnetModelManifest.Entry entry, Path target, HttpClient http,
                                 Progress progress, BooleanSupplier cancelled,
                                 long doneBefore, long total, Duration idleTimeout) throws IOException {
        Path part = target.resolveSibling(entry.name() + PART_SUFFIX);
        // A leftover .part is stale by definition (it was never moved into place, so it is
        // not a verified artifact); restart rather than trust a possibly truncated file.
        Files.deleteIfExists(part);
        final long started = System.nanoTime();
        boolean success = false;
        try {
            HttpResponse<InputStream> response = send(entry.url(), http);
            InputStream body = response.body();
            // Only 200 is accepted; redirects are followed by the client, so a 3xx here does not
            // reach this check.
            if (response.statusCode() != 200) {
                closeQuietly(body);
                throw new IOException("HTTP " + response.statusCode() + " for " + hostAndPath(entry.url()));
            }
            final MessageDigest digest = newSha256();
            long received = 0L;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Shared with the watchdog: bumped on every byte, read from the executor thread.
            final AtomicLong lastByte = new AtomicLong(System.nanoTime());
            final AtomicReference<String> abort = new AtomicReference<>();
            final long idleNanos = idleTimeout.toNanos();
            // The watchdog is the only thing that can interrupt a read parked on the socket
            // (the synchronous HttpClient has no read timeout): after a cancellation or a
            // stall it closes the body stream, the blocked read() throws, and the loop
            // below converts that into the right abort reason.
            ScheduledExecutorService watchdog = newWatchdog();
            try (OutputStream out = Files.newOutputStream(part)) {
                watchdog.scheduleAtFixedRate(() -> {
                    // Once an abort reason is set the task stops acting, so the first reason wins.
                    if (abort.get() != null) {
                        return;
                    }
                    if (cancelled.getAsBoolean()) {
                        abort.compareAndSet(null, ABORT_CANCELLED);
                        closeQuietly(body);
                    } else if (System.nanoTime() - lastByte.get() > idleNanos) {
                        abort.compareAndSet(null, ABORT_IDLE);
                        closeQuietly(body);
                    }
                }, WATCHDOG_PERIOD_MS, WATCHDOG_PERIOD_MS, TimeUnit.MILLISECONDS);
                try {
                    int read;
                    while ((read = body.read(buffer)) != -1) {
                        lastByte.set(System.nanoTime());
                        received += read;
                        // Trip on the first surplus byte: a server streaming more than the
                        // expected size must not fill the disk.
                        if (received > entry.size()) {
                            throw new IOException("Unexpected size for " + entry.name()
                                    + ": more than " + entry.size() + " bytes");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        progress.update(entry.name(), doneBefore + received, total);
                        // Also polled per chunk, so cancellation is immediate while data flows;
                        // the watchdog covers a blocked read.
                        if (cancelled.getAsBoolean()) {
                            throw new CancellationException("Cancelled");
                        }
                    }
                } catch (IOException e) {
                    // A read failure caused by the watchdog closing the stream is swallowed here
                    // and resolved into its reason after the loop.
                    if (abort.get() == null) {
                        throw e; // genuine network failure, not our own abort
                    }
                    // abort set: the reason is decided below, a cancellation must not be
                    // masked by the IOException it caused.
                } finally {
                    // Stopped before the stream closes so the timer thread cannot outlive this
                    // download.
                    watchdog.shutdownNow();
                    closeQuietly(body);
                }
            }
            // Cancellation is checked before idle; only one reason can be set.
            if (ABORT_CANCELLED.equals(abort.get())) {
                throw new CancellationException("Cancelled");
            }
            if (ABORT_IDLE.equals(abort.get())) {
                throw new IOException("No data received for " + idleTimeout.toSeconds()
                        + " s from " + hostAndPath(entry.url()) + ", download stopped");
            }
            // Catches truncation: a stream ending early reads -1 without error.
            if (received != entry.size()) {
                throw new IOException("Wrong size for " + entry.name() + ": expected " + entry.size()
                        + ", got " + received);
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            if (!actual.equals(entry.sha256())) {
                throw new IOException("Checksum mismatch for " + entry.name());
            }
            // Moved only after size and hash pass, so the final name only ever holds a verified
            // file.
            move(part, target);
            success = true;
            log.debug("EffNet model {} downloaded: {} bytes in {}",
                    entry.name(), received, DurationFormat.formatElapsed(elapsedMs(started)));
            // Adds the manifest size, which equals received at this point.
            return doneBefore + entry.size();
        } finally {
            if (!success) {
                // Any failure, including cancellation, removes the part file.
                deleteQuietly(part);
            }
        }
    }

    private static ScheduledExecutorService newWatchdog() {
        // Daemon thread, so a leaked watchdog cannot keep the JVM alive.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "effnet-download-watchdog");
            t.setDaemon(true);
            return t;
        });
    }

    /** Sends a GET request and returns the streamed response. */
    private static HttpResponse<InputStream> send(String url, HttpClient http) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                // Bounds the wait for the response headers only; the body has no wall-clock limit.
                .timeout(HEADERS_TIMEOUT)
                .GET()
                .build();
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interrupt is surfaced as a cancellation, not
            // an I/O failure.
            Thread.currentThread().interrupt();
            throw new CancellationException("Cancelled");
        }
    }

    private static void move(Path part, Path target) throws IOException {
        try {
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace where the file system cannot move atomically; the
            // target may then be briefly partial.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            log.debug("Could not close the download stream: {}", e.getMessage());
        }
    }

    private static void deleteQuietly(Path part) {
        try {
            Files.deleteIfExists(part);
        } catch (IOException e) {
            log.debug("Could not delete {}: {}", part.getFileName(), e.getMessage());
        }
    }

    private static long elapsedMs(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    private static String sha256Of(Path file) throws IOException {
        MessageDigest digest = newSha256();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required by every JVM", e);
        }
    }
}
