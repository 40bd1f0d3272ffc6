package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.core.deezer.AudioReplaceProgress;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceResult;
import fr.zalritia.diggo.core.deezer.TrackAudioReplaceService;
import fr.zalritia.diggo.core.download.AlternativeImportJob;
import fr.zalritia.diggo.core.download.DownloadImportException;
import fr.zalritia.diggo.core.download.DownloadImportService;
import fr.zalritia.diggo.core.mir.TrackMirAnalyzeService;
import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;
import fr.zalritia.diggo.lib.download.importplan.ImportPlan;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.wiring.DownloadersFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seams of the alternative-import job ({@link AlternativeImportJob}): the import, replace and
 * analysis collaborators are built from the live settings at call time, and every library write
 * goes through the {@link WriteCoordinator}, followed by a {@link LibraryWriteRefresh}.
 *
 * <p>{@link #resolve} remembers the first {@link DownloadItem} of its plan, keyed by source URL, so
 * {@link #probeSize} can size it without resolving the URL again.
 */
final class AlternativeJobSeams implements AlternativeImportJob.Seams {

  private static final Logger log = LoggerFactory.getLogger(AlternativeJobSeams.class);

  /** Failure kinds that retrying cannot clear. */
  private static final Set<DownloadFailureKind> NOT_RETRYABLE_KINDS =
      Set.of(
          DownloadFailureKind.AUTH_REQUIRED,
          DownloadFailureKind.PRIVATE,
          DownloadFailureKind.GEO_BLOCKED,
          DownloadFailureKind.PAID_ONLY);

  /** Sources whose credentials live under {@code /settings/plugins/<sourceId>}. */
  private static final Set<String> CREDENTIAL_SOURCES = Set.of("deezer", "spotify", "bandcamp");

  /** Length cap of a passed-through download failure reason. */
  private static final int MAX_DETAIL_LENGTH = 300;

  private final Supplier<TrackLibrary> library;
  private final WriteCoordinator coordinator;
  private final LibraryWriteRefresh refresh;
  private final Predicate<String> sourceAllowed;
  /** Resolved items remembered per source URL. */
  private final ResolvedItemMemo resolved = new ResolvedItemMemo();

  /**
   * @param library shared library, resolved at call time
   * @param coordinator the mutating-task overlap gate
   * @param refresh post-write derived-state refresh
   * @param sourceAllowed per-source gate handed to the audio replace
   */
  AlternativeJobSeams(
      Supplier<TrackLibrary> library,
      WriteCoordinator coordinator,
      LibraryWriteRefresh refresh,
      Predicate<String> sourceAllowed) {
    this.library = library;
    this.coordinator = coordinator;
    this.refresh = refresh;
    this.sourceAllowed = sourceAllowed;
  }

  @Override
  public ImportPlan resolve(String url) {
    // The import service is built without a writer because resolving only reads; a later write
    // goes through applyOne, which builds its own coordinated writer.
    ImportPlan plan = service(null).resolve(url);
    // Remember the item of the first entry that has one (null when none has).
    DownloadItem item = null;
    for (ImportEntry entry : plan.entries()) {
      if (entry.sourceItem() != null) {
        item = entry.sourceItem();
        break;
      }
    }
    // A null item is remembered as well, so probeSize answers empty for this URL without resolving
    // it again.
    resolved.remember(url, item);
    return plan;
  }

  @Override
  public ImportPlan applySourcePick(ImportPlan plan, int index, String pick) {
    // Only the pick for this index is confirmed; the empty second map leaves every other
    // confirmation untouched.
    ImportPlan picked = service(null).applySourceConfirmations(plan, Map.of(index, pick), Map.of());
    // Remember the picked item under the plan's source URL.
    for (ImportEntry entry : picked.entries()) {
      if (entry.sourceItem() != null) {
        // Keyed by the plan's source URL rather than the entry's own, so a later probeSize on that
        // URL sees the picked item.
        resolved.remember(plan.sourceUrl(), entry.sourceItem());
        break;
      }
    }
    return picked;
  }

  @Override
  public OptionalLong probeSize(String url) {
    try {
      Downloader downloader = downloaderFor(url);
      // The outer Optional tells whether the URL was seen at all; the inner one holds the
      // remembered item, which may be absent.
      Optional<Optional<DownloadItem>> known = resolved.lookup(url);
      DownloadItem item;
      if (known.isPresent()) {
        item = known.get().orElse(null);
      } else {
        // Not resolved yet: resolve once and remember the first item.
        item = downloader.resolve(url).items().stream().findFirst().orElse(null);
        resolved.remember(url, item);
      }
      // A plan with no item has nothing to size, so the size is reported unknown instead of
      // probing.
      return item == null ? OptionalLong.empty() : downloader.probeSize(item);
    } catch (RuntimeException e) {
      // An unknown size is an acceptable answer.
      log.debug("Size of the download unknown: {}", e.getClass().getSimpleName());
      return OptionalLong.empty();
    }
  }

  @Override
  public ImportApplyReport applyOne(
      ImportPlan singleEntryPlan,
      Consumer<ByteProgress> bytes,
      Runnable onImporting,
      BooleanSupplier cancelled) {
    // Wrapping the writer makes each write of the import wait for the coordinator, so it cannot
    // overlap another mutating task.
    LibraryWriter writer =
        CoordinatedLibraryWriter.wrap(library.get().writer(), coordinator);
    return service(writer).applyOne(singleEntryPlan, bytes, onImporting, cancelled);
  }

  @Override
  public TrackAudioReplaceResult replace(
      Track track,
      AlternativeImportJob.Item item,
      Consumer<ByteProgress> bytes,
      Runnable onImporting,
      BooleanSupplier cancelled) {
    DiggoSettings settings = SettingsHolder.get();
    LibraryWriter writer =
        CoordinatedLibraryWriter.wrap(library.get().writer(), coordinator);
    // Unlike the import side, the replace receives the sourceAllowed gate and moves displaced
    // files to the trash directory.
    TrackAudioReplaceService replace =
        new TrackAudioReplaceService(
            replaceDownloaders(settings),
            writer,
            settings.getDownload()::dirFor,
            DiggoPaths::trashDir,
            sourceAllowed);
    // The replace service's metadata phase is the job's importing phase.
    Consumer<AudioReplaceProgress> progress =
        p -> {
          if ("metadata".equals(p.phase())) {
            onImporting.run();
          }
        };
    return replace.replace(track, item.url(), progress, bytes, cancelled);
  }

  @Override
  public Optional<Track> trackById(String trackId) {
    return library.get().trackById(trackId);
  }

  @Override
  public boolean analysisAvailable() {
    return EssentiaDetector.isAvailable();
  }

  @Override
  public AlternativeImportJob.MirOutcome analyze(String trackId) {
    Track track =
        library
            .get()
            .trackById(trackId)
            .orElseThrow(() -> new DiggoException("Track not found: " + trackId));
    // Only the resulting decisions are written, through the coordinator.
    TrackMirAnalyzeService.Result result = mirService().prepare(track);
    // With no decisions the coordinator is not entered, so an analysis that changes nothing takes
    // no write slot.
    if (!result.decisions().isEmpty()) {
      try {
        coordinator.execute(() -> library.get().writer().applyMetadata(trackId, result.decisions()));
      } catch (RuntimeException e) {
        // Unchecked failures are rethrown as they are so that isRetryable and errorMessage still
        // see their real type.
        throw e;
      } catch (Exception e) {
        // Checked exceptions from the coordinator are wrapped because this method declares none.
        throw new IllegalStateException(e);
      }
    }
    return new AlternativeImportJob.MirOutcome(result.bpm(), result.camelotKey());
  }

  @Override
  public void afterWrite(String trackId) {
    // ALL is used because a replace or import may change audio, tags and path at once.
    refresh.afterWrite(WriteEffects.ALL, trackId);
  }

  @Override
  public String errorMessage(Throwable t) {
    // Core failure vocabulary → localized inline messages.
    if (t instanceof DownloadImportException e) {
      return DownloadWebHandler.localizeImportError(e);
    }
    // A download failure's own reason is shown, cleaned and bounded.
    if (t instanceof DownloadException && t.getMessage() != null && !t.getMessage().isBlank()) {
      return downloadReason(t.getMessage());
    }
    if (t instanceof DiggoException diggo) {
      String localized = WebWriteExceptions.messageFor(diggo);
      if (localized != null) {
        return localized;
      }
    }
    if (t instanceof UnsupportedOperationException) {
      return Messages.t("alternatives.download.unavailable");
    }
    return Messages.t("error.generic");
  }

  @Override
  public String settingsHref(String sourceId, DownloadFailureKind kind) {
    // Only missing credentials of a source with a plugin settings page link there.
    if (kind == DownloadFailureKind.AUTH_REQUIRED
        && sourceId != null
        && CREDENTIAL_SOURCES.contains(sourceId)) {
      return "/settings/plugins/" + sourceId;
    }
    return null;
  }

  /**
   * The failure reason shown to the user: query strings of URLs in it are elided and its length
   * is capped.
   */
  static String downloadReason(String message) {
    // Query strings may carry signed tokens.
    String safe = message.replaceAll("(https?://[^\\s?#]+)\\?\\S*", "$1?…");
    // The cut text is 300 characters plus the ellipsis, so 301 in all.
    return safe.length() > MAX_DETAIL_LENGTH ? safe.substring(0, MAX_DETAIL_LENGTH) + "…" : safe;
  }

  @Override
  public boolean isRetryable(Throwable t) {
    DownloadFailureKind kind = failureKind(t);
    // Checked before the cause chain, so an auth or geo failure stays non-retryable even if a lock
    // error is nested in it.
    if (kind != null && NOT_RETRYABLE_KINDS.contains(kind)) {
      return false;
    }
    // A locked library can clear later, so retrying is right.
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c instanceof LibraryLockedException) {
        return true;
      }
      // Stops on a self-referencing cause; longer cause cycles are not detected.
      if (c.getCause() == c) {
        break;
      }
    }
    // Definitive precondition errors won't resolve themselves; anything else might.
    return !(t instanceof DiggoException || t instanceof UnsupportedOperationException);
  }

  @Override
  public String text(String key, Object... args) {
    return Messages.t(key, args);
  }

  /** Build the import service pointed at (optionally) a coordinated writer, from live settings. */
  private DownloadImportService service(LibraryWriter writer) {
    DiggoSettings settings = SettingsHolder.get();
    Path rootDir = EffectivePaths.of(settings).musicRoot();
    String tmplStr = settings.getRename().getTemplate();
    // A null or blank template falls back to the default naming.
    NamingTemplate template =
        tmplStr != null && !tmplStr.isBlank()
            ? NamingTemplate.of(tmplStr)
            : NamingTemplate.defaultTemplate();
    TrackLibrary lib = library.get();
    // The import side uses the full downloader set, without the source gate.
    return new DownloadImportService(
        DownloadersFactory.fromSettings(settings, true),
        lib.tracks(),
        template,
        rootDir,
        settings.getDownload()::dirFor,
        writer,
        DownloadWebHandler.playlistMembersByName(lib),
        settings,
        null,
        null);
  }

  /** The downloaders used by the audio replace. */
  static List<Downloader> replaceDownloaders(DiggoSettings settings) {
    return DownloadersFactory.fromSettings(settings, true);
  }

  /** The first configured downloader that supports the URL. */
  private Downloader downloaderFor(String url) {
    // The downloader list is rebuilt from the live settings on every call, so a settings change
    // applies at once.
    return DownloadersFactory.fromSettings(SettingsHolder.get(), true).stream()
        .filter(d -> d.supports(url))
        .findFirst()
        .orElseThrow(() -> new DiggoException("No downloader available for URL"));
  }

  private static TrackMirAnalyzeService mirService() {
    // Probing on each call means a removed Essentia binary is reported as an error instead of a
    // stale analyzer being used.
    return EssentiaDetector.probe()
        .map(bin -> new TrackMirAnalyzeService(new EssentiaAnalyzer(bin), new MirSidecarStore()))
        .orElseThrow(() -> new IllegalStateException("Essentia is not available"));
  }
}
