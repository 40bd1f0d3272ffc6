package fr.zalritia.diggo.core;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.util.PlaceholderResolver;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a rename is offered for a track and carries its current and
 * computed paths.
 *
 * <p>Every path computation here goes through {@link MovePlanner}, so the target
 * shown is the path the plan computes for the track.
 *
 * <p>The library, settings and decision store are resolved fresh at each call through
 * their suppliers.
 */
public final class RenameOfferService {

    private static final Logger log = LoggerFactory.getLogger(RenameOfferService.class);

    /**
     * Suppliers rather than values, so each call sees the library, settings and decision store in
     * force at that moment.
     */
    private final Supplier<TrackLibrary> library;
    private final Supplier<DiggoSettings> settings;
    private final Supplier<RenameOfferDecisions> decisions;

    /**
     * @param library the current track library, on demand (so a rescan is picked up)
     * @param settings the current effective settings (so a template or root change is picked up)
     * @param decisions the current decision store, on demand
     */
    public RenameOfferService(final Supplier<TrackLibrary> library,
                              final Supplier<DiggoSettings> settings,
                              final Supplier<RenameOfferDecisions> decisions) {
        this.library = library;
        this.settings = settings;
        this.decisions = decisions;
    }

    /** Service reading the default decision store. */
    public RenameOfferService(final Supplier<TrackLibrary> library,
                              final Supplier<DiggoSettings> settings) {
        // Without an explicit store, decisions come from RenameOfferDecisions.get, read again on
        // every call.
        this(library, settings, RenameOfferDecisions::get);
    }

    /**
     * The offer for {@code trackId}, honoring the auto-rename mode and, in ASK mode, a
     * recorded decision. Empty when auto-renaming is off, relocation is excluded, there
     * is no usable template or music root, the id is unknown, the track has no file,
     * the template cannot be rendered for it, it needs no single move, the move
     * collides, or the target is already occupied.
     */
    public Optional<RenameOffer> evaluate(final String trackId) {
        return offerFor(trackId, /* honorDecision */ true);
    }

    /**
     * The offer for {@code trackId}, computed normally but ignoring a recorded ask
     * decision. The mode, template and root guards still hold.
     */
    public Optional<RenameOffer> evaluateIgnoringDecision(final String trackId) {
        return offerFor(trackId, /* honorDecision */ false);
    }

    private Optional<RenameOffer> offerFor(final String trackId, final boolean honorDecision) {
        try {
            // Any runtime failure below is caught and logged; the offer is then empty.
            // Skip diagnostics are logged at debug.
            final Optional<Guarded> guarded = guard(trackId, honorDecision);
            if (guarded.isEmpty()) {
                return Optional.empty();
            }
            final Track track = guarded.get().track();
            final Resolved resolved = guarded.get().resolved();

            final NamingTemplate.RenderResult render = resolved.template().render(track);
            if (!render.isOk()) {
                // Distinct from "no move" below: here nothing can be computed.
                return skip(trackId, "render-skip:" + render.skipReason());
            }

            // The plan is built from the single track, so a collision here is judged against this
            // track alone, not the rest of the library.
            final MovePlan plan = MovePlanner.plan(List.of(track), resolved.template(), resolved.root());
            // Anything other than exactly one move means the track is already where the template
            // puts it, or the plan cannot name a single target.
            if (plan.moves().size() != 1) {
                return skip(trackId, "no-single-move");
            }
            // Checked after the size test so "collision" is only reported when there is one move
            // to speak of.
            if (!plan.isClean()) {
                return skip(trackId, "collision");
            }
            final MoveOperation move = plan.moves().get(0);
            // The plan does not look at the disk; this check catches a file that already sits at
            // the target.
            if (targetOccupied(move.source(), move.target())) {
                // A different file already sits at the computed path.
                return skip(trackId, "target-exists");
            }

            log.debug("Rename offer computed for track {}: {}", trackId, move.target());
            // The current path is the track's own file path, and the template string and root are
            // the ones this attempt resolved, so the offer shows what the target was computed
            // from.
            return Optional.of(new RenameOffer(trackId, track.filePath(), move.target(),
                    resolved.templateString(), resolved.root()));
        } catch (final RuntimeException e) {
            log.warn("Rename offer evaluation failed for track {}: {}", trackId, e.toString());
            return Optional.empty();
        }
    }

