/*
 * Flattens TrackFileFacts into display strings for one track or a selection. of dispatches to
 * single or multi, which fill the record's positional fields, and leaves the other group blank.
 * Missing values become a dash or an empty string, so the template only prints.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.TrackFileFacts;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.ArrayList;
import java.util.List;

import static fr.zalritia.diggo.lib.web.Messages.t;

/**
 * View-model for the track editor's FILE section: pre-rendered labels built
 * from the primitive {@link TrackFileFacts}, so the template never branches
 * on domain state or formats values.
 */
public record TrackFileView(
        boolean single,

        // ---- Single-track facts (empty/null when !single) -------------
        String path,
        String folder,
        String formatText,
        String bitrateText,
        AudioQuality quality,
        String qualityTitle,
        boolean showQuality,
        String durationText,
        String sizeText,
        String analysisText,
        boolean analysisMissing,
        String cuesText,
        String dateText,
        String createdText,
        String modifiedText,

        // ---- Multi-track facts ----------------------------------------
        String formatsText,
        int count,
        String countText,
        String commonFolderText,
        String lowQualityText,
        boolean canOpenFolder
) {

    private static final String DASH = "—";

    public static TrackFileView none() {
        return new TrackFileView(false, "", "", "", "", AudioQuality.UNKNOWN, "", false, "", "", "", false, "", "", "", "", "", 0, "", "", null, false);
    }

    public static TrackFileView of(TrackFileFacts facts, DisplayFormats formats, boolean showCues) {
        // Null facts, or facts with neither a single nor a multi part, give the blank view.
        if (facts == null) return none();
        if (facts.single() != null) return single(facts.single(), formats, showCues);
        if (facts.multi() != null) return multi(facts.multi(), formats);
        return none();
    }

    private static TrackFileView single(TrackFileFacts.Single s, DisplayFormats formats, boolean showCues) {
        String path = s.path() == null ? "" : s.path().toString();
        String folder = s.folder() == null ? "" : s.folder().toString();
        int kbps = s.bitRate();
        String analysis;
        if (s.analysed()) {
            analysis = t("track_editor.file.analysis_done");
        } else {
            List<String> missing = new ArrayList<>();
            if (s.missingBpm()) missing.add(t("common.bpm"));
            if (s.missingKey()) missing.add(t("common.key"));
            // Names whichever of BPM and key is missing, joined with commas.
            analysis = t("track_editor.file.analysis_missing", String.join(", ", missing));
        }
        String size = formats.fileSize(s.sizeBytes());
        // Reads creation and modification times from disk on every call. A missing file gives
        // empty texts.
        TrackFileTimes times = TrackFileTimes.read(s.path());
        // Fields are positional and must match the record's order. Cues show empty when hidden and
        // a dash for a negative count. The folder can be opened only when it is known.
        return new TrackFileView(true, path, folder, s.format().isEmpty() ? DASH : s.format(), kbps > 0 ? t("common.bitrate_kbps", kbps) : DASH, s.quality(), AudioQualityView.tooltip(s.quality(), kbps > 0 ? kbps : null), true, s.length() == null ? DASH : DurationFormat.format(s.length()), size.isEmpty() ? DASH : size, analysis, !s.analysed(), !showCues ? "" : s.cues() < 0 ? DASH : formats.number(s.cues(), 0), s.dateAdded() == null ? DASH : formats.date(s.dateAdded()), times.created() == null ? "" : formats.dateTime(times.created()), times.modified() == null ? "" : formats.dateTime(times.modified()), "", 1, "", "", null, !folder.isEmpty());
    }

    private static TrackFileView multi(TrackFileFacts.Multi m, DisplayFormats formats) {
        String size = formats.fileSize(m.totalSizeBytes());
        // Some sizes unknown gives a "partial" text with the unknown count, or a dash when no size
        // is known at all.
        if (m.unknownSizeCount() > 0) {
            size = size.isEmpty() ? DASH : t("track_editor.file.size_partial", size, m.unknownSizeCount());
        } else if (size.isEmpty()) {
            size = DASH;
        }
        List<String> formatTexts = new ArrayList<>();
        for (TrackFileFacts.FormatCount fc : m.formats())
            formatTexts.add(t("track_editor.file.format_count", fc.format().isEmpty() ? DASH : fc.format(), formats.number(fc.count(), 0)));
        String folder;
        if (m.commonFolder() == null) {
            // No common folder gives a dash if there are zero folders, otherwise a "mixed" text
            // with the folder count.
            folder = m.folderCount() == 0 ? DASH : t("track_editor.file.folders_mixed", m.folderCount());
        } else {
            folder = m.commonFolder().toString();
            if (m.folderCount() > 1)
                folder += " · " + t("track_editor.file.folders_count", formats.number(m.folderCount(), 0));
        }
        int low = m.lowQualityCount();
        // Low-quality text is null when the count is zero, with singular and plural keys for 1 and
        // more. A multi selection never offers open-folder.
        return new TrackFileView(false, "", "", "", "", AudioQuality.UNKNOWN, "", false, "", size, t("track_editor.file.analysis_counts", formats.number(m.analysedCount(), 0), formats.number(m.notAnalysedCount(), 0)), m.notAnalysedCount() > 0, "", "", "", "", String.join(" · ", formatTexts), m.count(), t(m.count() == 1 ? "track_editor.n_titles_one" : "track_editor.n_titles_other", m.count()), folder, low == 0 ? null : t(low == 1 ? "track_editor.fact.low_quality_one" : "track_editor.fact.low_quality_other", low), false);
    }
}
