package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.settings.EnrichSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One provider offered as a source in the genre mappings page's genre-source dropdown: its
 * {@link #id}, the label shown in the dropdown, and the provider's icon class (empty when the provider
 * ships none).
 *
 * <p>A stored genre mapping can name a source that is not among the offered choices; {@link #withUnknown}
 * and {@link #withKnown} keep such an id selectable rather than silently dropping it, resolving its name
 * and icon from a directory of known providers when one is given and falling back to the bare id
 * otherwise.
 */
public record SourceChoice(String id, String name, String iconClass) {

    private static final Logger log = LoggerFactory.getLogger(SourceChoice.class);

    /** Source ids that are never offered as genre sources. */
    private static final Set<String> NON_GENRE = Set.of("deezer", "spotify", "essentia");

    /** Known-source icons used when a provider has no catalogue icon, by id. */
    private static final Map<String, String> FALLBACK_ICONS = Map.of(
            "local", "fa-solid fa-file-audio",
            "effnet", "/static/plugins/effnet/logo.svg");

    /**
     * The dropdown choice for each enrich source, in the given order.
     *
     * <p>{@code null} entries and ids in {@link #NON_GENRE} are skipped. A {@code null} list yields no
     * choices.
     */
    public static List<SourceChoice> forGenre(List<EnrichSource> sources) {
        if (sources == null) {
            return List.of();
        }
        List<SourceChoice> choices = new ArrayList<>();
        for (EnrichSource source : sources) {
            if (source == null) {
                continue;
            }
            // A null settings id is not guarded here; canonical would throw on it, and nothing
            // catches it in this loop.
            String id = canonical(source.settingsId());
            // Canonicalising before the check means " Spotify " is excluded just like "spotify".
            if (NON_GENRE.contains(id)) {
                continue;
            }
            String icon = source.iconClass();
            // A null icon becomes "" so templates can test for emptiness rather than null.
            choices.add(new SourceChoice(id, source.name(), icon == null ? "" : icon));
        }
        return List.copyOf(choices);
    }

    /**
     * The given choices plus every stored id not already among them, each added as a bare id choice.
     */
    public static List<SourceChoice> withUnknown(List<SourceChoice> discovered, Collection<String> storedIds) {
        return withKnown(discovered, storedIds, List.of());
    }

    /**
     * The given choices plus every stored id not already among them. A stored id found in
     * {@code directory} takes that entry's name and icon; any other becomes a bare id choice.
     */
    public static List<SourceChoice> withKnown(List<SourceChoice> discovered, Collection<String> storedIds,
            List<SourceChoice> directory) {
        // Copied into a mutable list so stored ids can be appended without touching the caller's
        // list.
        List<SourceChoice> choices = new ArrayList<>(discovered == null ? List.of() : discovered);
        if (storedIds == null) {
            return List.copyOf(choices);
        }
        Map<String, SourceChoice> known = new HashMap<>();
        if (directory != null) {
            for (SourceChoice choice : directory) {
                if (choice != null && choice.id() != null) {
                    // putIfAbsent keeps the first directory entry for an id; a later duplicate
                    // never overrides it.
                    known.putIfAbsent(canonical(choice.id()), choice);
                }
            }
        }
        Set<String> present = new HashSet<>();
        for (SourceChoice choice : choices) {
            // Discovered ids are taken as they are, not canonicalised, so a discovered " Local "
            // would not block a stored "local".
            present.add(choice.id());
        }
        for (String storedId : storedIds) {
            if (storedId == null) {
                continue;
            }
            String id = canonical(storedId);
            // The add on the set both checks and records the id, so a stored id repeated, or
            // differing only in case or spaces, is added once.
            if (!id.isEmpty() && present.add(id)) {
                SourceChoice hit = known.get(id);
                // A directory hit is added as the directory entry itself, so its id is the
                // directory's original spelling, not the canonical form.
                choices.add(hit != null ? hit : new SourceChoice(id, id, ""));
            }
        }
        return List.copyOf(choices);
    }

    /**
     * The directory of known sources: each provider carrying {@code ENRICH} except the non-genre ids
     * ({@link #NON_GENRE}), labelled with its display name (or its id when blank) and its catalogue
     * icon, falling back to the known icon map.
     *
     * <p>A provider that cannot be described is skipped individually rather than failing the whole
     * directory. Ordered by the position of the id in {@link EnrichSettings#ALL_SOURCES}, unknown ids
     * last, then by id.
     */
    public static List<SourceChoice> known(List<ExternalProvider> providers) {
        if (providers == null) {
            return List.of();
        }
        List<SourceChoice> choices = new ArrayList<>();
        for (ExternalProvider provider : providers) {
            if (provider == null) {
                continue;
            }
            // Any RuntimeException from one provider, including from its accessors, drops only
            // that provider.
            try {
                SourceChoice choice = knownChoice(provider);
                if (choice != null) {
                    choices.add(choice);
                }
            } catch (RuntimeException e) {
                log.debug("Enrich provider skipped for the genre mappings page: {}", e.toString());
            }
        }
        // Example: with "local" at index 0 in ALL_SOURCES and "x" absent, "local" sorts first and
        // "x" goes to the end; ties among unlisted ids break alphabetically.
        choices.sort(Comparator
                .comparingInt((SourceChoice choice) -> settingsOrder(choice.id()))
                .thenComparing(SourceChoice::id));
        return List.copyOf(choices);
    }

    private static SourceChoice knownChoice(ExternalProvider provider) {
        Set<ExternalCapability> capabilities = provider.capabilities();
        if (capabilities == null || !capabilities.contains(ExternalCapability.ENRICH)) {
            return null;
        }
        String id = provider.id() == null ? "" : canonical(provider.id());
        if (id.isEmpty() || NON_GENRE.contains(id)) {
            return null;
        }
        String name = provider.displayName();
        if (name == null || name.isBlank()) {
            name = id;
        }
        // A blank catalogue icon counts as absent, so the fallback map still applies.
        String icon = provider.catalogInfo()
                .map(ProviderCatalogInfo::iconClass)
                .filter(value -> !value.isBlank())
                .orElse(FALLBACK_ICONS.getOrDefault(id, ""));
        return new SourceChoice(id, name, icon);
    }

    private static int settingsOrder(String id) {
        int index = EnrichSettings.ALL_SOURCES.indexOf(id);
        // Integer.MAX_VALUE pushes unlisted ids after every listed one without overflow, since the
        // comparator compares rather than subtracts.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /** The id trimmed and lowercased. */
    private static String canonical(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
