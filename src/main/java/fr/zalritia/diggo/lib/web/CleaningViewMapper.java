/*
 * Turns the cleaning dashboard's sections and issues into web view models: sections, table
 * entries, items and the tool buttons for each row. toSections drives the flow: it hides sections
 * and issues the library's capabilities don't support, converts each remaining issue through
 * toItem, and merges adjacent rows through toEntries. pageTools picks each row's buttons from the
 * issue's action kind, its count and its action argument, and reads live settings, license and
 * plugin state when it does. English labels from the domain are matched literally and swapped for
 * message keys, so any label that isn't matched passes through untranslated.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.CleaningIssue;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.settings.PurgeSettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Maps domain {@link CleaningIssue}s to web view models with i18n applied at render time.
 */
public final class CleaningViewMapper {

    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private CleaningViewMapper() {
    }

    /**
     * Map the health dashboard to template-ready sections. Empty sections are dropped.
     */
    public static List<CleaningSection> toSections(CleaningDashboard dashboard) {
        // Defaults to an unlocked purge tool.
        return toSections(dashboard, false);
    }

    /** @param cleanupPurgeLocked show the hygiene purge tool as a license-gated locked row */
    public static List<CleaningSection> toSections(CleaningDashboard dashboard, boolean cleanupPurgeLocked) {
        // Uses the capabilities of the current layout, so the result depends on global web state
        // at call time.
        return toSections(dashboard, cleanupPurgeLocked, WebLayoutInfo.libraryCapabilities());
    }

    public static List<CleaningSection> toSections(CleaningDashboard dashboard, boolean cleanupPurgeLocked,
            LibraryCapabilities capabilities) {
        // Sections are matched by their literal English title before translation, so a renamed
        // domain title would stop the hygiene gating and stop the bulk-clean tool from attaching.
        return dashboard.sections().stream()
                .filter(section -> !"Database hygiene".equals(section.title()) || LibraryViewSupport.showDbHygiene(capabilities))
                .map(section -> {
                    // Issues are filtered before entries and tools are built, so a hidden issue
                    // can't add a button or enable the hygiene bulk tool.
                    var issues = section.issues().stream()
                            .filter(issue -> showIssue(issue.action(), capabilities))
                            .toList();
                    // Only the hygiene section gets a section-level tool; every other section
                    // carries null.
                    ToolAction sectionTool = "Database hygiene".equals(section.title())
                            ? hygieneCleanTool(issues, cleanupPurgeLocked)
                            : null;
                    // A section keeps its entries even when every issue count is zero; it is
                    // dropped only when the capability filter leaves it with no entries.
                    return new CleaningSection(
                            translateSection(section.title()),
                            toEntries(issues, cleanupPurgeLocked),
                            sectionTool
                    );
                })
                .filter(section -> !section.entries().isEmpty())
                .toList();
    }

    /**
     * Returns null, meaning no button, unless at least one visible issue has a positive count that
     * the current purge settings would let the bulk endpoint clean.
     */
    static ToolAction hygieneCleanTool(List<CleaningIssue> issues, boolean cleanupPurgeLocked) {
        // Purge settings are read fresh from the global holder on each call, so toggling a purge
        // option changes the button on the next render.
        PurgeSettings purge = SettingsHolder.get().getPurge();
        boolean any = issues.stream()
                .anyMatch(issue -> issue.count() > 0 && countsTowardHygieneBulk(issue, purge));
        if (!any) {
            return null;
        }
        String label = Messages.t("cleanup.hygiene.clean");
        // When purge is locked the button keeps its label but renders as license-locked instead of
        // posting.
        if (cleanupPurgeLocked) {
            return ToolAction.licenseLocked(label);
        }
        return ToolAction.deleteAction(label, "/cleanup/hygiene/clean");
    }