    /**
     * A state-only preview of what a save of {@code set}/{@code clear} would do to
     * {@code trackId}'s path under the current template and root. In-memory only: no
     * decision record, no file touched. A recorded ask decision is not consulted; the
     * other guards lead to a NONE preview.
     */
    public RenamePreview previewWith(final String trackId,
                                     final Map<MetadataField, String> set,
                                     final Set<MetadataField> clear) {
        // Shared empty result for every guard and dead end; current, target and missing are all
        // empty in the NONE state.
        final RenamePreview none = new RenamePreview(PreviewState.NONE, null, null, List.of());
        try {
            // honorDecision=false: a preview never consults the ask-mode decision ledger.
            final Optional<Guarded> guarded = guard(trackId, /* honorDecision */ false);
            if (guarded.isEmpty()) {
                return none;
            }
            final Track track = guarded.get().track();
            final Resolved resolved = guarded.get().resolved();
            // The edits are applied to a copy in memory only; the library track is not changed.
            final Track edited = TrackEdits.apply(track, set, clear);

            final NamingTemplate.RenderResult render = resolved.template().render(edited);
            if (!render.isOk()) {
                // A target cannot be computed: report the placeholders the edited track lacks.
                final List<String> missing = missingPlaceholders(resolved.template(), edited);
                // A failed render with no blank placeholder has no cause to show the user, so it
                // reads as NONE rather than BLOCKED.
                if (missing.isEmpty()) {
                    return none;
                }
                // BLOCKED reports the path as it stands now, since no target exists.
                return new RenamePreview(PreviewState.BLOCKED, track.filePath(), null, missing);
            }

            // Planned from the edited track, so the target reflects the unsaved edits.
            final MovePlan plan = MovePlanner.plan(List.of(edited), resolved.template(), resolved.root());
            if (plan.moves().size() != 1) {
                return none; // no single move to preview
            }
            final MoveOperation move = plan.moves().get(0);
            // Unlike evaluate, a preview does not skip a plan with collisions; only a single move
            // and a free target are checked.
            if (targetOccupied(move.source(), move.target())) {
                return none; // target occupied by another file
            }
            return new RenamePreview(PreviewState.RENAME, track.filePath(), move.target(), List.of());
        } catch (final RuntimeException e) {
            // A preview never surfaces an error; it is simply empty.
            log.warn("Rename preview failed for track {}: {}", trackId, e.toString());
            return none;
        }
    }

    /** The placeholders the template requires but {@code track} cannot supply. */
    public static List<String> missingPlaceholders(final NamingTemplate template, final Track track) {
        // Uses the same path resolver as placeholder rendering, so a value that is blank only
        // after path resolution also counts as missing.
        return template.requiredPlaceholders().stream()
                .filter(p -> isBlankForPath(p, track))
                .toList();
    }

    /**
     * The number of pending renames in the library, as computed by
     * {@link RenameCleanupAnalyzer}. {@code 0} when no template/root is usable or the
     * analysis fails. The result is memoized for {@link #PENDING_COUNT_TTL_NANOS},
     * keyed on the template and root, so a template or root change recomputes at once.
     */
    public int pendingCount() {
        try {
            final Resolved resolved = resolve(settings.get());
            if (resolved == null || resolved.root() == null) {
                log.debug("Pending rename count skipped: no usable template or root");
                return 0;
            }
            // Example key: "{genre}/{artist}/{title}.{ext}|/music". A change to either part misses
            // the cache at once, without waiting for the TTL.
            final String key = resolved.templateString() + "|" + resolved.root();
            final long now = System.nanoTime();
            // nanoTime is compared by difference, which stays correct across wraparound. The three
            // cache fields are separate volatiles, so two threads may both recompute; each writes
            // a count that is valid for its key.
            if (key.equals(cachedKey) && now - cachedAtNanos < PENDING_COUNT_TTL_NANOS) {
                return cachedCount;
            }
            final int count = RenameCleanupAnalyzer.analyze(
                    library.get().tracks(), resolved.template(), resolved.root()).pending();
            cachedCount = count;
            cachedAtNanos = now;
            // The key is written last, so a reader that matches it also sees the count stored with
            // it.
            cachedKey = key;
            return count;
        } catch (final RuntimeException e) {
            // A failure yields 0 rather than propagating.
            log.debug("Pending rename count failed: {}", e.toString());
            return 0;
        }
    }

    /** Drops the memoized pending count so the next read recomputes it. */
    public void invalidatePendingCount() {
        // Clearing the key alone is enough: the next call cannot match it, whatever the count and
        // timestamp still hold.
        cachedKey = null;
    }

    private volatile int cachedCount;
    private volatile long cachedAtNanos;
    private volatile String cachedKey;

    // Lifetime of the memoized pending count: 30 seconds.
    private static final long PENDING_COUNT_TTL_NANOS = 30L * 1_000_000_000L;

