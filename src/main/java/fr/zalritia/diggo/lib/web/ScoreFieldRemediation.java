/*
 * Builds the list of corrective actions shown next to one weak score field of a track. forField
 * replaces null inputs and returns the genre fix first when one exists. Otherwise it requires a
 * defect from either the score hints or the advisory, then dispatches on the field to a private
 * builder. Each builder returns Action records whose factories fill exactly one interaction slot
 * (link, HTMX post, HTMX get or click handler), plus a Style carrying the CSS classes, and labels
 * and titles come from Messages. Nav carries the list context that is encoded into the enrichment
 * deep link.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.GenreNormalizeApplyService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.TrackPathMismatch;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Maps a {@link TrackScoreHints.Field} to the corrective actions that can be offered for it:
 * enrichment, genre fix, key normalization, artwork change, Deezer versions, file relocate /
 * rename / delete, merge.
 * <p>
 * Callers convert each {@link Action} into the concrete markup.
 */
public final class ScoreFieldRemediation {

    private ScoreFieldRemediation() {}

    /** Visual weight hint, carrying the shared {@code btn-*} CSS classes. */
    public enum Style {
        /** Read-only navigation, diagnostics, secondary forms. */
        SECONDARY("btn-sm btn-secondary"),
        /** Constructive tag / fix operations (apply, repair, complete). */
        APPLY("btn-sm btn-apply"),
        /** Destructive actions (delete, batch remove). */
        DANGER("btn-sm btn-danger");

        private final String cssClass;

        Style(String cssClass) {
            this.cssClass = cssClass;
        }

        public String cssClass() {
            return cssClass;
        }
    }

    /**
     * One corrective action attached to a weak field. The factories set exactly one of
     * {@code href} / {@code hxPost} / {@code hxGet} / {@code onclick}. {@code hxTarget} is the
     * HTMX swap target. A {@code null} title falls back to the label.
     */
    public record Action(
            Style style,
            String iconClass,
            String label,
            String title,
            String href,
            String hxPost,
            String hxGet,
            String hxTarget,
            String onclick,
            String busyMessage) {

        /**
         * Style, icon and label are required, and only title gets a default, so a null title
         * renders with the label text while the other fields may stay null.
         */
        public Action {
            Objects.requireNonNull(style, "style");
            Objects.requireNonNull(iconClass, "iconClass");
            Objects.requireNonNull(label, "label");
            title = title == null ? label : title;
        }

        public static Action link(Style style, String iconClass, String label, String title, String href) {
            return new Action(style, iconClass, label, title, href, null, null, null, null, null);
        }

        /**
         * The two post overloads differ only in busyMessage, which this shorter one leaves null.
         */
        public static Action post(Style style, String iconClass, String label, String title,
                                  String hxPost, String hxTarget) {
            return new Action(style, iconClass, label, title, null, hxPost, null, hxTarget, null, null);
        }

        public static Action post(Style style, String iconClass, String label, String title,
                                  String hxPost, String hxTarget, String busyMessage) {
            return new Action(style, iconClass, label, title, null, hxPost, null, hxTarget, null, busyMessage);
        }

        public static Action get(Style style, String iconClass, String label, String title,
                                 String hxGet, String hxTarget) {
            return new Action(style, iconClass, label, title, null, null, hxGet, hxTarget, null, null);
        }

        public static Action click(Style style, String iconClass, String label, String title, String onclick) {
            return new Action(style, iconClass, label, title, null, null, null, null, onclick, null);
        }
    }

    /** Navigation context encoded into the "complete metadata" deep link. */
    public record Nav(String playlist, String query, String sort, String dir) {
        /**
         * Nulls become empty strings so completeHref can call isBlank without null checks, and a
         * blank value is then left out of the URL.
         */
        public Nav {
            playlist = playlist == null ? "" : playlist;
            query = query == null ? "" : query;
            sort = sort == null ? "" : sort;
            dir = dir == null ? "" : dir;
        }

        /**
         * Example: trackId "a b", playlist "P" and the rest blank gives
         * /tracks/a+b?tab=fill&playlist=P, because URLEncoder turns spaces into plus signs and
         * blank parameters are skipped.
         */
        public String completeHref(String trackId) {
            StringBuilder sb = new StringBuilder("/tracks/")
                    .append(URLEncoder.encode(trackId, StandardCharsets.UTF_8))
                    .append("?tab=fill");
            appendIfSet(sb, "playlist", playlist);
            appendIfSet(sb, "q", query);
            appendIfSet(sb, "sort", sort);
            appendIfSet(sb, "dir", dir);
            return sb.toString();
        }