    /**
     * @return true if this issue contributes to {@code /cleanup/hygiene/clean} given current purge settings
     */
    static boolean countsTowardHygieneBulk(CleaningIssue issue, PurgeSettings purge) {
        // Null inputs and zero or negative counts never count toward the bulk clean.
        if (issue == null || purge == null || issue.count() <= 0) {
            return false;
        }
        // Only three action kinds take part; every other kind falls through to false whatever the
        // settings say.
        return switch (issue.action()) {
            case DELETE_EMPTY_PLAYLISTS -> purge.isEmptyPlaylists();
            case DELETE_ORPHAN_ARTISTS -> purge.isOrphanArtists();
            case SOFT_DELETED_ENTITY -> softDeletedKindEnabled(issue.actionArg(), purge);
            default -> false;
        };
    }

    /**
     * Maps a soft-deleted route key to the purge flag that governs it; a null key or any key
     * outside the five listed, such as keys or mytags, is left out of the bulk clean.
     */
    private static boolean softDeletedKindEnabled(String routeKey, PurgeSettings purge) {
        if (routeKey == null) {
            return false;
        }
        // Soft-deleted artists share the orphan-artist flag and soft-deleted playlists share the
        // empty-playlist flag, so one setting controls both kinds of row.
        return switch (routeKey) {
            case "artists" -> purge.isOrphanArtists();
            case "genres" -> purge.isOrphanGenres();
            case "albums" -> purge.isOrphanAlbums();
            case "labels" -> purge.isOrphanLabels();
            case "playlists" -> purge.isEmptyPlaylists();
            default -> false;
        };
    }

    /**
     * Group adjacency-paired issues (Needs rename + Outside root) into one shared-tool entry.
     */
    static List<CleanupTableEntry> toEntries(List<CleaningIssue> issues, boolean cleanupPurgeLocked) {
        // Scans in order and pairs only when "Needs rename" comes directly before "Outside root";
        // for example [A, Needs rename, Outside root, B] becomes Single(A), Pair, Single(B), while
        // the reverse order yields two singles.
        List<CleanupTableEntry> out = new ArrayList<>();
        for (int i = 0; i < issues.size(); i++) {
            CleaningIssue current = issues.get(i);
            // The bounds check comes first so the lookahead at i + 1 never runs past the end of
            // the list.
            if (i + 1 < issues.size()
                    && "Needs rename".equals(current.label())
                    && "Outside root".equals(issues.get(i + 1).label())) {
                CleaningItem top = toItem(current, cleanupPurgeLocked);
                CleaningItem bottom = toItem(issues.get(i + 1), cleanupPurgeLocked);
                out.add(new CleanupTableEntry.SharedToolsPair(top, bottom, sharedTools(top, bottom)));
                // Skips the bottom issue, which the pair has already consumed, so it isn't emitted
                // again as a Single.
                i++;
            } else {
                out.add(new CleanupTableEntry.Single(toItem(current, cleanupPurgeLocked)));
            }
        }
        // Returns an unmodifiable copy, so callers can't change the entries.
        return List.copyOf(out);
    }

    /**
     * The pair shows a single row of tools: the top item's tools when it has any, otherwise the
     * bottom's, which may also be empty.
     */
    private static List<ToolAction> sharedTools(CleaningItem top, CleaningItem bottom) {
        Objects.requireNonNull(top, "top");
        Objects.requireNonNull(bottom, "bottom");
        if (!top.tools().isEmpty()) {
            return top.tools();
        }
        return bottom.tools();
    }

    /**
     * Checks the specific capability gates first, missing files and then tag sync, and only
     * afterwards the general maintenance gate, so these kinds never reach the maintenance check.
     */
    private static boolean showIssue(CleaningActionKind action, LibraryCapabilities capabilities) {
        if (action == CleaningActionKind.MISSING_FILES_PAGE) {
            return capabilities.has(LibraryCapability.MISSING_FILES);
        }
        if (action == CleaningActionKind.SCAN_TAGS
                || action == CleaningActionKind.TAGS_OUT_OF_SYNC
                || action == CleaningActionKind.PENDING_FILE_EDITS) {
            return capabilities.has(LibraryCapability.TAG_SYNC);
        }
        // Action kinds that need no maintenance are always shown.
        if (!LibraryViewSupport.needsMaintenance(action)) {
            return true;
        }
        return LibraryViewSupport.showMaintenance(capabilities);
    }

