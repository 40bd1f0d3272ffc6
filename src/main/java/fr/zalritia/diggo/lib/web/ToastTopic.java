package fr.zalritia.diggo.lib.web;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

/**
 * The closed vocabulary of toast topic ids. A topic carries a {@link #mutable()}
 * flag deciding whether the user can mute it.
 */
public enum ToastTopic {

    /** Essentia analysis finished. */
    ESSENTIA_ANALYSIS("essentia.analysis", true),

    /** One download finished. */
    DOWNLOAD_TRACK("download.track", true),

    /** Auto-purge summary. */
    AUTO_PURGE("auto.purge", true),

    /** Genre normalization notice. */
    GENRE_NORMALIZE("genre.normalize", true),

    /** Deezer re-analysis hint. */
    DEEZER_REANALYZE_HINT("deezer.reanalyze_hint", true),

    /** File-only save notice. */
    FILE_ONLY_SAVE("file.only_save", true);

    private final String id;
    private final boolean mutable;
    /** Alternate ids accepted as aliases of {@link #id}. */
    private final Set<String> aliases;

    ToastTopic(String id, boolean mutable, String... aliases) {
        this.id = id;
        this.mutable = mutable;
        // Set.copyOf rejects duplicate aliases and nulls, so a bad alias list fails when the enum
        // loads.
        this.aliases = Set.copyOf(Arrays.asList(aliases));
    }

    /** The stable dotted topic id. */
    public String id() {
        return id;
    }

    /**
     * i18n key for the topic label, keyed on the id with dots mapped to underscores
     * ({@code auto.purge} → {@code js.notifications.topic.auto_purge}).
     */
    public String labelKey() {
        return "js.notifications.topic." + id.replace('.', '_');
    }

    /** True when the user may mute this topic's toasts. */
    public boolean mutable() {
        return mutable;
    }

    /** Look up by id, also accepting any alias; empty on an unknown/blank id. */
    public static Optional<ToastTopic> fromId(String id) {
        // A blank id returns empty before the loop; the id is matched exactly, so callers must
        // trim it first.
        if (id == null || id.isBlank()) return Optional.empty();
        for (ToastTopic t : values()) {
            if (t.id.equals(id) || t.aliases.contains(id)) return Optional.of(t);
        }
        return Optional.empty();
    }
}