        private static void appendIfSet(StringBuilder sb, String key, String value) {
            if (!value.isBlank()) {
                sb.append('&').append(key).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Corrective actions for {@code field} on {@code track}, with artwork assignment allowed.
     * Empty when the field shows no defect in the hints or the advisory.
     */
    public static List<Action> forField(TrackScoreHints.Field field,
                                        Track track,
                                        TrackAdvisory advisory,
                                        TrackScoreHints scoreHints,
                                        Nav nav,
                                        boolean canDeezer,
                                        Path musicRoot) {
        return forField(field, track, advisory, scoreHints, nav, canDeezer, musicRoot, true);
    }

    /**
     * Variant with explicit artwork assignment capability. A genre with a normalization target
     * always yields the one-click fix.
     */
    public static List<Action> forField(TrackScoreHints.Field field,
                                        Track track,
                                        TrackAdvisory advisory,
                                        TrackScoreHints scoreHints,
                                        Nav nav,
                                        boolean canDeezer,
                                        Path musicRoot,
                                        boolean canAssignArtwork) {
        // Without a field, a track or a track id no action can be addressed, so the result is an
        // empty immutable list.
        if (field == null || track == null || track.id() == null) {
            return List.of();
        }
        // Null advisory, hints and nav are replaced with the none() instances and an all-empty
        // Nav, so the code below dereferences them without null checks.
        TrackAdvisory adv = advisory == null ? TrackAdvisory.none() : advisory;
        TrackScoreHints hints = scoreHints == null ? TrackScoreHints.none() : scoreHints;
        Nav n = nav == null ? new Nav("", "", "", "") : nav;
        // The genre fix is tried before the defect check, so a normalizable genre gets the single
        // hammer action even when neither the hints nor the advisory flag the genre.
        if (field == TrackScoreHints.Field.GENRE) {
            Optional<Action> hammer = genreFix(track);
            if (hammer.isPresent()) {
                return List.of(hammer.get());
            }
        }
        // Either source can flag the field, and advisoryDefect is only consulted when the hints do
        // not warn.
        boolean defect = hints.warns(field) || advisoryDefect(field, adv);
        if (!defect) {
            return List.of();
        }
        // The switch has no default, so adding a Field constant without a case here stops
        // compilation.
        return switch (field) {
            case TITLE, ARTIST, GENRE, BPM, YEAR -> List.of(enrich(track.id(), n));
            case KEY -> normalizeKey(track, adv);
            // Rating has no corrective action, so even a defective rating yields an empty list.
            case RATING -> List.of();
            case ARTWORK -> artwork(track.id(), n, adv, hints, canAssignArtwork);
            case BITRATE -> bitrate(track.id(), canDeezer);
            case FILE -> file(track, adv, hints, musicRoot);
            case DUPLICATES -> List.of(merge(track.id()));
        };
    }

    /**
     * RATING, YEAR and BITRATE fall to the default, so for those fields only the score hints can
     * signal a defect.
     */
    private static boolean advisoryDefect(TrackScoreHints.Field field, TrackAdvisory adv) {
        return switch (field) {
            case TITLE -> adv.missingTitle();
            case ARTIST -> adv.missingArtist();
            case GENRE -> adv.missingGenre();
            case BPM -> adv.missingBpm();
            case KEY -> adv.hasNormalizeKey();
            case ARTWORK -> adv.missingArtwork() || adv.nonSquareArtwork();
            case FILE -> adv.hasFileWarning() || adv.fileMissing();
            case DUPLICATES -> adv.hasDuplicates();
            default -> false;
        };
    }

    // -- metadata gaps → complete panel -------------------------------------------------

    private static Action enrich(String trackId, Nav nav) {
        // Title, artist, genre, BPM and year all share this link, and it also follows the artwork
        // button, so every metadata gap leads to the same fill tab.
        String href = nav.completeHref(trackId);
        return Action.link(Style.SECONDARY, "fa-solid fa-screwdriver-wrench",
                Messages.t("tracks.action.enrich"),
                Messages.t("tracks.wrench_enrich"),
                href);
    }

    // -- genre → one-click rewrite ------------------------------------------------------

    private static Optional<Action> genreFix(Track track) {
        // Empty when the service finds no target; the title message gets the current genre name
        // and the target, and the post targets #track-editable.
        return GenreNormalizeApplyService.targetFor(track)
                .map(target -> Action.post(Style.APPLY, "fa-solid fa-hammer",
                        Messages.t("tracks.action.fix_genre"),
                        Messages.t("tracks.genre_normalize", track.genre().name(), target),
                        "/tracks/" + track.id() + "/fix-genre",
                        "#track-editable"));
    }

    // -- key → normalize -------------------------------------------------------------

    private static List<Action> normalizeKey(Track track, TrackAdvisory adv) {
        // Checked again because dispatch also reaches here when only the hints warn on KEY, and
        // without an advisory target there is nothing to normalize to.
        if (!adv.hasNormalizeKey()) {
            return List.of();
        }
        String target = adv.normalizeKeyTarget();
        return List.of(Action.post(Style.APPLY, "fa-solid fa-key",
                Messages.t("tracks.action.normalize_key", target),
                Messages.t("tracks.normalize_to", target),
                "/tracks/" + track.id() + "/normalize-key",
                "#track-editable"));
    }

    // -- artwork → change + optional full enrichment -----------------------------------

    private static List<Action> artwork(String trackId, Nav nav, TrackAdvisory adv, TrackScoreHints hints,
                                       boolean canAssign) {
        List<Action> out = new ArrayList<>();
        // This repeats the artwork defect test from forField, so it holds whenever dispatch
        // arrives here; canAssign only decides whether the change-artwork button comes before the
        // enrichment link.
        if (adv.missingArtwork() || hints.warns(TrackScoreHints.Field.ARTWORK) || adv.nonSquareArtwork()) {
            if (canAssign) {
                // The click handler looks for the artwork edit button inside the enclosing
                // #track-editable element, so it only finds it when the action is rendered inside
                // that element.
                out.add(Action.click(Style.SECONDARY, "fa-solid fa-image",
                        Messages.t("tracks.action.change_artwork"),
                        Messages.t("artwork.change"),
                        "toggleArtworkPanel(this.closest('#track-editable').querySelector('.btn-artwork-edit'))"));
            }
            out.add(enrich(trackId, nav));
        }
        // Returned as an immutable copy, like the List.of results of the other builders.
        return List.copyOf(out);
    }

    // -- bitrate → Deezer versions ------------------------------------------------------

    private static List<Action> bitrate(String trackId, boolean canDeezer) {
        // Without Deezer access a bitrate defect yields no action.
        if (!canDeezer) {
            return List.of();
        }
        // Label and title use the same message, and the response goes into a #deezer-versions-
        // element suffixed with the track id, so each track gets its own target.
        return List.of(Action.get(Style.SECONDARY, "fa-brands fa-deezer",
                Messages.t("tracks.action.improve_deezer"),
                Messages.t("tracks.action.improve_deezer"),
                "/deezer/versions/" + trackId + "?mode=versions",
                "#deezer-versions-" + trackId));
    }

    // -- file → relocate / rename / delete ------------------------------------------------

    private static List<Action> file(Track track,
                                     TrackAdvisory adv,
                                     TrackScoreHints hints,
                                     Path musicRoot) {
        // A missing file takes precedence over the other file cases, and it offers relocation
        // through the missing-files cleanup plus deletion, without consulting the rename-blocked
        // check.
        if (adv.fileMissing()) {
            return List.of(
                    Action.link(Style.SECONDARY, "fa-solid fa-file-import",
                            Messages.t("tracks.action.relocate_ellipsis"),
                            Messages.t("tracks.action.relocate_ellipsis"),
                            "/cleanup/missing-files?trackId=" + track.id()),
                    Action.click(Style.DANGER, "fa-solid fa-trash",
                            Messages.t("tracks.action.delete_ellipsis"),
                            Messages.t("tracks.delete_confirm_title"),
                            "deleteTrack('" + track.id() + "')"));
        }
        // Rename is blocked for this file — propose nothing.
        if (isRenameBlocked(hints)) {
            return List.of();
        }
        // When adv.fileInfixable() holds, the fix-path post is offered, and other file warnings
        // fall through to an empty list.
        if (adv.fileInfixable()) {
            // The same fix-path endpoint is labelled relocate when the file lies outside the music
            // root and rename otherwise.
            boolean relocateLabel = shouldUseRelocateLabel(track, musicRoot);
            String label = relocateLabel
                    ? Messages.t("tracks.action.relocate")
                    : Messages.t("tracks.action.rename");
            // The tooltip embeds the advisory warning text when there is one, and otherwise
            // repeats the label.
            String tip = adv.fileWarning() != null
                    ? Messages.t("tracks.fix_path_title", adv.fileWarning())
                    : label;
            return List.of(Action.post(Style.APPLY, "fa-solid fa-file-pen", label, tip,
                    "/tracks/" + track.id() + "/fix-path", "#track-editable"));
        }
        return List.of();
    }

    /**
     * Whether the hints carry a "rename blocked" reason on the {@code FILE} field in the
     * {@code RELOCATION} family.
     */
    private static boolean isRenameBlocked(TrackScoreHints hints) {
        // The reason message is compared with the current text of cleanup.issue.rename_blocked
        // from Messages, so only a reason carrying that same text matches, and a null message
        // never does.
        return hints.reasons().stream().anyMatch(r ->
                r.field() == TrackScoreHints.Field.FILE
                        && r.family() == DiggoscoreFamily.RELOCATION
                        && r.message() != null
                        && r.message().equals(Messages.t("cleanup.issue.rename_blocked")));
    }

    private static boolean shouldUseRelocateLabel(Track track, Path musicRoot) {
        // With no music root nothing can be tested, so the rename label is used.
        return musicRoot != null && TrackPathMismatch.outsideRoot(track, musicRoot);
    }

    // -- duplicates → merge ------------------------------------------------------------------

    private static Action merge(String trackId) {
        // Offered whenever a duplicates defect is found, with no further condition, and the track
        // id goes into the merge start link.
        return Action.link(Style.SECONDARY, "fa-solid fa-code-merge",
                Messages.t("action.merge_ellipsis"),
                Messages.t("tracks.merge_similar"),
                "/duplicates/merge/start?source=track&trackId=" + trackId);
    }
}