    public static CleaningItem toItem(CleaningIssue issue) {
        // Renders purge tools unlocked.
        return toItem(issue, false);
    }

    public static CleaningItem toItem(CleaningIssue issue, boolean cleanupPurgeLocked) {
        // The raw count, not the displayed one, decides the tools, which matters for low-bitrate
        // rows where the two can differ.
        List<ToolAction> tools = pageTools(issue.action(), issue.count(), issue.actionArg(), cleanupPurgeLocked);
        String label = translateIssueLabel(issue.label());
        int displayCount = displayCount(issue);
        // A null scan button label stays null instead of going through translation.
        String scanLabel = issue.scanButtonLabel() == null ? null : translateScanLabel(issue.scanButtonLabel());

        // Tag scan row: shown as pending with no percentage and a zero count.
        if (issue.action() == CleaningActionKind.SCAN_TAGS) {
            // This check must stay first: a tag-scan row always shows count 0 with the real total,
            // is marked pending with no percentage, and ignores any link or scan path on the
            // issue.
            return new CleaningItem(label, 0, issue.total(), null, tools, true, true,
                    null, null, null, null);
        }
        // An issue with a scan endpoint renders as a pending scan and drops its count; the
        // noPercent flag only picks which pending form is used.
        if (issue.scanPostPath() != null) {
            if (issue.noPercent()) {
                return CleaningItem.pendingScanNoPercent(label, issue.total(), tools, issue.scanPostPath(), scanLabel);
            }
            return CleaningItem.pendingScan(label, issue.total(), issue.query(), tools, issue.scanPostPath(), scanLabel);
        }
        // Linked rows keep the issue's pending and percent flags, and the same link path fills
        // both link slots; when countLinked is set without a path, both slots stay null.
        if (issue.countLinked() || issue.linkPath() != null) {
            String link = issue.linkPath();
            return new CleaningItem(label, displayCount, issue.total(), issue.query(), tools,
                    issue.countPending(), issue.noPercent(), null, null, link, link);
        }
        // Rows that reach this point have no scan endpoint and no link, so only noPercent chooses
        // between the last two forms.
        if (issue.noPercent()) {
            return CleaningItem.noPercent(label, displayCount, issue.total(), issue.query(), tools);
        }
        return new CleaningItem(label, displayCount, issue.total(), issue.query(), tools);
    }

    /** Low bitrate rows display the eligible count carried in the action argument. */
    private static int displayCount(CleaningIssue issue) {
        // For example, a low count of 10 with action argument "7" displays 7; a blank or
        // non-numeric argument displays 10.
        if (issue.action() == CleaningActionKind.LOW_BITRATE_PAGE) {
            return lowBitrateEligibleCount(issue.count(), issue.actionArg());
        }
        return issue.count();
    }

