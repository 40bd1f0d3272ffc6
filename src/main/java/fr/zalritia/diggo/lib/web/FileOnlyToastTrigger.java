/*
 * Builds the HX-Trigger JSON for a save that reached the audio files but not the library, and
 * appends it to the response. trigger() derives the toast from an apply result, and
 * triggerForTracks() from a track count. Both payload builders return null when there is nothing
 * to show, and the header is then left untouched. The payload is one object keyed by EVENT, whose
 * value holds the toast details.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataField;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Adds a global toast to an HTMX response for a file-only save, through the {@code HX-Trigger}
 * header.
 */
public final class FileOnlyToastTrigger {

    /** htmx event consumed by the toast container. */
    public static final String EVENT = "diggoFileOnlySave";

    /**
     * Target of the toast's action link.
     */
    private static final String WAITING_URL = "/cleanup/tags-out-of-sync";
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private FileOnlyToastTrigger() {
    }

    /** Appends the file-only toast to {@code ctx} when {@code result} did not write the library. */
    public static void trigger(Context ctx, MetadataApplyResult result) {
        // Null arguments are ignored, and a save that also wrote the library gets no toast.
        if (ctx == null || result == null || result.libraryWritten()) {
            return;
        }
        // Appended, not overwritten, so other HX-Trigger events on the response survive.
        String ours = payload(result);
        if (ours == null) {
            return; // muted and there is no "not saved" summary to show
        }
        HxTrigger.add(ctx, ours);
    }

    /**
     * Lighter-weight trigger that only gives a nudge back toward the tags-out-of-sync cleanup,
     * based on the number of tracks written to their files only.
     */
    public static void triggerForTracks(Context ctx, int tracks) {
        if (ctx == null) {
            return;
        }
        String json = payloadForTracks(tracks);
        if (json != null) {
            HxTrigger.add(ctx, json);
        }
    }

    static String payloadForTracks(int tracks) {
        // A zero or negative count, or a muted topic, yields no payload.
        if (tracks <= 0 || ToastMuting.isMuted(ToastTopic.FILE_ONLY_SAVE.id())) {
            return null;
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("topic", ToastTopic.FILE_ONLY_SAVE.id());
        // One track picks the singular key, any other count the plural key. The count is passed as
        // a message argument.
        detail.put("message", Messages.t(tracks == 1
                ? "track_editor.toast.file_only_one"
                : "track_editor.toast.file_only_other", tracks));
        detail.put("href", WAITING_URL);
        detail.put("actionLabel", Messages.t("file_only.toast.action"));
        try {
            // The LinkedHashMap keeps the detail keys in insertion order in the JSON.
            return JSON.writeValueAsString(Map.of(EVENT, detail));
        } catch (JacksonException e) {
            // A serialisation failure yields null, so the caller adds no header.
            return null;
        }
    }

    /**
     * Returns the same texts as plain strings: at most two entries, saved before not-saved. Unlike
     * payload(), it ignores muting.
     */
    static List<String> messages(MetadataApplyResult result) {
        if (result.libraryWritten()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        if (!result.savedInFileOnly().isEmpty()) {
            out.add(Messages.t("file_only.toast.saved", names(result.savedInFileOnly())));
        }
        if (!result.notSaved().isEmpty()) {
            out.add(Messages.t("file_only.toast.not_saved", names(result.notSaved())));
        }
        return out;
    }

    static String payload(MetadataApplyResult result) {
        // Muting hides only the "saved" part; the "not saved" summary is shown regardless.
        boolean saved = !result.savedInFileOnly().isEmpty()
                && !ToastMuting.isMuted(ToastTopic.FILE_ONLY_SAVE.id());
        boolean notSaved = !result.notSaved().isEmpty();
        if (!saved && !notSaved) {
            return null;
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        if (saved) {
            detail.put("topic", ToastTopic.FILE_ONLY_SAVE.id());
            detail.put("message", Messages.t("file_only.toast.saved",
                    names(result.savedInFileOnly())));
            detail.put("href", WAITING_URL);
            detail.put("actionLabel", Messages.t("file_only.toast.action"));
        }
        // When only this part applies, the detail holds just notSavedMessage, with no topic, link
        // or action label.
        if (notSaved) {
            detail.put("notSavedMessage", Messages.t("file_only.toast.not_saved",
                    names(result.notSaved())));
        }
        try {
            return JSON.writeValueAsString(Map.of(EVENT, detail));
        } catch (JacksonException e) {
            return null;
        }
    }

    /**
     * Field labels are joined with ", "; two fields give "A, B".
     */
    private static String names(List<MetadataField> fields) {
        return fields.stream()
                .map(FileOnlyToastTrigger::name)
                .collect(Collectors.joining(", "));
    }

    private static String name(MetadataField field) {
        if (field == MetadataField.RATING) {
            return Messages.t("file_only.field.rating");
        }
        // Other fields derive the key from the constant name: a constant named ALBUM_ARTIST looks
        // up cleanup.tags_sync.field.album_artist.
        return Messages.t("cleanup.tags_sync.field." + field.name().toLowerCase(Locale.ROOT));
    }
}