    /** Whether the preview found something to show. */
    public enum PreviewState { NONE, RENAME, BLOCKED }

    /**
     * Outcome of a state-only preview: current and target paths for {@code RENAME}, or
     * the missing placeholders for {@code BLOCKED}. {@code NONE} is empty.
     */
    public record RenamePreview(PreviewState state, Path current, Path target, List<String> missing) {}

    /**
     * A renameable track: where it is and where the template says it belongs now.
     * {@code rootDir} is the resolved music folder the target was computed under.
     */
    public record RenameOffer(String trackId, Path currentPath, Path computedPath,
                              String template, Path rootDir) {
    }

    /**
     * Runs the offer guards: a non-blank id, the auto-rename mode (NEVER skips, ASK
     * honors a recorded decision when asked to), the relocation family setting, a known
     * track with a file, a usable template and a music root. Each skip is logged with
     * its reason.
     */
    private Optional<Guarded> guard(final String trackId, final boolean honorDecision) {
        if (trackId == null || trackId.isBlank()) {
            return skip(trackId, "blank-id");
        }
        final DiggoSettings current = settings.get();
        // Auto-mode: NEVER skips; ASK honors a recorded decision; ALWAYS offers freely.
        final RenameAuto auto = current.getRename().autoMode();
        if (auto == RenameAuto.NEVER) {
            return skip(trackId, "auto-never");
        }
        // The RELOCATION family being excluded disables offers and previews in every auto mode.
        if (!DiggoscoreFamilySettings.isIncluded(current.getDiggoscore(), DiggoscoreFamily.RELOCATION)) {
            return skip(trackId, "relocation-off");
        }
        // Checked before the library lookup; the decision store is read only in ASK mode and only
        // when the caller honors decisions.
        if (honorDecision && auto == RenameAuto.ASK && decisions.get().isDecided(trackId)) {
            return skip(trackId, "already-decided");
        }
        final Optional<Track> found = library.get().trackById(trackId);
        if (found.isEmpty()) {
            return skip(trackId, "track-missing");
        }
        final Track track = found.get();
        // Only a track with a file path can be moved.
        if (track.filePath() == null) {
            return skip(trackId, "not-a-file");
        }
        final Resolved resolved = resolve(current);
        if (resolved == null) {
            return skip(trackId, "bad-template");
        }
        // A null root means the target cannot be computed.
        if (resolved.root() == null) {
            return skip(trackId, "no-root");
        }
        return Optional.of(new Guarded(track, resolved));
    }

    private static boolean isBlankForPath(final String placeholder, final Track track) {
        final String value = PlaceholderResolver.forPath(placeholder, track);
        return value == null || value.isBlank();
    }

    /** Logs the skip reason and returns empty, so every guard reports its cause uniformly. */
    private static <T> Optional<T> skip(final String trackId, final String reason) {
        log.debug("Rename offer skipped for track {}: {}", trackId, reason);
        return Optional.empty();
    }

    /** The template and root in force right now, or {@code null} when the template is unusable. */
    private static Resolved resolve(final DiggoSettings settings) {
        final String configured = settings.getRename().getTemplate();
        // A null or blank template falls back to the built-in default; a configured template is
        // stripped of surrounding whitespace.
        final String templateString = configured == null || configured.isBlank()
                ? "{genre}/{artist}/{artist} - {title} - {bpm}.{ext}"
                : configured.strip();
        final NamingTemplate template;
        try {
            template = NamingTemplate.of(templateString);
        } catch (final IllegalArgumentException e) {
            return null;
        }
        // Null means no music root is known; the caller skips and notes it.
        final Path root = EffectivePaths.of(settings).musicRoot();
        return new Resolved(template, templateString, root);
    }

    /**
     * Whether a different file already sits at {@code target}. Identity is checked with
     * {@link Files#isSameFile}, not by string compare.
     */
    private static boolean targetOccupied(final Path source, final Path target) {
        // A missing target is free; it is checked first so isSameFile, which needs both paths to
        // exist, is only called when needed.
        if (!Files.exists(target)) {
            return false;
        }
        try {
            // Same file (e.g. a case-only rename on a case-insensitive volume) ⇒ not occupied.
            return !Files.isSameFile(source, target);
        } catch (final IOException e) {
            // Unverifiable ⇒ treat as occupied.
            return true;
        }
    }

    /** The template and music root a computation resolved, built once per attempt. */
    private record Resolved(NamingTemplate template, String templateString, Path root) {
    }

    /** A guarded track with its resolved context. */
    private record Guarded(Track track, Resolved resolved) {
    }
}