    /**
     * @param cleanupPurgeLocked render purge tools as license-locked
     */
    public static List<ToolAction> pageTools(CleaningActionKind action, int count, String actionArg,
                                             boolean cleanupPurgeLocked) {
        // Most kinds offer tools only when count is above zero, while manage-genres, fix-artists
        // and tag-scan rows always get their button. The switch has no default, so each new action
        // kind needs its own case here.
        boolean has = count > 0;
        return switch (action) {
            case NONE, NO_RATING -> List.of();
            case ENRICH_NO_TITLE -> has ? List.of(enrichAction(EnrichWizardFilter.NO_TITLE)) : List.of();
            case ENRICH_NO_ARTIST -> has ? List.of(enrichAction(EnrichWizardFilter.NO_ARTIST)) : List.of();
            // Order matters: the style-analyze action is prepended first, then the suggestions
            // link is placed after it, giving [analyze, suggestions, enrich] when both apply.
            case ENRICH_NO_GENRE -> has ? withGenreSuggestions(withStyleAnalyze(List.of(enrichAction(EnrichWizardFilter.NO_GENRE)))) : List.of();
            case ENRICH_NO_BPM -> has ? withMirAnalyze(List.of(enrichAction(EnrichWizardFilter.NO_BPM))) : List.of();
            // Missing-key rows have no enrich wizard, so when Essentia is unavailable the list is
            // empty.
            case ANALYZE_NO_KEY -> has ? withMirAnalyze(List.of()) : List.of();
            case ENRICH_NO_YEAR -> has ? List.of(enrichAction(EnrichWizardFilter.NO_YEAR)) : List.of();
            case ENRICH_NO_ARTWORK -> has ? List.of(enrichAction(EnrichWizardFilter.NO_ARTWORK)) : List.of();
            case ENRICH_RENAME_BLOCKED -> has ? List.of(enrichAction(EnrichWizardFilter.RENAME_BLOCKED)) : List.of();
            case NORMALIZE_KEYS -> has ? List.of(new ToolAction(
                    Messages.t("action.normalize_keys"),
                    "/cleanup/normalize-keys/preview",
                    "#normalize-keys-panel",
                    "#nk-fragment"
            )) : List.of();
            case RENAME -> has ? List.of(ToolAction.navigate(Messages.t("action.rename_files"), "/cleanup/rename?start=confirm")) : List.of();
            case MANAGE_GENRES -> List.of(ToolAction.navigate(Messages.t("action.manage_genres"), "/cleanup/genres"));
            case NORMALIZE_GENRES -> has ? List.of(ToolAction.navigate(Messages.t("action.normalize_genres"), "/cleanup/genre-normalize")) : List.of();
            case FIX_ARTISTS -> List.of(ToolAction.navigate(Messages.t("action.fix_artists"), "/cleanup/artists"));
            case MERGE_DUPLICATES -> has ? List.of(ToolAction.navigate(Messages.t("action.merge_duplicates"), "/duplicates/merge/start?source=cleanup")) : List.of();
            case SCAN_ARTWORK, SCAN_DUPLICATES -> List.of();
            case SCAN_TAGS -> List.of(ToolAction.hxPost(
                    Messages.t("cleanup.tags_sync.scan"),
                    "/cleanup/scan/tags-out-of-sync",
                    "fa-solid fa-gears"));
            case DELETE_EMPTY_FOLDERS -> has ? List.of(ToolAction.deleteAction(Messages.t("action.remove_empty_folders"), "/cleanup/empty-folders")) : List.of();
            case DELETE_EMPTY_PLAYLISTS -> has ? List.of(
                    cleanupPurgeLocked
                            ? ToolAction.licenseLocked(Messages.t("action.delete_all_empty_playlists"))
                            : ToolAction.deleteAction(Messages.t("action.delete_all_empty_playlists"), "/cleanup/empty-playlists")) : List.of();
            // Moving files to the trash is offered only when a trash directory is configured; the
            // confirm text includes the count and the confirm path shows the trash location.
            case ORPHAN_FILES_PAGE -> has && SettingsHolder.get().getDuplicates().trashDirPath() != null
                    ? List.of(ToolAction.deleteAction(
                    Messages.t("action.move_all_trash"),
                    "/cleanup/orphan-files",
                    Messages.t("cleanup.orphan_files.trash_all_confirm", count),
                    orphanFilesTrashConfirmPath()
            )) : List.of();
            case MISSING_FILES_PAGE -> missingFilesTools(has);
            case DELETED_TRACKS_PAGE -> has
                    ? List.of(cleanupPurgeLocked
                            ? ToolAction.licenseLocked(Messages.t("action.purge"))
                            : ToolAction.deleteAction(Messages.t("action.purge"), "/cleanup/deleted-tracks"))
                    : List.of();
            // The action argument becomes the last path segment, so it picks which soft-deleted
            // table the purge targets.
            case SOFT_DELETED_ENTITY -> has
                    ? List.of(cleanupPurgeLocked
                            ? ToolAction.licenseLocked(Messages.t("action.purge"))
                            : ToolAction.deleteAction(Messages.t("action.purge"), "/cleanup/soft-deleted/" + actionArg))
                    : List.of();
            case DELETE_ORPHAN_ARTISTS -> has
                    ? List.of(cleanupPurgeLocked
                            ? ToolAction.licenseLocked(Messages.t("action.delete_all_orphans"))
                            : ToolAction.deleteAction(Messages.t("action.delete_all_orphans"), "/cleanup/orphan-artists"))
                    : List.of();
            // Gets both the raw low-bitrate count and the eligible count, so the difference can be
            // shown as dismissed items.
            case LOW_BITRATE_PAGE -> lowBitrateDeezerTools(count, lowBitrateEligibleCount(count, actionArg));
            case TAGS_OUT_OF_SYNC, PENDING_FILE_EDITS -> List.of();
        };
    }

