package fr.zalritia.diggo.core.download;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.concurrent.OrderedParallel;
import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.OriginPreferredEnrichment;
import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.ResolveStep;
import fr.zalritia.diggo.lib.download.ResolvedDownloadRow;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.SourceResolution;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.importplan.ArtistTitleMatcher;
import fr.zalritia.diggo.lib.download.importplan.DownloadOnlyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportAction;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyProgress;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportKind;
import fr.zalritia.diggo.lib.download.importplan.ImportPathDecision;
import fr.zalritia.diggo.lib.download.importplan.ImportPathPlanner;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.download.url.LocalFileDownloader;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirAnalysis;
import fr.zalritia.diggo.lib.mir.MirAnalysisResult;
import fr.zalritia.diggo.lib.mir.MirCommentFormatter;
import fr.zalritia.diggo.lib.mir.MirFieldMapper;
import fr.zalritia.diggo.lib.mir.MirMappedFields;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.wiring.DownloadersFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-step orchestration of importing downloaded tracks (see {@link ImportPlan}):
 * {@link #resolve(String) resolve} plans without writing to disk or to the library;
 * {@link #apply(ImportPlan, Consumer) apply} executes a plan previously returned by {@code resolve}
 * (the caller holds the plan between the two, typically during an interactive confirmation step),
 * downloading only entries whose decision calls for a write.
 *
 * <p>Dispatches by URL to the first {@link Downloader} whose {@link Downloader#supports}
 * returns true. This service takes a prebuilt, already-filtered downloader list — no
 * enabled-filtering and no plugin construction happen here.
 *
 * <p>Duplicate handling lives here, not in {@code apply}: every row is matched against the library
 * by artist+title (with duration tolerance) at {@code resolve} time, so a plan already contains each
 * track's decision.
 *
 * <p><strong>Path planning is up front, not at apply time.</strong> The destination is planned per
 * track during {@code resolve} — so collisions are visible in the plan (the confirmation UI shows
 * {@link ImportEntry#targetPath()}) and {@code apply} downloads the audio to exactly that path,
 * migrates a file found under the legacy short name, completes the metadata and records the track.
 */
public final class DownloadImportService {

    private static final Logger log = LoggerFactory.getLogger(DownloadImportService.class);
    private static final int MAX_FUZZY_CANDIDATES = 5;

    private final List<Downloader> downloaders;
    private final ArtistTitleMatcher matcher;
    private final NamingTemplate template;
    private final Path collectionRoot;
    /**
     * The download directory of a downloader, by {@link Downloader#settingsId()}.
     * A function rather than one directory: each plugin can have its own destination.
     */
    private final Function<String, Path> downloadDirFor;
    private final LibraryWriter writer;
    /** name → track ids already in that playlist, default: no playlists known. */
    private final Map<String, Set<String>> playlistMembersByName;
    /** Optional; used to diagnose a URL no downloader supports. */
    private final DiggoSettings settings;
    /**
     * Per-downloader download parallelism, defaulting to
     * {@link SettingsHolder#pluginDownloadParallelism}. A hook so tests can pin
     * determinism without dragging settings in.
     */
    private ToIntFunction<Downloader> downloadParallelism = d ->
            SettingsHolder.get().pluginDownloadParallelism(
                    d.settingsId(), d.defaultDownloadParallelism());
    /** Global cap of download worker threads. */
    private static final int MAX_DOWNLOAD_THREADS = 16;

    /**
     * Overrides the parallelism used to bound concurrent downloads, per downloader.
     *
     * @param downloadParallelism maps a downloader to its number of parallel downloads
     * @return this service, for chaining
     */
    public DownloadImportService downloadParallelism(ToIntFunction<Downloader> downloadParallelism) {
        this.downloadParallelism = Objects.requireNonNull(downloadParallelism);
        return this;
    }

    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Path downloadDir,
                                 LibraryWriter writer) {
        this(downloaders, library, template, collectionRoot, downloadDir, writer, Map.of());
    }

    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Path downloadDir,
                                 LibraryWriter writer,
                                 Map<String, Set<String>> playlistMembersByName) {
        this(downloaders, library, template, collectionRoot, id -> downloadDir, writer,
             playlistMembersByName, null, defaultEssentiaAnalyzer(), null);
    }

    /**
     * Variant with a per-{@link Downloader#settingsId() downloader} download directory, so each
     * plugin can have its own destination.
     *
     * @param downloadDirFor the download directory of a downloader, by {@link Downloader#settingsId()}
     */
    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Function<String, Path> downloadDirFor,
                                 LibraryWriter writer,
                                 Map<String, Set<String>> playlistMembersByName) {
        this(downloaders, library, template, collectionRoot, downloadDirFor, writer,
             playlistMembersByName, null, defaultEssentiaAnalyzer(), null);
    }

    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Path downloadDir,
                                 LibraryWriter writer,
                                 Map<String, Set<String>> playlistMembersByName,
                                 DiggoSettings settings) {
        this(downloaders, library, template, collectionRoot, id -> downloadDir, writer,
             playlistMembersByName, settings, defaultEssentiaAnalyzer(), null);
    }

    /**
     * Service with an explicit {@link EssentiaAnalyzer} (or {@code null} = no MIR) and an
     * optional sidecar store, for tests and embedders. An explicit {@code null} disables MIR
     * without probing Essentia.
     */
    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Path downloadDir,
                                 LibraryWriter writer,
                                 EssentiaAnalyzer essentiaAnalyzer,
                                 MirSidecarStore mirSidecarStore) {
        this(downloaders, library, template, collectionRoot, id -> downloadDir, writer,
             Map.of(), null, essentiaAnalyzer, mirSidecarStore);
    }

    /**
     * Variant with a per-{@link Downloader#settingsId() downloader} download directory and the
     * runtime settings.
     *
     * @param downloadDirFor the download directory of a downloader, by {@link Downloader#settingsId()}
     */
    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Function<String, Path> downloadDirFor,
                                 LibraryWriter writer,
                                 Map<String, Set<String>> playlistMembersByName,
                                 DiggoSettings settings) {
        this(downloaders, library, template, collectionRoot, downloadDirFor, writer,
             playlistMembersByName, settings, defaultEssentiaAnalyzer(), null);
    }

    /**
     * Full constructor: live settings, explicit MIR collaborator and optional
     * sidecar store.
     *
     * @param essentiaAnalyzer analyser to run post-download (or {@code null} if MIR is unwanted)
     * @param mirSidecarStore  where analysed JSON are saved after the write;
     *                         {@code null} = a store at the default location,
     *                         but only built when {@code essentiaAnalyzer} is present
     */
    public DownloadImportService(List<Downloader> downloaders,
                                 List<Track> library,
                                 NamingTemplate template,
                                 Path collectionRoot,
                                 Function<String, Path> downloadDirFor,
                                 LibraryWriter writer,
                                 Map<String, Set<String>> playlistMembersByName,
                                 DiggoSettings settings,
                                 EssentiaAnalyzer essentiaAnalyzer,
                                 MirSidecarStore mirSidecarStore) {
        this.downloaders = List.copyOf(downloaders);
        // The library is indexed once here; tracks added later are not seen by the matchers of
        // this instance.
        this.matcher = ArtistTitleMatcher.index(library);
        this.template = template;
        this.collectionRoot = collectionRoot;
        this.downloadDirFor = Objects.requireNonNull(downloadDirFor, "downloadDirFor");
        this.writer = writer;
        // Copied so later changes by the caller do not alter no-op decisions; null is treated as
        // "no playlists known".
        this.playlistMembersByName = playlistMembersByName == null ? Map.of() : Map.copyOf(playlistMembersByName);
        this.settings = settings;
        this.essentiaAnalyzer = essentiaAnalyzer;
        // No analyzer means no sidecar store at all; a default store is built only when MIR is on
        // and none was given.
        this.mirSidecarStore = essentiaAnalyzer == null
                ? null
                : (mirSidecarStore != null ? mirSidecarStore : new MirSidecarStore());
    }

    private final EssentiaAnalyzer essentiaAnalyzer;
    private final MirSidecarStore mirSidecarStore;

    /**
     * Plans an import of {@code url}: turns the downloader's {@link ResolvedDownloadRow} rows
     * into {@link ImportEntry} records.
     *
     * @param url the URL to resolve (playlist or single track)
     * @return the import plan
     */
    public ImportPlan resolve(String url) {
        return resolve(url, null);
    }

    /**
     * Plans an import of {@code url},
     * reporting resolve steps
     * (a {@code "metadata"} step as each entry is classified) through {@code progress}.
     *
     * @param url      the URL to resolve (playlist or single track)
     * @param progress callback notified with each step, or {@code null} for none
     * @return the import plan
     * @throws DownloadImportException if no downloader handles the URL, or when resolution fails
     */
    public ImportPlan resolve(String url, Consumer<ResolveStep> progress) {
        Downloader downloader = downloaders.stream()
                .filter(d -> d.supports(url))
                .findFirst()
                .orElseThrow(() -> noDownloader(url));

        DownloadResolveResult result;
        try {
            result = downloader.resolve(url, progress);
        } catch (DownloadException e) {
            // Translate the downloader's own exception family into the import vocabulary.
            throw new DownloadImportException(e.getMessage(), e);
        }
        // A non-null playlist name alone makes the import a playlist; the row count does not
        // matter.
        ImportKind kind = result.playlistName() != null ? ImportKind.PLAYLIST : ImportKind.TRACK;
        List<ImportEntry> entries = new ArrayList<>(result.rows().size());
        int position = 0;
        int total = result.rows().size();
        for (ResolvedDownloadRow row : result.rows()) {
            position++;
            if (progress != null) {
                progress.accept(new ResolveStep(
                        "metadata",
                        row.sourceItem() != null
                                ? row.sourceItem().title()
                                : (row.origin() != null ? row.origin().title() : null),
                        position, total));
            }
            entries.add(planEntryFromRow(row));
        }
        // Frozen before the plan is built, so the no-op flag and the entries can never disagree.
        List<ImportEntry> frozen = List.copyOf(entries);
        // the no-op flag is computed once, at resolve time, and carried by the plan
        return new ImportPlan(url, kind, result.playlistName(),
                frozen, computeNothingToApply(kind, result.playlistName(), frozen));
    }

    /**
     * Plans an import of local files, bypassing URL dispatch. Uses the {@link LocalFileDownloader}
     * already registered, or a fresh one — its directories are irrelevant because the planned path
     * is the file's own location, never under a download directory.
     *
     * @param paths the on-disk files to plan
     * @return the import plan
     * @throws DownloadImportException when {@code paths} is {@code null}/empty
     */
    public ImportPlan resolveLocal(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            throw new DownloadImportException("No local files provided");
        }
        var local = downloaders.stream()
                .filter(d -> d instanceof LocalFileDownloader)
                .map(d -> (LocalFileDownloader) d)
                .findFirst()
                .orElseGet(LocalFileDownloader::new);
        List<ImportEntry> entries = new ArrayList<>();
        for (Path raw : paths) {
            Path path = raw.toAbsolutePath().normalize();
            DownloadResolveResult result;
            try {
                result = local.resolve(path.toString());
            } catch (DownloadException e) {
                throw new DownloadImportException(e.getMessage(), e);
            }
            // Each path resolves on its own, and only its first item is used.
            DownloadItem item = result.items().getFirst();
            entries.add(planLocalEntry(item, local, null));
        }
        List<ImportEntry> frozen = List.copyOf(entries);
        // A single file keeps its path as the source; several files get a synthetic "local:"
        // source with the count, for example "local:3".
        String sourceUrl = paths.size() == 1
                ? paths.getFirst().toAbsolutePath().normalize().toString()
                : "local:" + paths.size();
        return new ImportPlan(sourceUrl, ImportKind.TRACK, null, frozen,
                computeNothingToApply(ImportKind.TRACK, null, frozen));
    }

    /**
     * Plans one resolved row: the resolved case plans the resolved item,
     * any other state becomes a source-pending entry carrying the origin (and, when awaiting
     * confirmation, the source candidates) so the confirmation UI keeps surfacing it.
     */
    private ImportEntry planEntryFromRow(ResolvedDownloadRow row) {
        // The switch has no default branch, so adding a value to SourceResolution makes this
        // method fail to compile until the new case is handled.
        return switch (row.sourceResolution()) {
            case RESOLVED -> planEntryForResolvedSource(row);
            case NEEDS_CONFIRMATION -> sourcePendingEntry(row, ImportAction.NEEDS_SOURCE_CONFIRMATION,
                    SourceResolution.NEEDS_CONFIRMATION, row.sourceCandidates());
            case UNRESOLVED -> sourcePendingEntry(row, ImportAction.UNRESOLVED,
                    SourceResolution.UNRESOLVED, List.of());
            // A probable source still needs the operator to confirm it, like NEEDS_CONFIRMATION,
            // but keeps its own resolution value.
            case PROBABLE -> sourcePendingEntry(row, ImportAction.NEEDS_SOURCE_CONFIRMATION,
                    SourceResolution.PROBABLE, row.sourceCandidates());
        };
    }

    /**
     * Plans a resolved source item (library match, fuzzy candidates, ALREADY_ON_DISK,
     * NEW with its destination path).
     */
    private ImportEntry planEntryForResolvedSource(ResolvedDownloadRow row) {
        DownloadItem item = row.sourceItem();
        Downloader downloader = downloaderSupporting(item.sourceUrl());
        return planEntry(item, downloader, row.origin());
    }

    /**
     * Builds a source-pending entry from a non-downloadable resolved row:
     * never downloadable, carries origin metadata and its candidates verbatim.
     */
    private static ImportEntry sourcePendingEntry(ResolvedDownloadRow row, ImportAction action,
                                                  SourceResolution resolution,
                                                  List<SourceCandidate> candidates) {
        var origin = row.origin();
        String externalId = origin != null ? origin.externalId() : null;
        String title = origin != null ? origin.title() : null;
        String artist = origin != null ? origin.artist() : null;
        return new ImportEntry(externalId, title, artist, action, null, null, null,
                List.of(), null, null, null, List.of(), origin, resolution, candidates);
    }

    /**
     * Applies caller picks ON the plan, before {@code apply}: every entry whose decision was
     * {@link ImportAction#NEEDS_CONFIRMATION} and which has a non-blank pick in
     * {@code picksByIndex} (index → chosen track id, index = position in {@link ImportPlan#entries()})
     * becomes an entry with {@link ImportAction#REUSE} and {@code reuseTrackId} = the pick. An absent
     * or blank pick turns the entry into {@link ImportAction#NEW} at its planned {@code targetPath}.
     * Entries not awaiting confirmation are copied as-is. Pure transformation — does not write the
     * library nor touch disk.
     *
     * @param plan         the planned import
     * @param picksByIndex confirmed indices → chosen track id (may be {@code null} or empty)
     * @return the new plan, same source/kind/name
     */
    public ImportPlan applyConfirmations(ImportPlan plan, Map<Integer, String> picksByIndex) {
        List<ImportEntry> entries = plan.entries();
        List<ImportEntry> resolved = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            ImportEntry entry = entries.get(i);
            // Indices refer to the original plan, so the loop runs over every entry and never
            // filters, keeping positions aligned with picksByIndex.
            if (entry.action() != ImportAction.NEEDS_CONFIRMATION) {
                resolved.add(entry);
                continue;
            }
            String pick = picksByIndex != null ? picksByIndex.get(i) : null;
            if (pick != null && !pick.isBlank()) {
                // reuse the picked library track: no target path, nothing to download
                resolved.add(new ImportEntry(entry.externalId(), entry.title(), entry.artist(),
                        ImportAction.REUSE, pick, null, entry.suggestedFileName(),
                        List.of(), null, entry.sourceItem(), entry.enrichment(), entry.candidates(),
                        entry.origin(), entry.sourceResolution(), entry.sourceCandidates()));
            } else {
                // no pick: the entry downloads at its planned path
                resolved.add(new ImportEntry(entry.externalId(), entry.title(), entry.artist(),
                        ImportAction.NEW, null, entry.targetPath(), entry.suggestedFileName(),
                        entry.warnings(), entry.error(), entry.sourceItem(), entry.enrichment(),
                        entry.candidates(), entry.origin(), entry.sourceResolution(),
                        entry.sourceCandidates()));
            }
        }
        List<ImportEntry> frozen = List.copyOf(resolved);
        return new ImportPlan(plan.sourceUrl(), plan.kind(), plan.playlistName(), frozen,
                computeNothingToApply(plan.kind(), plan.playlistName(), frozen));
    }

    /**
     * Applies the operator's on-demand source choices ON the plan, before {@code apply}: every
     * entry still awaiting a source ({@link ImportAction#NEEDS_SOURCE_CONFIRMATION} or
     * {@link ImportAction#UNRESOLVED}) is handled from its picks — the provider pick wins
     * over the YouTube URL, and either is resolved here to the audio item to plan. On success the
     * entry is planned on that item (library match, fuzzy candidates, ALREADY_ON_DISK/NEW); when
     * nothing resolves, an {@link ImportAction#UNRESOLVED} entry without any pick stays as it is,
     * and every other entry becomes {@link ImportAction#UNRESOLVED} without candidates.
     * Entries not awaiting a source are untouched. Writes nothing.
     *
     * @param plan               the planned import
     * @param sourcePicksByIndex index → {@code provider:id} pick
     * @param ytUrlsByIndex      index → user-supplied YouTube URL
     * @return the rebuilt plan, same source/kind/name
     */
    public ImportPlan applySourceConfirmations(ImportPlan plan,
                                               Map<Integer, String> sourcePicksByIndex,
                                               Map<Integer, String> ytUrlsByIndex) {
        List<ImportEntry> entries = plan.entries();
        List<ImportEntry> resolved = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            ImportEntry entry = entries.get(i);
            boolean awaitingSource = entry.action() == ImportAction.NEEDS_SOURCE_CONFIRMATION
                    || entry.action() == ImportAction.UNRESOLVED;
            if (!awaitingSource) {
                resolved.add(entry);
                continue;
            }
            String pick = sourcePicksByIndex != null ? sourcePicksByIndex.get(i) : null;
            String ytUrl = ytUrlsByIndex != null ? ytUrlsByIndex.get(i) : null;
            DownloadItem item = materializeSourcePick(pick, ytUrl);
            if (item == null) {
                // an UNRESOLVED entry without any pick is kept unchanged; any other entry
                // (a pick that did not resolve, or no pick for a pending confirmation)
                // becomes UNRESOLVED without candidates
                if (entry.action() == ImportAction.UNRESOLVED
                        && (pick == null || pick.isBlank()) && (ytUrl == null || ytUrl.isBlank())) {
                    resolved.add(entry);
                } else {
                    resolved.add(new ImportEntry(entry.externalId(), entry.title(), entry.artist(),
                            ImportAction.UNRESOLVED, null, null, null, List.of(), null, null, null,
                            List.of(), entry.origin(), SourceResolution.UNRESOLVED, List.of()));
                }
                continue;
            }
            // plan the resolved audio item: library match, fuzzy candidates and the
            // already-on-disk/new path decision all apply from here. The origin rides along.
            Downloader downloader = downloaderSupporting(item.sourceUrl());
            resolved.add(planEntry(item, downloader, entry.origin()));
        }
        List<ImportEntry> frozen = List.copyOf(resolved);
        return new ImportPlan(plan.sourceUrl(), plan.kind(), plan.playlistName(), frozen,
                computeNothingToApply(plan.kind(), plan.playlistName(), frozen));
    }

    /**
     * Materialises the operator's on-demand pick into the audio {@link DownloadItem} to
     * plan: a {@code provider:id} pick (its id mapped to the provider's track URL) wins over the
     * YouTube URL; the YouTube URL is resolved only when a downloader supports it; {@code null}
     * means "unresolvable".
     */
    private DownloadItem materializeSourcePick(String pick, String ytUrl) {
        if (pick != null && !pick.isBlank()) {
            int sep = pick.indexOf(':');
            // A pick with no colon, or one starting with a colon, is not treated as provider:id
            // and falls through to the YouTube URL.
            if (sep > 0) {
                String provider = pick.substring(0, sep);
                String id = pick.substring(sep + 1);
                String trackUrl = switch (provider) {
                    case "deezer" -> "https://www.deezer.com/track/" + id;
                    case "youtube" -> "https://www.youtube.com/watch?v=" + id;
                    // An unknown provider also falls through to the YouTube URL instead of
                    // failing.
                    default -> null;
                };
                if (trackUrl != null) {
                    return resolveFirstItem(trackUrl);
                }
            }
        }
        if (ytUrl != null && !ytUrl.isBlank()
                && downloaders.stream().anyMatch(d -> d.supports(ytUrl))) {
            return resolveFirstItem(ytUrl);
        }
        return null;
    }

    /** Resolves {@code url} through the first supporting downloader and returns its first item. */
    private DownloadItem resolveFirstItem(String url) {
        var downloader = downloaders.stream().filter(d -> d.supports(url)).findFirst().orElse(null);
        if (downloader == null) {
            return null;
        }
        try {
            DownloadResolveResult result = downloader.resolve(url);
            return result.items().isEmpty() ? null : result.items().get(0);
        } catch (DownloadException e) {
            // a provider outage or bad url: no item to plan
            log.warn("Source pick resolve failed for {}: {}", url, e.getMessage());
            return null;
        }
    }

    /** The downloader whose {@link Downloader#supports} accepts {@code url}. */
    private Downloader downloaderSupporting(String url) {
        return downloaders.stream()
                .filter(d -> d.supports(url))
                .findFirst()
                .orElseThrow(() -> noDownloader(url));
    }

    /**
     * The downloader for a planned {@code entry}: derived from the entry's own source URL, so a single
     * import can mix several URL sources. Falls back to {@code fallbackUrl} (the import's entry-point
     * URL) for an entry without an item or source URL.
     */
    private Downloader downloaderFor(ImportEntry entry, String fallbackUrl) {
        String url = entry.sourceItem() != null ? entry.sourceItem().sourceUrl() : null;
        // A blank source URL is treated like a missing one.
        if (url == null || url.isBlank()) {
            url = fallbackUrl;
        }
        return downloaderSupporting(url);
    }

    /**
     * Downloads the audio of every planned new entry (parallel, bounded by each downloader's
     * parallelism — see {@link #downloadInOrder}), then hands the prepared
     * entries and collected files to the
     * {@link LibraryWriter}, which reconciles and writes in one batch. Destinations and duplicate
     * decisions come from {@link #resolve}.
     *
     * <p>This method is not cancellable: every entry is prepared. A failed download is recorded on
     * its entry and the batch continues. Emits {@link ImportApplyProgress} milestones per entry.
     *
     * @param plan a plan previously returned by {@link #resolve}
     * @param progress callback notified at each progress milestone
     * @return the write report
     */
    public ImportApplyReport apply(ImportPlan plan, Consumer<ImportApplyProgress> progress) {
        Consumer<ImportApplyProgress> notify = progress != null ? progress : p -> {};
        List<ImportEntry> entries = plan.entries();
        var run = new ApplyRun(plan, notify);
        // the prepared entries, in plan order
        List<ImportEntry> enrichedEntries = new ArrayList<>(entries.size());
        // The cancel probe always says false, so every entry is prepared; the batch apply cannot
        // be cancelled.
        run.prepareAll(() -> false, (index, prepared) -> enrichedEntries.add(prepared));
        // The no-op flag is carried over from the original plan, not recomputed on the prepared
        // entries.
        ImportPlan enrichedPlan = new ImportPlan(plan.sourceUrl(), plan.kind(), plan.playlistName(),
                List.copyOf(enrichedEntries), plan.nothingToApply());
        ImportApplyReport report;
        try {
            report = writer.importDownloadedTracks(enrichedPlan, run.filesByExternalId, notify);
            persistMirSidecars(report, run.mirTempByExternalId, run.mirWarnings);
        } finally {
            // the written tracks' analyses are persisted above; every remaining temp
            // must not leak into the temp directory
            deleteMirTemps(run.mirTempByExternalId);
        }
        run.logMirSummary();
        return new ImportApplyReport(report.playlistId(), report.playlistName(), report.imported(),
                report.failed(), run.mirWarnings, run.mirSummaries, run.mirFailedTitles);
    }

    /**
     * Downloads ONE file and writes it to the library, then returns — the per-track granularity
     * of the live import.
     *
     * <p>{@code singleEntryPlan} carries exactly one entry. An entry that is not prepared
     * returns an empty report, a download failure a report with one failure. {@code onImporting}
     * runs after the download and the cancel check, right before the library write. The MIR
     * analysis runs between download and write when the optional analyzer is available (same
     * policy as the batch apply).
     *
     * @return a one-track report, or an empty report when the entry was not prepared or was cancelled
     * @throws IllegalArgumentException when {@code singleEntryPlan} does not carry exactly one entry
     */
    public ImportApplyReport applyOne(ImportPlan singleEntryPlan, Consumer<ByteProgress> bytes,
                                      Runnable onImporting, BooleanSupplier cancelled) {
        int size = singleEntryPlan.entries().size();
        if (size != 1) {
            throw new IllegalArgumentException("applyOne needs exactly one entry, got " + size);
        }
        Consumer<ByteProgress> bytesNotify = bytes != null ? bytes : p -> {};
        Runnable importing = onImporting != null ? onImporting : () -> {};
        BooleanSupplier stop = cancelled != null ? cancelled : () -> false;
        // prepare through the same ApplyRun machinery as the batch apply (download, metadata,
        // MIR analysis), then hand the prepared entry to the writer alone
        var run = new ApplyRun(singleEntryPlan, p -> {});
        run.bytes = bytesNotify;
        var preparedRef = new AtomicReference<ImportEntry>();
        try {
            // A throw from prepare drops the temps here; on the normal path they are deleted only
            // after the write, once the analysis has been persisted.
            run.prepareAll(stop::getAsBoolean, (index, prepared) -> preparedRef.set(prepared));
        } catch (RuntimeException | Error e) {
            // the analysis is persisted after the write below; only a failed prepare drops it here
            deleteMirTemps(run.mirTempByExternalId);
            throw e;
        }
        ImportEntry prepared = preparedRef.get();
        // Null means the entry was skipped (awaiting a source) or never dispatched because of a
        // cancel.
        if (prepared == null) {
            return new ImportApplyReport(null, null, List.of(), List.of());
        }
        if (prepared.error() != null && !prepared.error().isBlank()) {
            return new ImportApplyReport(null, null, List.of(), List.of(new ImportApplyReport.Failure(
                    prepared.externalId(), prepared.title(), prepared.error())));
        }
        Path file = run.filesByExternalId.get(prepared.externalId());
        ImportEntry planned = singleEntryPlan.entries().getFirst();
        if (file != null && (planned.action() == ImportAction.ALREADY_ON_DISK
                || downloaderFor(planned, singleEntryPlan.sourceUrl()) instanceof LocalFileDownloader)) {
            file = null; // a file that was already on disk is never deleted here
        }
        // A cancel that arrives after the download but before the write discards a freshly
        // downloaded file, since nothing references it yet.
        if (stop.getAsBoolean()) {
            deleteQuietly(file);
            deleteMirTemps(run.mirTempByExternalId);
            return new ImportApplyReport(null, null, List.of(), List.of());
        }
        try {
            importing.run();
        } catch (RuntimeException e) {
            // no write started: the file is not in the collection, so it
            // must not linger in the download dir
            deleteQuietly(file);
            deleteMirTemps(run.mirTempByExternalId);
            throw e;
        }
        ImportApplyReport written;
        try {
            written = writer.importDownloadedTracks(new ImportPlan(singleEntryPlan.sourceUrl(),
                    singleEntryPlan.kind(), null, List.of(prepared), false), run.filesByExternalId, p -> {});
            persistMirSidecars(written, run.mirTempByExternalId, run.mirWarnings);
        } finally {
            deleteMirTemps(run.mirTempByExternalId);
        }
        return new ImportApplyReport(written.playlistId(), written.playlistName(), written.imported(),
                written.failed(), run.mirWarnings, run.mirSummaries, run.mirFailedTitles);
    }

    /**
     * The default selection of a partial apply: every entry except {@link ImportAction#REUSE}
     * ones, whose tracks are already in the library.
     *
     * @param plan the planned import
     * @return the indices (into {@link ImportPlan#entries()}) to apply by default
     */
    public static Set<Integer> defaultSelection(ImportPlan plan) {
        Set<Integer> selected = new LinkedHashSet<>();
        List<ImportEntry> entries = plan.entries();
        for (int i = 0; i < entries.size(); i++) {
            // REUSE entries are left out by default; the caller can still add them, for example to
            // fill a playlist.
            if (entries.get(i).action() != ImportAction.REUSE) {
                selected.add(i);
            }
        }
        return selected;
    }

    /**
     * The projection of a selection onto the entries: the plan contains ONLY the
     * selected entries of {@code plan}, same source/kind/name. Entries excluded by the operator
     * never reach {@link #apply}.
     *
     * @param plan     the planned import
     * @param selected the indices (into {@link ImportPlan#entries()}) to keep
     * @return the filtered plan
     */
    public static ImportPlan selectEntries(ImportPlan plan, Set<Integer> selected) {
        List<ImportEntry> kept = new ArrayList<>();
        List<ImportEntry> entries = plan.entries();
        for (int i = 0; i < entries.size(); i++) {
            if (selected.contains(i)) {
                kept.add(entries.get(i));
            }
        }
        // a filtered (partial) selection is never a no-op apply.
        return new ImportPlan(plan.sourceUrl(), plan.kind(), plan.playlistName(), kept, false);
    }

    /**
     * Applies {@code plan} ONE TRACK AT A TIME — download, write, then
     * {@code onTrack} — so a run that stops (cancel, failure or a stopped writer) still leaves
     * every already-written track in the library and in the playlist. The library write happens
     * before {@code onTrack} is invoked for an entry. Selected {@link ImportAction#REUSE} entries
     * are handed to the writer (a playlist target must contain them) but never downloaded again.
     *
     * <p>Unlike {@link #apply(ImportPlan, Consumer)} a download failure is reported through
     * {@code onTrack} as a failed outcome and the next track proceeds. A writer that throws
     * stops any further write in this run. The {@code cancelled} probe stops further downloads.
     *
     * @param plan      the (possibly filtered) plan, see {@link #selectEntries(ImportPlan, Set)}
     * @param progress  stage {@link ImportApplyProgress} milestones
     * @param onTrack   called per prepared entry, with its imported track or its failure
     * @param cancelled probed to stop further downloads
     * @return the aggregate report of the incremental application
     */
    public ImportApplyReport applyIncremental(ImportPlan plan,
                                              Consumer<ImportApplyProgress> progress,
                                              Consumer<ImportTrackOutcome> onTrack,
                                              BooleanSupplier cancelled) {
        Consumer<ImportApplyProgress> notify = progress != null ? progress : p -> {};
        Consumer<ImportTrackOutcome> report = onTrack != null ? onTrack : o -> {};
        BooleanSupplier stop = cancelled != null ? cancelled : () -> false;
        long startedNs = System.nanoTime();
        List<ImportEntry> entries = plan.entries();
        int total = entries.size();
        var run = new ApplyRun(plan, notify);
        // a playlist target is (re)created/resolved up front with an empty batch; each track is
        // then added as it is written, so an interruption never loses what already landed
        ImportApplyReport setup = writer.importDownloadedTracks(
                new ImportPlan(plan.sourceUrl(), plan.kind(), plan.playlistName(), List.of(), false),
                Map.of(), notify);
        String playlistId = setup.playlistId();
        List<ImportApplyReport.Imported> imported = new ArrayList<>();
        List<ImportApplyReport.Failure> failed = new ArrayList<>();
        try {
        // the consumer is serialized and writes each track as its file lands.
        // Once the writer throws, no further track is written within the same import: the stop is
        // reported once and the remaining downloads are cancelled.
        var writerRefused = new AtomicBoolean();
        // The writer-refused flag is also part of the cancel probe, so after a writer failure no
        // further download starts.
        run.prepareAll(() -> stop.getAsBoolean() || writerRefused.get(),
                (index, prepared) -> {
                    // Outcomes already in flight when the writer failed are dropped silently; they
                    // were downloaded but are not reported.
                    if (writerRefused.get()) {
                        return; // the writer already stopped this run
                    }
                    if (prepared.error() != null && !prepared.error().isBlank()) {
                        // a per-track failure, nothing to hand to the writer
                        var failure = new ImportApplyReport.Failure(
                                prepared.externalId(), prepared.title(), prepared.error());
                        failed.add(failure);
                        report.accept(new ImportTrackOutcome(index, total, prepared, null, failure));
                        return;
                    }
                    ImportApplyReport written;
                    try {
                        written = writer.importDownloadedTracks(
                                new ImportPlan(plan.sourceUrl(), plan.kind(), null, List.of(prepared), false),
                                run.filesByExternalId, notify);
                    } catch (RuntimeException e) {
                        // the write stopped: no further write this import
                        log.warn("Import of '{}' stopped the run: {}", prepared.title(), safeMessage(e));
                        var failure = new ImportApplyReport.Failure(
                                prepared.externalId(), prepared.title(), safeMessage(e));
                        failed.add(failure);
                        report.accept(new ImportTrackOutcome(index, total, prepared, null, failure));
                        // Set after reporting this failure, so the refusal is reported once and
                        // later outcomes return early.
                        writerRefused.set(true);
                        return;
                    }
                    persistMirSidecars(written, run.mirTempByExternalId, run.mirWarnings);
                    for (var done : written.imported()) {
                        // The per-track write is made without a playlist name, so membership is
                        // added here, track by track, to the playlist from the setup call.
                        addToPlaylist(playlistId, done.trackId());
                        imported.add(done);
                        report.accept(new ImportTrackOutcome(index, total, prepared, done, null));
                    }
                    for (var failure : written.failed()) {
                        failed.add(failure);
                        report.accept(new ImportTrackOutcome(index, total, prepared, null, failure));
                    }
                });
        } finally {
            // every temp not persisted (refused, failed or cancelled tracks)
            deleteMirTemps(run.mirTempByExternalId);
        }
        run.logMirSummary();
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Import applied track by track: {} imported, {} failed of {} in {}",
                imported.size(), failed.size(), total,
                DurationFormat.formatElapsed((System.nanoTime() - startedNs) / 1_000_000));
        return new ImportApplyReport(playlistId, setup.playlistName(), imported, failed,
                run.mirWarnings, run.mirSummaries, run.mirFailedTitles);
    }

    /** Adds an applied/reused track to the import's target playlist (no-op without a playlist). */
    private void addToPlaylist(String playlistId, String trackId) {
        if (playlistId == null || trackId == null) {
            return;
        }
        try {
            writer.applyPlaylistMutation(new PlaylistMutation.AddTrack(trackId, playlistId));
        } catch (RuntimeException e) {
            // the track is already in the library (and was reported): keep going, never abort
            log.warn("Could not add track {} to playlist {}: {}", trackId, playlistId, safeMessage(e));
        }
    }

    /**
     * The per-plan state of one apply run: collected files, MIR state and byte progress, plus the
     * phases — fetch (download or migrate, then metadata), finish (progress, MIR analysis and the
     * entry as the writer sees it) and prepare-all (the ordered parallel batch).
     */
    private final class ApplyRun {
        final ImportPlan plan;
        final Consumer<ImportApplyProgress> notify;

        /** Each entry's downloaded file, keyed by external id, for the write. */
        final Map<String, Path> filesByExternalId = new LinkedHashMap<>();
        /** Each entry's temporary MIR analysis, persisted next to its track after the write. */
        final Map<String, Path> mirTempByExternalId = new LinkedHashMap<>();
        final List<String> mirWarnings = new ArrayList<>();
        /** Titles whose MIR analysis failed this run. */
        final List<String> mirFailedTitles = new ArrayList<>();
        /** One MIR outcome per analysed track, in import order — surfaced by the report. */
        final List<ImportApplyReport.MirSummary> mirSummaries = new ArrayList<>();
        Consumer<ByteProgress> bytes = p -> {};

        /** Start of this run, for the MIR end summary; {@code null} when MIR is off. */
        final Instant mirStartedAt = DownloadImportService.this.essentiaAnalyzer != null
                ? Instant.now()
                : null;
        int mirAnalyzed;

        ApplyRun(ImportPlan plan, Consumer<ImportApplyProgress> notify) {
            this.plan = plan;
            this.notify = notify;
        }

        void logMirSummary() {
            if (mirStartedAt != null) {
                DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                        "MIR analysis completed: {} tracks, {} failures, {} warnings in {}",
                        mirAnalyzed, mirFailedTitles.size(), mirWarnings.size(),
                        DurationFormat.formatElapsed(
                                Duration.between(mirStartedAt, Instant.now()).toMillis()));
            }
        }

        /** Whether this entry produces a download (or migration) at apply time. */
        boolean downloads(ImportEntry entry) {
            // Mirrors the checks in fetch: only entries that fetch actually processes are
            // announced, so the progress shows no phantom downloads.
            return entry.action() != ImportAction.UNRESOLVED
                    && entry.action() != ImportAction.NEEDS_SOURCE_CONFIRMATION
                    && entry.error() == null
                    && entry.action() != ImportAction.REUSE;
        }

        /** Pre-dispatch announcement; "already on disk" when its apply is a migration. */
        void announce(ImportEntry entry, int index, int total) {
            if (downloads(entry)) {
                boolean alreadyOnDisk = entry.action() == ImportAction.ALREADY_ON_DISK;
                notify.accept(new ImportApplyProgress(index, total, entry.title(),
                        alreadyOnDisk ? "already on disk" : "downloading"));
            }
        }

        /** Downloads and post-processes one entry on a worker thread (no shared mutable state). */
        Fetched fetch(ImportEntry entry) {
            // Entries still awaiting a source produce SKIP, so finish drops them and the writer
            // never sees them.
            if (entry.action() == ImportAction.UNRESOLVED
                    || entry.action() == ImportAction.NEEDS_SOURCE_CONFIRMATION) {
                return new Fetched(entry, FetchKind.SKIP, null, null, false, null);
            }
            // An entry with a plan-time error, or a REUSE, is passed to the writer untouched. A
            // REUSE must still reach the writer so it can be added to a playlist target.
            if (entry.error() != null || entry.action() == ImportAction.REUSE) {
                return new Fetched(entry, FetchKind.PASS, null, null, false, null);
            }
            boolean alreadyOnDisk = entry.action() == ImportAction.ALREADY_ON_DISK;
            Path targetPath = entry.targetPath();
            try {
                Downloader downloader = DownloadImportService.this.downloaderFor(entry, plan.sourceUrl());
                if (alreadyOnDisk) {
                    // the file is already on disk: never re-download, only move it from
                    // the legacy short-name path when needed
                    migrateLegacyShortNameIfNeeded(entry, downloader, targetPath);
                } else {
                    Path parent = targetPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Path downloaded = downloader.download(entry.sourceItem(), parent, bytes);
                    // The downloader may pick its own file name inside the parent; the file is
                    // moved to the planned path so the plan and the disk agree. REPLACE_EXISTING
                    // overwrites a file left by an earlier attempt.
                    if (!downloaded.equals(targetPath)) {
                        Files.move(downloaded, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // a resolve-time enrichment is completed by the downloader; without one, the
                // downloader's metadata is fetched here and overlaid with the origin's
                TrackEnrichment enrichment = entry.enrichment() != null
                        ? safeCompleteMetadata(downloader, entry.sourceItem(), entry.enrichment())
                        : preferOriginEnrichment(
                                entry.origin(), safeEnrichMetadata(downloader, entry.sourceItem()));
                // the bit rate is computed from the file on disk, never taken from plan time
                enrichment = withComputedBitRate(enrichment, targetPath);
                // A local file is the user's own file, never one downloaded by this run.
                return new Fetched(entry, FetchKind.DONE, enrichment, targetPath,
                        !alreadyOnDisk && !(downloader instanceof LocalFileDownloader), null);
            } catch (Exception e) {
                // Catching Exception also catches InterruptedException; the interrupt flag is
                // restored so the pool can still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                String msg = e.getMessage() != null ? e.getMessage() : "download failed";
                log.warn("Download failed for '{}' ({}): {}", entry.title(), entry.externalId(), msg);
                log.debug("Download failure detail for {}", entry.externalId(), e);
                return new Fetched(entry, FetchKind.FAILED, null, null, false, msg);
            }
        }

        /**
         * Post-dispatch step: progress reporting and, when MIR is on, the
         * analysis. Returns the entry as the writer sees it ({@code null} for a skipped entry),
         * with the enrichment overlaid with the MIR output.
         */
        ImportEntry finish(Fetched fetched, int index, int total) {
            ImportEntry entry = fetched.entry();
            switch (fetched.kind()) {
                case SKIP:
                    return null;
                case PASS:
                    return entry;
                case FAILED:
                    notify.accept(new ImportApplyProgress(index, total, entry.title(),
                            "download failed", fetched.error()));
                    return new ImportEntry(entry.externalId(), entry.title(), entry.artist(),
                            entry.action(), entry.reuseTrackId(), entry.targetPath(),
                            entry.suggestedFileName(), entry.warnings(), fetched.error(),
                            entry.sourceItem(), entry.enrichment(), entry.candidates(), entry.origin(),
                            entry.sourceResolution(), entry.sourceCandidates());
                default:
                    // Only DONE results register a file, so the writer receives a path only for
                    // entries that were fetched successfully.
                    Path targetPath = fetched.file();
                    filesByExternalId.put(entry.externalId(), targetPath);
                    TrackEnrichment enrichment = fetched.enrichment();
                    // MIR enrichment: a null analyzer (Essentia absent) skips MIR.
                    if (DownloadImportService.this.essentiaAnalyzer != null) {
                        notify.accept(new ImportApplyProgress(index, total, entry.title(), "analysing"));
                        try {
                            MirAnalysisResult mirResult =
                                    DownloadImportService.this.essentiaAnalyzer.analyze(targetPath);
                            MirMergeResult merged = mergeMirEnrichment(
                                    enrichment, mirResult.analysis());
                            enrichment = merged.enrichment();
                            // The temp JSON is kept only until the write. persistMirSidecars
                            // removes the entry once it is stored, and every temp still listed is
                            // deleted by the caller.
                            mirTempByExternalId.put(entry.externalId(), mirResult.tempSidecarJson());
                            mirAnalyzed++;
                            mirSummaries.add(new ImportApplyReport.MirSummary(entry.title(),
                                    merged.mapped().bpmOrNull(),
                                    merged.mapped().camelotKeyOrNull(),
                                    merged.mapped().diggoCommentBlock()));
                        } catch (RuntimeException e) {
                            String title = entry.title() != null ? entry.title() : entry.externalId();
                            mirFailedTitles.add(title);
                            // the report lists the failed titles; details go only to the log
                            log.warn("MIR analysis failed for '{}': {}", title, safeMessage(e));
                            log.debug("MIR analysis failure for {}", entry.externalId(), e);
                        }
                    }
                    // A fetched entry is handed on as NEW, including one planned as
                    // ALREADY_ON_DISK or NEEDS_CONFIRMATION, since its file is now at the target
                    // path.
                    return new ImportEntry(entry.externalId(), entry.title(), entry.artist(),
                            ImportAction.NEW, entry.reuseTrackId(), entry.targetPath(),
                            entry.suggestedFileName(), entry.warnings(), entry.error(),
                            entry.sourceItem(), enrichment, entry.candidates(), entry.origin(),
                            entry.sourceResolution(), entry.sourceCandidates());
            }
        }

        /**
         * The per-entry pipeline of an apply: downloads overlap (bounded
         * by each downloader's parallelism — see {@link #downloadInOrder}), while
         * {@code each} is called serially, in plan order, with each entry's prepared outcome.
         * Skipped entries (unresolved, awaiting a source) never reach {@code each}.
         * {@code cancelled} stops further downloads from dispatching; files downloaded but
         * discarded after the cancellation are deleted.
         */
        void prepareAll(BooleanSupplier cancelled,
                        BiConsumer<Integer, ImportEntry> each) {
            List<ImportEntry> entries = plan.entries();
            int total = entries.size();
            downloadInOrder(entries, plan.sourceUrl(), cancelled,
                    index -> announce(entries.get(index), index + 1, total),
                    this::fetch,
                    outcome -> {
                        int index = outcome.index() + 1;
                        // An exception thrown by fetch itself (outside its own catch) arrives as a
                        // failed outcome and is turned into a FAILED result, so finish handles
                        // both the same way.
                        Fetched fetched = outcome.failed()
                                ? new Fetched(outcome.item(), FetchKind.FAILED, null, null, false,
                                        failureMessage(outcome.error()))
                                : outcome.value();
                        ImportEntry prepared = finish(fetched, index, total);
                        if (prepared != null) {
                            each.accept(index, prepared);
                        }
                    },
                    result -> {
                        // a file downloaded by this run but discarded after cancellation
                        // is referenced by nothing: delete it
                        if (result instanceof Fetched f
                                && f.kind() == FetchKind.DONE && f.downloadedNow()) {
                            deleteQuietly(f.file());
                        }
                    });
        }
    }

    /** What {@code fetch} did with one entry, carried to {@code finish}. */
    private enum FetchKind {
        SKIP, PASS, DONE, FAILED
    }

    /** Worker-thread result of one entry; {@code enrichment} and {@code file} are set only for {@link FetchKind#DONE}. */
    private record Fetched(ImportEntry entry, FetchKind kind, TrackEnrichment enrichment, Path file,
                           boolean downloadedNow, String error) {
    }

    private static String failureMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : "download failed";
    }

    /** Best-effort deletion of an abandoned downloaded file. */
    private static void deleteQuietly(Path file) {
        try {
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            log.debug("Could not delete {}", file, e);
        }
    }

    /**
     * Runs one pipeline stage per entry through {@link OrderedParallel}, keyed by the entry's
     * {@link Downloader#settingsId()}, with each key limited to its downloader's
     * {@link #downloadParallelism}. The pool gets ten threads per downloader,
     * capped at {@value #MAX_DOWNLOAD_THREADS}, and is only widened when at least one downloader
     * allows parallel downloads; otherwise it has a single thread.
     */
    private <R> void downloadInOrder(List<ImportEntry> entries, String fallbackUrl,
                                     BooleanSupplier cancelled, IntConsumer onNext,
                                     OrderedParallel.Task<ImportEntry, R> task,
                                     Consumer<OrderedParallel.Outcome<ImportEntry, R>> consumer,
                                     Consumer<Object> discard) {
        // One key per downloader (its settingsId) so its limit applies across entries, and a downloader
        // lookup by key, resolved once up front.
        Map<ImportEntry, String> keys = new IdentityHashMap<>();
        Map<String, Downloader> byKey = new LinkedHashMap<>();
        for (ImportEntry entry : entries) {
            // Entries that neither download nor migrate share the "" key; only NEW,
            // NEEDS_CONFIRMATION and ALREADY_ON_DISK entries look up a downloader.
            String key = "";
            if (isDownloadable(entry) || entry.action() == ImportAction.ALREADY_ON_DISK) {
                try {
                    Downloader d = downloaderFor(entry, fallbackUrl);
                    key = d.settingsId();
                    byKey.putIfAbsent(key, d);
                } catch (RuntimeException e) {
                    // A lookup failure is swallowed here on purpose: the fetch task repeats the
                    // lookup and reports the failure on that entry, instead of aborting the whole
                    // batch.
                    key = ""; // no downloader: the task itself fails for this entry
                }
            }
            keys.put(entry, key);
        }
        boolean parallel = false;
        int threads = 0;
        for (Downloader d : byKey.values()) {
            // Every distinct downloader adds ten threads, whatever its own limit. Two downloaders
            // give 20, capped to 16; the per-key limits below still bound how many of each
            // actually run at once.
            threads += 10;
            parallel |= downloadParallelism.applyAsInt(d) > 1;
        }
        // When no downloader allows more than one download, a single thread keeps every download
        // sequential, even with several downloaders in the plan.
        int poolSize = parallel ? Math.min(threads, MAX_DOWNLOAD_THREADS) : 1;
        log.debug("Downloads of {} entries: {} (pool {}, limits {})", entries.size(),
                parallel ? "in parallel" : "one at a time", poolSize,
                byKey.entrySet().stream()
                        .map(e -> e.getKey() + "=" + downloadParallelism.applyAsInt(e.getValue()))
                        .toList());
        OrderedParallel.named("diggo-download")
                .poolSize(poolSize)
                .keyOf(entry -> keys.getOrDefault(entry, ""))
                .limitOf(key -> {
                    Downloader downloader = byKey.get(key);
                    if (downloader == null) {
                        // Entries keyed "" have no downloader (skipped, reused, failed lookups);
                        // they do no network work, so they are not throttled.
                        return Integer.MAX_VALUE; // no per-key limit
                    }
                    // A configured limit of zero or less is raised to one, so a key can never be
                    // starved of all downloads.
                    return Math.max(1, downloadParallelism.applyAsInt(downloader));
                })
                .cancelled(cancelled)
                .discard(discard)
                .onNext(onNext)
                .run(entries, task, consumer);
    }

    /** Probes Essentia on the host; {@code null} when unavailable (MIR then silently disabled). */
    private static EssentiaAnalyzer defaultEssentiaAnalyzer() {
        return EssentiaDetector.probe().map(EssentiaAnalyzer::new).orElse(null);
    }

    /** Enrichment where MIR prevails on key/BPM, plus the mapped fields for the report. */
    private record MirMergeResult(TrackEnrichment enrichment, MirMappedFields mapped) {
    }

    /**
     * Merges the MIR analysis into the enrichment: the Essentia BPM/key
     * prevail on the provider's ones. A {@code null} {@code existing} yields an enrichment with
     * only the MIR fields set.
     *
     * @return the merged enrichment and the mapping used to build it
     */
    private static MirMergeResult mergeMirEnrichment(TrackEnrichment existing, MirAnalysis analysis) {
        TrackEnrichment base = existing != null
                ? existing
                : new TrackEnrichment(null, null, null, null, null, null, null, null, null);
        // The provider BPM is passed to the mapper, which produces the BPM written below, possibly
        // null.
        MirMappedFields mapped = MirFieldMapper.map(base.bpm(), analysis);
        // The Camelot key from MIR wins when present; otherwise the provider key is kept.
        String key = mapped.camelotKeyOrNull() != null ? mapped.camelotKeyOrNull() : base.key();
        // A blank MIR block leaves the comment untouched; otherwise the block is inserted or
        // replaced inside the existing comment.
        String comment = mapped.diggoCommentBlock().isBlank()
                ? base.comment()
                : MirCommentFormatter.upsert(base.comment(), mapped.diggoCommentBlock());
        TrackEnrichment enrichment = new TrackEnrichment(base.title(), base.album(), base.year(),
                mapped.bpmOrNull(), base.durationSeconds(), base.coverArt(), base.bitRateKbps(),
                key, comment);
        return new MirMergeResult(enrichment, mapped);
    }

    /**
     * Persists each newly imported track's MIR analysis through the sidecar store. Only NEW
     * imports get a sidecar (a REUSEd track does not have an existing one overwritten); a failed
     * persistence is a warning, not an import failure (the track is already in the library).
     */
    private void persistMirSidecars(ImportApplyReport report,
                                    Map<String, Path> mirTempByExternalId,
                                    List<String> mirWarnings) {
        for (ImportApplyReport.Imported imported : report.imported()) {
            // REUSE tracks never get a sidecar, so an existing analysis is not overwritten.
            if (imported.action() != ImportAction.NEW) {
                continue;
            }
            Path temp = mirTempByExternalId.get(imported.externalId());
            if (temp == null) {
                continue; // no analysis for this track (MIR unavailable or analysis failed)
            }
            try {
                mirSidecarStore.persist(temp, imported.trackId());
                // Removing the entry after a successful persist keeps the finally-block cleanup
                // from deleting a temp the store may still be using.
                mirTempByExternalId.remove(imported.externalId());
            } catch (RuntimeException e) {
                // The track and its tags are in the library; only the sidecar is missing: concise
                // warning in the report, diagnostic details in the log.
                String msg = "Could not save MIR analysis for '" + imported.title() + "': "
                        + safeMessage(e);
                mirWarnings.add(msg);
                log.warn("{}", msg);
                log.debug("MIR sidecar persistence failure for {}", imported.externalId(), e);
            }
        }
    }

    /** Best-effort cleanup of the temporary MIR analyses still listed. */
    private static void deleteMirTemps(Map<String, Path> mirTempByExternalId) {
        for (Path temp : mirTempByExternalId.values()) {
            try {
                Files.deleteIfExists(temp);
            } catch (Exception e) {
                log.debug("Could not remove temporary MIR analysis {}", temp, e);
            }
        }
    }

    private static String safeMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : "analysis failed";
    }

    /**
     * Downloads the new entries to disk
     * WITHOUT any library write: no {@link LibraryWriter} method is called. Every audio goes to its
     * planned {@code targetPath}. A failed download is recorded and the batch continues. Entries
     * that are not downloadable (errors, reuse, already on disk, awaiting a source) are skipped.
     *
     * @param plan     a plan returned by {@link #resolve}
     * @param progress milestones notified at each step, or {@code null}
     * @return the downloaded files and the failures, both in plan order
     */
    public DownloadOnlyReport applyFilesOnly(ImportPlan plan, Consumer<ImportApplyProgress> progress) {
        return applyFilesOnly(plan, progress, null, null);
    }

    /**
     * {@link #applyFilesOnly(ImportPlan, Consumer)} with per-file outcome reporting — the
     * files-only counterpart of {@link #applyIncremental applyIncremental}: each downloaded file is
     * reported as soon as it is on disk, and {@code cancelled} stops further downloads.
     *
     * @param plan      a plan returned by {@link #resolve}
     * @param progress  milestones notified at each step, or {@code null}
     * @param onTrack   called once per downloaded or failed file, in plan order; {@code null} for none
     * @param cancelled probed to stop further downloads, or {@code null}
     * @return the downloaded files and the failures, both in plan order
     */
    public DownloadOnlyReport applyFilesOnly(ImportPlan plan, Consumer<ImportApplyProgress> progress,
                                             Consumer<ImportTrackOutcome> onTrack,
                                             BooleanSupplier cancelled) {
        Consumer<ImportApplyProgress> notify = progress != null ? progress : p -> {};
        Consumer<ImportTrackOutcome> report = onTrack != null ? onTrack : o -> {};
        BooleanSupplier stop = cancelled != null ? cancelled : () -> false;
        // Only NEW and NEEDS_CONFIRMATION entries without errors are downloaded here; indices and
        // totals in progress count this filtered list, not the plan.
        List<ImportEntry> entries = plan.entries().stream()
                .filter(DownloadImportService::isDownloadable)
                .toList();
        int total = entries.size();
        List<DownloadOnlyReport.Downloaded> downloaded = new ArrayList<>();
        List<ImportApplyReport.Failure> failed = new ArrayList<>();
        long startedNs = System.nanoTime();
        downloadInOrder(entries, plan.sourceUrl(), stop,
                i -> notify.accept(new ImportApplyProgress(i + 1, total,
                        entries.get(i).title(), "downloading")),
                entry -> {
                    Downloader downloader = downloaderFor(entry, plan.sourceUrl());
                    Path targetPath = entry.targetPath();
                    Path parent = targetPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // This overload of download is called without a byte-progress consumer.
                    Path downloadedPath = downloader.download(entry.sourceItem(), parent);
                    if (!downloadedPath.equals(targetPath)) {
                        Files.move(downloadedPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return targetPath;
                },
                outcome -> {
                    ImportEntry entry = outcome.item();
                    int index = outcome.index() + 1;
                    if (outcome.failed()) {
                        // a failed download is recorded, the batch continues
                        String msg = failureMessage(outcome.error());
                        log.warn("Download (files-only) failed for '{}' ({}): {}",
                                entry.title(), entry.externalId(), msg);
                        log.debug("Download (files-only) failure detail for {}", entry.externalId(),
                                outcome.error());
                        notify.accept(new ImportApplyProgress(index, total, entry.title(),
                                "download failed", msg));
                        var failure = new ImportApplyReport.Failure(entry.externalId(), entry.title(), msg);
                        failed.add(failure);
                        report.accept(new ImportTrackOutcome(index, total, entry, null, failure));
                    } else {
                        downloaded.add(new DownloadOnlyReport.Downloaded(
                                entry.externalId(), entry.title(), outcome.value()));
                        // no library write: the outcome carries no track id
                        report.accept(new ImportTrackOutcome(index, total, entry,
                                new ImportApplyReport.Imported(entry.externalId(), entry.title(),
                                        null, ImportAction.NEW), null));
                    }
                },
                result -> {
                    // a file discarded after cancellation is referenced by nothing: delete it
                    if (result instanceof Path file) {
                        deleteQuietly(file);
                    }
                });
        DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Files-only download finished: {} downloaded, {} failed of {} in {}",
                downloaded.size(), failed.size(), total,
                DurationFormat.formatElapsed((System.nanoTime() - startedNs) / 1_000_000));
        // "done" is reported with total over total even when downloads failed or a cancel stopped
        // the batch.
        notify.accept(new ImportApplyProgress(total, total, null, "done"));
        return new DownloadOnlyReport(downloaded, failed);
    }

    /** Entries with a planned destination to download to; everything else is skipped. */
    private static boolean isDownloadable(ImportEntry entry) {
        if (entry.error() != null) {
            return false;
        }
        // NEEDS_CONFIRMATION counts as downloadable: without an operator pick, the entry is
        // imported as new at its planned path.
        return entry.action() == ImportAction.NEW || entry.action() == ImportAction.NEEDS_CONFIRMATION;
    }

    /** Best-effort {@link Downloader#planMetadata}: {@code null} on failure. */
    private static TrackEnrichment safePlanMetadata(Downloader downloader, DownloadItem item) {
        try {
            return downloader.planMetadata(item);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Best-effort {@link Downloader#completeMetadata}: upgrades the {@code planned} enrichment
     * once the file is on disk. A failure or a {@code null} result keeps the planned metadata.
     */
    private static TrackEnrichment safeCompleteMetadata(Downloader downloader, DownloadItem item,
                                                        TrackEnrichment planned) {
        try {
            TrackEnrichment complete = downloader.completeMetadata(item, planned);
            return complete != null ? complete : planned;
        } catch (RuntimeException e) {
            return planned;
        }
    }

    /**
     * Best-effort {@link Downloader#enrichMetadata}:
     * {@code null} on failure, the file is usable without its embedded metadata.
     */
    private static TrackEnrichment safeEnrichMetadata(Downloader downloader, DownloadItem item) {
        try {
            return downloader.enrichMetadata(item);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Moves a file from its legacy destination — the path planned from the item's own identity
     * (short name) — to the current {@code targetPath}, when only the legacy file exists, so an
     * "already on disk" entry is not re-downloaded.
     */
    private void migrateLegacyShortNameIfNeeded(ImportEntry entry, Downloader downloader,
                                                Path targetPath) throws Exception {
        // An existing target wins: a legacy file is never moved over a file already at the planned
        // path.
        if (Files.exists(targetPath)) {
            return;
        }
        DownloadItem source = entry.sourceItem();
        if (source == null) {
            return;
        }
        Path downloadDir = downloadDirFor.apply(downloader.settingsId());
        // This must be planned exactly as the short target is planned in planEntry (raw item, no
        // enrichment, no collision suffix), or the legacy file will not be found.
        Path legacyPath = ImportPathPlanner.plan(source, template, collectionRoot, downloadDir, null, 0.0)
                .targetPath();
        // The move happens only when the legacy path differs and exists; otherwise there is
        // nothing to migrate, and the entry is recorded from the target path as is.
        if (!legacyPath.equals(targetPath) && Files.exists(legacyPath)) {
            Path parent = targetPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.move(legacyPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Replaces the bit rate ({@link TrackEnrichment#bitRateKbps()}) with one
     * computed from the file actually on disk: {@code file size in bits / duration in seconds}
     * — the average rate of the file, in kbps.
     *
     * <p>Without an enrichment or a positive duration there is nothing to compute and the
     * enrichment passes through untouched; so does it when the file size cannot be read.
     */
    private static TrackEnrichment withComputedBitRate(TrackEnrichment enrichment, Path file) {
        Integer durationSeconds = enrichment != null ? enrichment.durationSeconds() : null;
        // A null or non-positive duration would divide by zero or give a negative rate, so the
        // enrichment is returned unchanged.
        if (durationSeconds == null || durationSeconds <= 0) {
            return enrichment;
        }
        try {
            long bytes = Files.size(file);
            // Average bit rate from the file size, so container overhead and cover art count too.
            // Example: 9,600,000 bytes over 240 s gives 9,600,000 × 8 / 240 / 1000 = 320 kbps. The
            // division is done in double, so a large file cannot overflow an int before rounding.
            int bitRateKbps = (int) Math.round(bytes * 8.0 / durationSeconds / 1000.0);
            return enrichment.withBitRateKbps(bitRateKbps);
        } catch (Exception e) {
            return enrichment;
        }
    }

    /** Plans one resolved item without origin metadata. */
    private ImportEntry planEntry(DownloadItem item, Downloader downloader) {
        return planEntry(item, downloader, null);
    }

    /**
     * Plans one resolved item: fetches the plan-time metadata, overlays the optional origin,
     * plans the destination path and decides between REUSE, NEEDS_CONFIRMATION,
     * ALREADY_ON_DISK and NEW. Local files are delegated to {@link #planLocalEntry}.
     */
    private ImportEntry planEntry(DownloadItem item, Downloader downloader, OriginTrack origin) {
        if (downloader instanceof LocalFileDownloader) {
            return planLocalEntry(item, downloader, origin);
        }
        TrackEnrichment audioEnrichment = safePlanMetadata(downloader, item);
        // the origin metadata is preferred over the downloader's
        var enrichment = preferOriginEnrichment(origin, audioEnrichment);
        // An origin artist that is present and not blank wins over the downloader's artist; a
        // blank one falls back to the item.
        String displayArtist = origin != null && origin.artist() != null && !origin.artist().isBlank()
                ? origin.artist() : item.artist();
        // Title precedence: the merged enrichment's title, then the origin's, then the item's.
        // Blank values count as absent at each step.
        String displayTitle = enrichment != null && enrichment.title() != null && !enrichment.title().isBlank()
                ? enrichment.title()
                : (origin != null && origin.title() != null && !origin.title().isBlank()
                ? origin.title() : item.title());
        Integer durationSeconds = enrichment != null ? enrichment.durationSeconds() : null;
        Path downloadDir = downloadDirFor.apply(downloader.settingsId());
        // The planned path gets the display identity, while the item keeps its own identity
        // for the file actually downloaded at apply time.
        DownloadItem identityForPath = itemWithIdentity(item, displayTitle, displayArtist);
        // path planning sees the enrichment too
        DownloadItem pathItem = ImportPathPlanner.forPathPlanning(identityForPath, enrichment);
        ImportPathDecision decision = ImportPathPlanner.plan(pathItem, template, collectionRoot,
                downloadDir, null, 0.0);
        Path targetPath = decision.targetPath();
        String suggestedFileName = pathItem.suggestedFileName();
        List<String> warnings = decision.warning() != null ? List.of(decision.warning()) : List.of();
        // the path planned from the item's own identity (legacy short name): a file already there
        // counts as on disk, and apply then only moves it
        Path legacyPath = null;
        // The short target is planned from the item's own identity, without origin or enrichment.
        // When it differs from the display-based path, a file found there is treated as on disk
        // and later moved, not downloaded again.
        Path shortTarget = ImportPathPlanner.plan(item, template, collectionRoot, downloadDir, null, 0.0).targetPath();
        if (!shortTarget.equals(targetPath)) {
            legacyPath = shortTarget;
        }
        // 1. An exact track already in the library: reuse regardless of the on-disk file.
        Optional<Track> exact = matcher.findExact(displayArtist, displayTitle, durationSeconds);
        if (exact.isPresent()) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.REUSE, exact.get().id(), null, suggestedFileName, List.of(), null,
                    item, enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
        }
        // 2. Near-identical existing tracks (e.g. "(feat. X)" vs "ft. X", same duration): a human
        //    decides whether it is the same recording (reuse) or a new one (import).
        List<Track> candidates = matcher.findFuzzyCandidates(
                displayArtist, displayTitle, durationSeconds, MAX_FUZZY_CANDIDATES);
        if (!candidates.isEmpty()) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.NEEDS_CONFIRMATION, null, targetPath, suggestedFileName, warnings, null, item,
                    enrichment, candidates, origin, SourceResolution.RESOLVED, List.of());
        }
        // 3. Audio already on disk at the current OR legacy path but absent from the library:
        //    nothing to download.
        boolean onDisk = Files.exists(targetPath) || (legacyPath != null && Files.exists(legacyPath));
        if (onDisk) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.ALREADY_ON_DISK, null, targetPath, suggestedFileName, warnings, null, item,
                    enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
        }
        // 4. Genuinely new track.
        return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                ImportAction.NEW, null, targetPath, suggestedFileName, warnings, null, item,
                enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
    }

    /**
     * Planning for a {@link LocalFileDownloader}: the audio already lives on disk, so its path is
     * the file's canonical path and the choice is REUSE (same file or exact match in the library),
     * NEEDS_CONFIRMATION (fuzzy matches) or ALREADY_ON_DISK (nothing to download).
     */
    private ImportEntry planLocalEntry(DownloadItem item, Downloader downloader, OriginTrack origin) {
        TrackEnrichment audioEnrichment = safeEnrichMetadata(downloader, item);
        var enrichment = preferOriginEnrichment(origin, audioEnrichment);
        String displayArtist = origin != null && origin.artist() != null && !origin.artist().isBlank()
                ? origin.artist() : item.artist();
        // A blank artist is cleared to null so the matcher sees it as absent rather than as an
        // empty name.
        if (displayArtist != null && displayArtist.isBlank()) {
            displayArtist = null;
        }
        String displayTitle = enrichment != null && enrichment.title() != null && !enrichment.title().isBlank()
                ? enrichment.title()
                : (origin != null && origin.title() != null && !origin.title().isBlank()
                ? origin.title() : item.title());
        Integer durationSeconds = enrichment != null ? enrichment.durationSeconds() : null;
        // the file stays where it lives: its canonical path, else the normalized source URL
        Path targetPath = LocalFileDownloader.canonicalPath(item.sourceUrl());
        if (targetPath == null) {
            targetPath = Path.of(item.sourceUrl()).toAbsolutePath().normalize();
        }
        String suggestedFileName = item.suggestedFileName();
        // 1. This very file is already a track in the library: reuse it — never a duplicate row.
        Optional<Track> samePath = matcher.findByFilePath(targetPath);
        if (samePath.isPresent()) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.REUSE, samePath.get().id(), null, suggestedFileName, List.of(), null,
                    item, enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
        }
        // 2. Another library track with the same artist+title+duration: likely the same recording reached
        //    by another file (copy, other encode) → reuse the library version.
        Optional<Track> exact = matcher.findExact(displayArtist, displayTitle, durationSeconds);
        if (exact.isPresent()) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.REUSE, exact.get().id(), null, suggestedFileName, List.of(), null,
                    item, enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
        }
        List<Track> candidates = matcher.findFuzzyCandidates(
                displayArtist, displayTitle, durationSeconds, MAX_FUZZY_CANDIDATES);
        if (!candidates.isEmpty()) {
            return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                    ImportAction.NEEDS_CONFIRMATION, null, targetPath, suggestedFileName,
                    List.of(), null, item, enrichment, candidates, origin,
                    SourceResolution.RESOLVED, List.of());
        }
        // 3. An audio file not yet tracked: nothing to download, the track is added in place.
        return new ImportEntry(item.externalId(), displayTitle, displayArtist,
                ImportAction.ALREADY_ON_DISK, null, targetPath, suggestedFileName,
                List.of(), null, item, enrichment, List.of(), origin, SourceResolution.RESOLVED, List.of());
    }

    /**
     * Overlays the resolve-time origin metadata onto the downloader-derived enrichment, together
     * with the origin's cover fetched best-effort — a failed fetch drops the cover, never the
     * metadata. {@code null} origin = unchanged.
     */
    private TrackEnrichment preferOriginEnrichment(OriginTrack origin, TrackEnrichment audioEnrichment) {
        if (origin == null) {
            return audioEnrichment;
        }
        return OriginPreferredEnrichment.merge(origin, audioEnrichment, fetchOriginCoverArt(origin));
    }

    /**
     * Downloads the origin's
     * declared cover (short timeout, best-effort); any failure yields {@code null}.
     */
    private static byte[] fetchOriginCoverArt(OriginTrack origin) {
        if (origin == null || origin.artworkUrl() == null || origin.artworkUrl().isBlank()) {
            return null;
        }
        try {
            // A new client is built for every cover fetch, with a 5 s connect timeout and a 10 s
            // request timeout, so a slow artwork host cannot stall planning for long.
            HttpClient client = LoggingHttpClient.wrap(HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build());
            HttpRequest request = HttpRequest.newBuilder(URI.create(origin.artworkUrl()))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Any non-2xx status or an empty body gives no cover, never an error; the rest of the
            // origin metadata is still merged.
            if (response.statusCode() < 200 || response.statusCode() >= 300
                    || response.body() == null || response.body().length <= 0) {
                return null;
            }
            return response.body();
        } catch (Exception e) {
            log.debug("Origin cover fetch failed for {}: {}", origin.artworkUrl(), e.toString());
            return null;
        }
    }

    /**
     * The item with a different artist/title identity (same externalId and sourceUrl — the
     * download keeps fetching the real file). Returns the item unchanged when the identity
     * is identical; an absent value keeps the item's own one.
     */
    private static DownloadItem itemWithIdentity(DownloadItem item, String title, String artist) {
        if (item == null) {
            return null;
        }
        // Null title or artist on either side counts as equal only when both are null; a null
        // replacement keeps the item's value below.
        boolean sameTitle = java.util.Objects.equals(title, item.title());
        boolean sameArtist = java.util.Objects.equals(artist, item.artist());
        if (sameTitle && sameArtist) {
            return item;
        }
        return new DownloadItem(item.externalId(),
                title != null ? title : item.title(),
                artist != null ? artist : item.artist(),
                item.sourceUrl(), item.suggestedFileName(), item.payload());
    }

    /**
     * Whether this plan writes nothing to the library: every entry is
     * {@link ImportAction#REUSE}, AND, for a playlist import, each reused track is already in the
     * named playlist — a playlist not known (or missing a track) is not a no-op even with every
     * track reused. Empty entry list → no-op. Without a target playlist an all-reuse plan is a no-op.
     */
    boolean computeNothingToApply(ImportKind kind, String playlistName, List<ImportEntry> entries) {
        // An empty plan counts as a no-op, checked before the playlist rule, so an empty playlist
        // import writes nothing.
        if (entries.isEmpty()) {
            return true;
        }
        for (ImportEntry entry : entries) {
            if (entry.action() != ImportAction.REUSE) {
                return false; // some entry would be created or changed
            }
        }
        // Membership matters only for a named playlist import. A TRACK import, or a playlist
        // import without a name, is a no-op once every entry is REUSE.
        if (kind == ImportKind.PLAYLIST && playlistName != null && !playlistName.isBlank()) {
            Set<String> members = playlistMembersByName.getOrDefault(playlistName, Set.of());
            for (ImportEntry entry : entries) {
                String id = entry.reuseTrackId();
                if (id == null || !members.contains(id)) {
                    return false; // an existing track is not yet in the target playlist
                }
            }
        }
        return true;
    }

    /**
     * Error for a URL no downloader supports: carries the settings-based diagnosis of why no
     * plugin handles it whenever {@link #settings} is set, the generic message otherwise.
     */
    private DownloadImportException noDownloader(String url) {
        if (settings != null) {
            return new DownloadImportException(DownloadersFactory.diagnoseUnsupported(settings, url));
        }
        return new DownloadImportException("No downloader can handle this URL.");
    }
}
