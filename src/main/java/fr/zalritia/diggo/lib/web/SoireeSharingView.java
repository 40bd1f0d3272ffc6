package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.soiree.SoireeBundleInbox;
import fr.zalritia.diggo.core.soiree.SoireeReception;
import fr.zalritia.diggo.core.soiree.SoireeShareService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View models for sharing and receiving soirée bundles: the share block, the
 * bundles waiting in the inbox folder and the receive preview. Pure values
 * over the {@code core} services' results.
 */
public final class SoireeSharingView {

    /**
     * Holds only static view builders, so it is never instantiated.
     */
    private SoireeSharingView() {}

    /** The share block of a soirée. */
    public record ShareView(String title,
                            String sub,
                            String fileName,
                            String audioLabel,
                            /** The destination folder, or empty when unknown. */
                            String destination,
                            /** Announced when some titles have no file; null otherwise. */
                            String missing,
                            boolean empty) {
    }

    /** One bundle of the inbox. */
    public record BundleRowView(String label,
                                /** N playlists · N titles · date. */
                                String meta,
                                boolean oldFormat,
                                /** Opens the receive preview for this bundle. */
                                String href) {
    }

    /** One playlist row in the preview, with its count. */
    public record RowView(boolean created, String name, String count) {}

    /** One field conflict, pre-labelled with both versions. */
    public record ConflictView(String inputName, String title, String field,
                               String mine, String theirs) {}

    /** The receive preview panel of a bundle. */
    public record ReceiveView(String title,
                              String target,
                              String bundle,
                              String soireeId,
                              List<RowView> rows,
                              List<ConflictView> conflicts,
                              List<String> notes,
                              boolean nothingToDo,
                              /** Where closing the preview leads. */
                              String closeHref) {
    }

    /**
     * Builds the share block from a preview; "empty" is true only when the preview counts zero
     * playlists.
     */
    static ShareView share(String soireeTitle,
                           String sub,
                           SoireeShareService.SharePreview preview) {
        // Null rather than an empty string, so the view can omit the line entirely when every
        // title has a file.
        String missing = preview.missing() > 0
                ? Messages.t("soirees.share.missing", preview.missing()) : null;
        return new ShareView(
                Messages.t("soirees.share.title", soireeTitle),
                sub + " · " + Messages.t("soirees.share.contents"),
                preview.fileName(),
                Messages.t("soirees.share.audio", size(preview.audioBytes())),
                preview.destination() == null ? "" : preview.destination().toString(),
                missing,
                preview.playlists() == 0);
    }

    /** One row per inbox bundle, in the inbox's order. */
    static List<BundleRowView> bundles(List<SoireeBundleInbox.Entry> entries, String baseHref) {
        List<BundleRowView> rows = new ArrayList<>();
        DisplayFormats formats = DisplayFormats.current();
        for (SoireeBundleInbox.Entry entry : entries) {
            // Date only, no time.
            String date = entry.createdAt() == null ? ""
                    : " · " + formats.date(entry.createdAt().atZone(ZoneId.systemDefault()).toLocalDate());
            String meta = Messages.t("soirees.meta", entry.playlistNames().size(), entry.titleCount()) + date;
            // Bundles not flagged as soirée bundles are shown as the old format.
            rows.add(new BundleRowView(entry.label(), meta, !entry.soiree(),
                    baseHref + "?receive=" + encode(entry.fileName())));
        }
        return rows;
    }

    static ReceiveView receive(SoireeReception.Preview preview,
                               String title,
                               String bundlePath,
                               String soireeId,
                               String closeHref) {
        List<RowView> rows = new ArrayList<>();
        for (SoireeReception.PlaylistRow row : preview.rows()) {
            // New playlists show their title count, existing ones the added delta.
            boolean created = row.kind() == SoireeReception.RowKind.NEW_PLAYLIST;
            rows.add(new RowView(created,
                    row.name(),
                    created ? Messages.t("soirees.titles_n", row.count()) : "+" + row.count()));
        }
        List<ConflictView> conflicts = new ArrayList<>();
        for (SoireeReception.Conflict c : preview.conflicts()) {
            conflicts.add(new ConflictView(
                    "c|" + c.trackId() + "|" + c.field(),
                    c.title(),
                    Messages.t("soirees.receive.field." + c.field()),
                    Messages.t("soirees.receive.mine", value(c.field(), c.mine())),
                    Messages.t("soirees.receive.theirs", value(c.field(), c.theirs()))));
        }
        List<String> notes = new ArrayList<>();
        // Each note appears only when its count is positive, so zero counts add no line.
        if (preview.complements() > 0) {
            notes.add(Messages.t("soirees.receive.complements", preview.complements()));
        }
        if (preview.imported() > 0) {
            notes.add(Messages.t("soirees.receive.imported", preview.imported()));
        }
        if (preview.skippedWithoutAudio() > 0) {
            notes.add(Messages.t("soirees.receive.skipped", preview.skippedWithoutAudio()));
        }
        String target = preview.createsSoiree()
                ? Messages.t("soirees.receive.target_new", SoireesView.folderPath(preview.soireeName()))
                : Messages.t("soirees.receive.target_existing", SoireesView.folderPath(preview.soireeName()));
        return new ReceiveView(Messages.t("soirees.receive.preview_title", title), target,
                bundlePath, soireeId, rows, conflicts, notes, preview.nothingToDo(), closeHref);
    }

    /** Stars for a rating, the value itself for the other fields. */
    private static String value(String field, String raw) {
        // Ratings are clamped to 0..5 stars: "7" shows five stars, "-2" shows none. A rating that
        // is not a number is shown as it stands.
        if ("rating".equals(field) && raw != null) {
            try {
                int stars = Math.max(0, Math.min(5, Integer.parseInt(raw.strip())));
                return "★".repeat(stars);
            } catch (NumberFormatException ignored) {
                return raw;
            }
        }
        // A null value on either side shows as an empty string.
        return raw == null ? "" : raw;
    }

    /** A display size in MB, or GB from 1024 MB up. */
    static String size(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024) {
            return Messages.t("soirees.share.size_gb", DisplayFormats.current().number(mb / 1024, 1));
        }
        return Messages.t("soirees.share.size_mb",
                String.format(Locale.ROOT, "%d", Math.max(bytes > 0 ? 1 : 0, Math.round(mb))));
    }

    static String encode(String value) {
        // URLEncoder turns spaces into "+" (form encoding); replacing it with %20 keeps the value
        // correct in query strings. A literal plus is already encoded as %2B, so only spaces are
        // affected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