    /**
     * Prepends the in-row Essentia analyze action to a BPM/key tool row when Essentia is available;
     * the action is shown disabled when the {@code essentia} plugin is not active.
     */
    static List<ToolAction> withMirAnalyze(List<ToolAction> tools) {
        // When Essentia is unavailable the input list is returned as is, so the result may be the
        // immutable list the caller passed in.
        if (!EssentiaDetector.isAvailable()) {
            return tools;
        }
        String label = Messages.t("cleanup.mir_analyze");
        String icon = "fa-solid fa-brain";
        // Essentia present but its plugin inactive gives a disabled button with an explanatory
        // title instead of hiding it.
        ToolAction analyze = SettingsHolder.get().pluginActive("essentia", ExternalCapability.ENRICH)
                ? ToolAction.hxPost(label, "/cleanup/mir-analyze", icon)
                : ToolAction.disabled(label, Messages.t("mir.batch.tool.needs_plugin"), icon);
        // Copies into a new list so the analyze button can sit at the front without changing the
        // caller's list.
        List<ToolAction> out = new java.util.ArrayList<>();
        out.add(analyze);
        out.addAll(tools);
        return out;
    }

    /**
     * Prepends the in-row style analyze action to a missing-genre row unless style analysis is
     * unavailable; the action is shown disabled when setup is needed or the plugin is switched off.
     */
    static List<ToolAction> withStyleAnalyze(List<ToolAction> tools) {
        StyleAnalyzeSupport.State state = StyleAnalyzeSupport.state();
        // Only an unavailable state hides the button; the setup-needed and switched-off states
        // still show it, disabled with a reason.
        if (state == StyleAnalyzeSupport.State.UNAVAILABLE) {
            return tools;
        }
        String label = Messages.t("cleanup.style_analyze");
        String icon = "fa-solid fa-wave-square";
        ToolAction analyze = switch (state) {
            case NEEDS_SETUP -> ToolAction.disabled(label,
                    Messages.t("cleanup.style_analyze.tool.needs_setup"), icon);
            case SWITCHED_OFF -> ToolAction.disabled(label,
                    Messages.t("cleanup.style_analyze.tool.needs_plugin"), icon);
            // Every other state posts to the style-analyze endpoint.
            default -> ToolAction.hxPost(label, "/cleanup/style-analyze", icon);
        };
        List<ToolAction> out = new java.util.ArrayList<>();
        out.add(analyze);
        out.addAll(tools);
        return out;
    }

    /**
     * Adds the Genre suggestions link once the library has cached style suggestions. It is placed
     * after the in-row analyze action when that action comes first, otherwise at the front.
     */
    static List<ToolAction> withGenreSuggestions(List<ToolAction> tools) {
        // Without cached style suggestions the list is returned unchanged.
        if (!StyleAnalyzeSupport.hasCachedStyles()) {
            return tools;
        }
        ToolAction link = ToolAction.navigate(
                Messages.t("cleanup.genre_suggestions.link"), "/cleanup/genre-suggestions");
        // The first tool counts as the analyze action if it posts to the style-analyze URL or is
        // disabled, so a disabled analyze button still keeps the first slot.
        boolean analyzeFirst = !tools.isEmpty()
                && ("/cleanup/style-analyze".equals(tools.getFirst().hxPostUrl())
                || tools.getFirst().disabledTitle() != null);
        List<ToolAction> out = new java.util.ArrayList<>(tools);
        // Inserts at index 1 behind the analyze action, or at 0 otherwise; for [enrich] this gives
        // [suggestions, enrich].
        out.add(analyzeFirst ? 1 : 0, link);
        return out;
    }

