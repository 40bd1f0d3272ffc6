package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.exchange.BundleImporter;
import fr.zalritia.diggo.lib.exchange.BundleManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Watches a folder for other people's soirée bundles.
 *
 * <p>Diggo looks at its exchange folder and turns each {@code .zip} holding a
 * readable bundle manifest into an {@link Entry} the page can offer. Nothing is
 * ever deleted, moved or renamed.</p>
 *
 * <p>Arrival detection lives here, not in the UI: an {@code own} set is kept
 * (every bundle this install exported) and a {@code seen} set (every {@code .zip}
 * already surfaced). A scan returning a file name not seen before is news. News is
 * only announced once {@link #prime() primed} — the opening scan is silent, so
 * restarting Diggo does not greet the whole exchange history as fresh arrivals.</p>
 */
public final class SoireeBundleInbox {

    private static final Logger log = LoggerFactory.getLogger(SoireeBundleInbox.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * One incoming bundle, as described by its manifest.
     *
     * @param fileName      the {@code .zip} file name inside the exchange folder
     * @param path          path, for reading or importing it
     * @param bundleId      the identifier the export stamped on it
     * @param soireeName    the soirée title, or null for a playlist-only bundle
     * @param playlistNames the playlists carried
     * @param titleCount    how many titles altogether, across all playlists
     * @param createdAt     when the exporting install produced it
     * @param soiree        whether this is a full soirée bundle
     */
    public record Entry(String fileName, Path path, String bundleId, String soireeName,
                        List<String> playlistNames, int titleCount, Instant createdAt, boolean soiree) {
        /**
         * The display label to offer: the soirée title when there is one, otherwise
         * the first playlist's name, otherwise the file name.
         */
        public String label() {
            if (soireeName != null && !soireeName.isBlank()) {
                return soireeName;
            }
            return playlistNames.isEmpty() ? fileName : playlistNames.getFirst();
        }
    }

    /**
     * @param initialized true once the first scan has run (news announces only after)
     * @param own bundle ids this install exported — never news to itself
     * @param seen file names already surfaced
     */
    record State(boolean initialized, Set<String> own, Set<String> seen) {
        State {
            // Copied into mutable LinkedHashSets so add() works after a JSON read and insertion
            // order is kept on save.
            own = own == null ? new LinkedHashSet<>() : new LinkedHashSet<>(own);
            seen = seen == null ? new LinkedHashSet<>() : new LinkedHashSet<>(seen);
        }
    }

    private final Path exchangeDir;
    private final Path stateFile;

    /**
     * @param exchangeDir the watched folder, or null
     * @param stateFile the persisted own/seen state, or null to keep none
     */
    public SoireeBundleInbox(Path exchangeDir, Path stateFile) {
        this.exchangeDir = exchangeDir;
        this.stateFile = stateFile;
    }

    /** @return the watched folder, or null when none is configured */
    public Path exchangeDir() {
        return exchangeDir;
    }

    /**
     * @return the bundles in the watched folder, newest first — this install's own
     *         exports excluded
     */
    public synchronized List<Entry> list() {
        State state = load();
        // State is reloaded from disk on each call, so marks made by markOwn show up without any
        // cache.
        return scan().stream().filter(e -> !state.own().contains(e.bundleId())).toList();
    }

    /**
     * The file {@code fileName}, described, by name only.
     *
     * @param fileName a bare file name, as the page received it
     * @return its entry, or empty when it is not in the folder or not a bundle
     */
    public Optional<Entry> find(String fileName) {
        // A bare file name, nothing else: this string comes from a request, and a
        // traversal has no business resolving anywhere but inside the folder.
        if (fileName == null || fileName.isBlank()
                || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
            return Optional.empty();
        }
        Path path = exchangeDir.resolve(fileName).normalize();
        // The parent check also rejects names that would normalise to the folder itself or land
        // outside it.
        if (!exchangeDir.normalize().equals(path.getParent()) || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return read(path);
    }

    /**
     * Records a bundle this install exported, so it never shows up as news.
     *
     * @param bundleId the identifier from the export manifest (ignored when null)
     */
    public synchronized void markOwn(String bundleId) {
        if (bundleId == null) {
            return;
        }
        State state = load();
        state.own().add(bundleId);
        save(state);
    }

    /**
     * @return the soirée bundles that appeared since the last call, newest first —
     *         empty until {@link #prime() primed}; every {@code .zip} seen this
     *         way is remembered either way, so each arrival is announced once
     */
    public synchronized List<Entry> newArrivals() {
        State state = load();
        List<Entry> all = scan();
        List<Entry> fresh = new ArrayList<>();
        for (Entry e : all) {
            // Every scanned file name is recorded as seen, whether or not it is announced, so an
            // own or playlist-only bundle is never announced later either.
            if (state.seen().add(e.fileName())) {
                // Bundles are skipped while not yet initialized, which makes the first call a
                // silent priming pass.
                if (state.initialized() && e.soiree() && !state.own().contains(e.bundleId())) {
                    fresh.add(e);
                }
            }
        }
        // Always written back as initialized, so only the very first scan is silent.
        save(new State(true, state.own(), state.seen()));
        return fresh;
    }

    /**
     * Opens the watch: every existing file is marked as seen, silently, unless
     * that has already happened.
     */
    public synchronized void prime() {
        if (!load().initialized()) {
            // Calling newArrivals() performs the silent marking pass; its result is empty because
            // the state is not initialized yet.
            newArrivals();
        }
    }

    /** Describes every bundle in the watched folder, newest first. */
    private List<Entry> scan() {
        if (exchangeDir == null || !Files.isDirectory(exchangeDir)) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        try (var files = Files.list(exchangeDir)) {
            for (Path p : files.toList()) {
                // The extension check ignores case, so ".ZIP" files are read too.
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".zip") || !Files.isRegularFile(p)) {
                    continue;
                }
                read(p).ifPresent(out::add);
            }
        } catch (IOException e) {
            log.debug("Cannot list exchange folder {}: {}", exchangeDir, e.getMessage());
        }
        // Entries with no creation time sort last; equal times fall back to file name for a stable
        // order.
        out.sort(Comparator.comparing(Entry::createdAt, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(Entry::fileName));
        return out;
    }

    /** Describes one zip, or empty when it is not a bundle at all. */
    private static Optional<Entry> read(Path zip) {
        try {
            BundleManifest manifest = BundleImporter.readManifest(zip);
            List<String> names = new ArrayList<>();
            int titles = 0;
            for (BundleManifest.PlaylistData p : manifest.allPlaylists()) {
                names.add(p.name());
                titles += p.tracks().size();
            }
            return Optional.of(new Entry(zip.getFileName().toString(), zip, manifest.bundleId(),
                manifest.soireeName(), List.copyOf(names), titles, manifest.createdAt(), manifest.hasSoiree()));
        } catch (Exception e) {
            log.debug("Not a Diggo bundle, skipped: {} ({})", zip.getFileName(), e.getMessage());
            return Optional.empty();
        }
    }

    private State load() {
        if (stateFile == null || !Files.isRegularFile(stateFile)) {
            // A missing or unreadable state counts as never primed, so the next newArrivals() is
            // silent again.
            return new State(false, null, null);
        }
        try {
            return MAPPER.readValue(stateFile.toFile(), State.class);
        } catch (RuntimeException e) {
            log.debug("Unreadable {}: {}", stateFile, e.getMessage());
            return new State(false, null, null);
        }
    }

    private void save(State state) {
        if (stateFile == null) {
            return;
        }
        try {
            // A state file with no parent directory fails here and is only logged at debug level.
            Files.createDirectories(stateFile.getParent());
            MAPPER.writeValue(stateFile.toFile(), state);
        } catch (IOException | RuntimeException e) {
            log.debug("Cannot write {}: {}", stateFile, e.getMessage());
        }
    }

}
