package fr.zalritia.diggo.lib.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Decides whether a live toast may be suppressed.
 *
 * <p>Only <em>event</em> toasts are ever suppressible; anything else always reaches
 * the user. The topic ids are the {@link ToastTopic} registry; only the ones flagged
 * {@link ToastTopic#mutable() mutable} can be muted. The muted set comes from
 * {@link ToastMuting}. The vocabulary is also offered to the browser as JSON,
 * sourced from the same enum.
 */
public final class ToastPolicy {

    private ToastPolicy() {}

    /**
     * True when the toast may be suppressed: it is an event, it has a known mutable topic,
     * and its tone is blank, info or success. Anything unknown is never suppressed.
     */
    static boolean suppressible(String topicId, String kind, String tone) {
        var topic = ToastTopic.fromId(topicId);
        // An unknown or non-mutable topic is never suppressed, whatever its kind or tone.
        if (topic.isEmpty() || !topic.get().mutable()) return false;
        if (!"event".equals(kind)) return false;
        // Warnings stay always-on; muting targets info/success toasts.
        String t = tone == null ? "" : tone.strip().toLowerCase(Locale.ROOT);
        return t.isEmpty() || "info".equals(t) || "success".equals(t);
    }

    /**
     * The <em>effective</em> muted set from the persisted list: only recognized <b>and mutable</b>
     * topic ids (unknown ids and always-on topics are dropped).
     */
    static Set<String> effectiveMuted(List<String> raw) {
        if (raw == null) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String entry : raw) {
            if (entry == null) continue;
            // Entries are trimmed and aliases map to the canonical id, so two spellings of one
            // topic collapse to a single entry.
            ToastTopic.fromId(entry.strip())
                    .filter(ToastTopic::mutable)
                    .map(ToastTopic::id)
                    .ifPresent(out::add);
        }
        return Collections.unmodifiableSet(out);
    }

    /** JSON array literal ({@code ["a","b"]}) of the mutable topic ids. */
    public static String mutableTopicIdsJson() {
        return toJsonArray(Arrays.stream(ToastTopic.values())
                .filter(ToastTopic::mutable)
                .map(ToastTopic::id)
                .toList());
    }

    /** JSON array literal of the currently muted topic ids. */
    public static String mutedTopicIdsJson() {
        return toJsonArray(List.copyOf(ToastMuting.muted()));
    }

    /** Count of muted topics. */
    public static int mutedTopicCount() {
        return ToastMuting.muted().size();
    }

    /** A JSON string-array literal of the ids (each rendered with {@link Messages#jsString}). */
    private static String toJsonArray(List<String> ids) {
        return ids.stream().map(Messages::jsString).collect(Collectors.joining(",", "[", "]"));
    }
}