    static List<ToolAction> lowBitrateDeezerTools(int lowCount, int eligibleCount) {
        // Items that are low but not eligible count as dismissed; for example low 10 and eligible
        // 7 give 3, and an eligible count above the low count clamps to 0.
        int dismissed = Math.max(0, lowCount - eligibleCount);
        List<ToolAction> tools = new ArrayList<>();
        if (lowCount > 0) {
            tools.add(ToolAction.hxPost(
                    Messages.t("cleanup.low_bitrate.recalculate"),
                    "/cleanup/low-bitrate/recalculate",
                    "fa-solid fa-gauge-high"
            ));
        }
        // Without the Deezer download license the improve button still appears, locked, but only
        // when some items are eligible.
        if (eligibleCount > 0) {
            String label = Messages.t("cleanup.low_bitrate.improve_deezer");
            tools.add(WebLicenseInfo.canDeezerDownload()
                    ? ToolAction.navigate(label, "/cleanup/low-bitrate/deezer")
                    : ToolAction.licenseLocked(label));
        }
        if (dismissed > 0) {
            // Clearing dismissals also needs the Deezer license; without it the button is left out
            // entirely instead of being shown locked.
            if (WebLicenseInfo.canDeezerDownload()) {
                tools.add(ToolAction.post(
                        Messages.t("cleanup.low_bitrate.clear_deezer_ignores", dismissed),
                        "/cleanup/low-bitrate/deezer-dismissals/clear",
                        "fa-solid fa-eraser"
                ));
            }
        }
        return tools;
    }

    /**
     * The action argument carries the eligible count as text; a null, blank or unparseable value
     * falls back to the full low count.
     */
    private static int lowBitrateEligibleCount(int lowCount, String actionArg) {
        if (actionArg == null || actionArg.isBlank()) {
            return lowCount;
        }
        try {
            return Integer.parseInt(actionArg);
        } catch (NumberFormatException e) {
            return lowCount;
        }
    }

    private static List<ToolAction> missingFilesTools(boolean has) {
        if (!has) {
            return List.of();
        }
        String label = Messages.t("cleanup.missing_files.auto_reconcile");
        String icon = "fa-solid fa-wand-magic-sparkles";
        // Auto-reconcile needs at least one relocate scan root; without one the button is shown
        // disabled with an explanation instead of posting.
        if (SettingsHolder.get().getRename().relocateScanRoots().isEmpty()) {
            return List.of(ToolAction.disabled(label,
                    Messages.t("cleanup.missing_files.auto_reconcile.no_roots"), icon));
        }
        return List.of(ToolAction.hxPost(label, "/cleanup/missing-files/auto-reconcile", icon));
    }

    private static ToolAction enrichAction(EnrichWizardFilter filter) {
        // The filter's query key picks which wizard filter the enrich page opens with.
        return ToolAction.navigate(Messages.t("action.enrich"), "/enrich/start?filter=" + filter.queryKey());
    }

    /**
     * Unknown titles are returned as is, so new domain sections still render, though untranslated.
     */
    private static String translateSection(String title) {
        return switch (title) {
            case "Metadata" -> Messages.t("cleanup.section.metadata");
            case "Inconsistencies" -> Messages.t("cleanup.section.inconsistencies");
            case "Files & folders" -> Messages.t("cleanup.section.files");
            case "Database hygiene" -> Messages.t("cleanup.section.hygiene");
            default -> title;
        };
    }

    /**
     * Unmatched scan labels fall back to the English text.
     */
    private static String translateScanLabel(String english) {
        return switch (english) {
            case "Scan library for missing artwork" -> Messages.t("cleanup.scan.artwork");
            case "Scan library for inconsistent artists" -> Messages.t("cleanup.scan.artists");
            case "Scan library for duplicates" -> Messages.t("cleanup.scan.duplicates");
            default -> english;
        };
    }

    /**
     * Parameterised labels are handled before the exact-match switch; for example "Duplicates (12
     * groups)" strips the wrapper and passes "12" to the message.
     */
    static String translateIssueLabel(String english) {
        if (english == null) {
            return null;
        }
        if (english.startsWith("Duplicates (") && english.endsWith(" groups)")) {
            String n = english.substring("Duplicates (".length(), english.length() - " groups)".length());
            return Messages.t("cleanup.issue.duplicates_groups", n);
        }
        // "Soft-deleted tracks" is excluded here so it reaches its own key below; "Soft-deleted
        // albums", for instance, translates the table name "albums" and inserts it into the shared
        // message.
        if (english.startsWith("Soft-deleted ") && !english.equals("Soft-deleted tracks")) {
            String table = english.substring("Soft-deleted ".length());
            return Messages.t("cleanup.issue.soft_deleted", translateTable(table));
        }
        return switch (english) {
            case "No title" -> Messages.t("cleanup.issue.no_title");
            case "No artist" -> Messages.t("cleanup.issue.no_artist");
            case "No genre" -> Messages.t("cleanup.issue.no_genre");
            case "No BPM" -> Messages.t("cleanup.issue.no_bpm");
            case "No key" -> Messages.t("cleanup.issue.no_key");
            case "No rating" -> Messages.t("cleanup.issue.no_rating");
            case "No year" -> Messages.t("cleanup.issue.no_year");
            case "No artwork" -> Messages.t("cleanup.issue.no_artwork");
            case "Non-Camelot keys" -> Messages.t("cleanup.issue.non_camelot");
            case "Genres to normalize" -> Messages.t("cleanup.issue.genre_normalize");
            case "Inconsistent genres" -> Messages.t("cleanup.issue.inconsistent_genres");
            case "Inconsistent artists" -> Messages.t("cleanup.issue.inconsistent_artists");
            case "Duplicates" -> Messages.t("cleanup.issue.duplicates");
            case "Missing files" -> Messages.t("cleanup.issue.missing_files");
            case "Low bitrate" -> Messages.t("cleanup.issue.low_bitrate");
            case "Rename blocked" -> Messages.t("cleanup.issue.rename_blocked");
            case "Needs rename" -> Messages.t("cleanup.issue.needs_rename");
            case "Outside root" -> Messages.t("cleanup.issue.outside_root");
            case "Empty folders" -> Messages.t("cleanup.issue.empty_folders");
            case "Empty playlists" -> Messages.t("cleanup.issue.empty_playlists");
            case "Orphan files" -> Messages.t("cleanup.issue.orphan_files");
            case "Orphan artists" -> Messages.t("cleanup.issue.orphan_artists");
            case "Tags out of sync" -> Messages.t("cleanup.issue.tags_out_of_sync");
            case "Waiting for Rekordbox" -> Messages.t("cleanup.issue.waiting_for_rekordbox");
            case "Soft-deleted tracks" -> Messages.t("cleanup.issue.soft_deleted_tracks");
            default -> english;
        };
    }

    /**
     * Table names without a translation are shown as the raw key.
     */
    private static String translateTable(String key) {
        return switch (key) {
            case "artists" -> Messages.t("cleanup.table.artists");
            case "genres" -> Messages.t("cleanup.table.genres");
            case "albums" -> Messages.t("cleanup.table.albums");
            case "labels" -> Messages.t("cleanup.table.labels");
            case "keys" -> Messages.t("cleanup.table.keys");
            case "playlists" -> Messages.t("cleanup.table.playlists");
            case "mytags" -> Messages.t("cleanup.table.mytags");
            default -> key;
        };
    }

    /**
     * Reads the trash directory again at call time and gives null when none is set, although the
     * only caller has already checked that it exists.
     */
    private static String orphanFilesTrashConfirmPath() {
        Path trashDir = SettingsHolder.get().getDuplicates().trashDirPath();
        return trashDir != null ? trashDir.toString() : null;
    }
}
