/*
 * Registers the local-files provider with the host by supplying its id, label, icon glyph, web
 * contribution and the seven tag fields it can fill, and declares ENRICH as its only capability.
 * When the host calls enrich with a runtime, the provider reads the filename patterns the host
 * stored under the FILENAME_PATTERNS extra and hands them to a new LocalSource. All matching and
 * tag extraction happen in that source.
 */
package fr.zalritia.diggo.provider.local;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.enrich.local.LocalSource;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Local-files external-source provider — composition shell only. Adds ENRICH
 * capability via {@code enrich(runtime)}. Enrichment logic lives in
 * {@link LocalSource}.
 */
public final class LocalExternalProvider implements ExternalProvider {

    /** Host-supplied filename patterns key. */
    static final String FILENAME_PATTERNS = "filenamePatterns";

    @Override public String id() { return "local"; }
    @Override public String displayName() { return "File"; }
    /** Local uses a file-audio glyph rather than a logo asset. */
    @Override public Optional<String> logo() { return Optional.of("fa-solid fa-file-audio"); }
    @Override public Optional<ProviderWebContribution> web() {
        return Optional.of(new LocalProviderWebContribution());
    }

    /** Fields this provider can enrich. */
    @Override public Set<EnrichField> enrichFields() {
        return EnumSet.of(EnrichField.TITLE,
                EnrichField.ARTIST, EnrichField.ALBUM, EnrichField.YEAR, EnrichField.GENRE,
                EnrichField.BPM, EnrichField.KEY);
    }
    @Override public Set<ExternalCapability> capabilities() { return EnumSet.of(ExternalCapability.ENRICH); }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // The lookup can only check the raw List type, so the unchecked cast expects every element
        // stored under this key to be a FilenamePattern. A missing extra becomes an empty list
        // rather than null, so LocalSource always receives a list.
        @SuppressWarnings("unchecked")
        List<FilenamePattern> patterns = (List<FilenamePattern>) runtime
                .extra(FILENAME_PATTERNS, List.class)
                .orElse(List.of());
        // A source is returned even when no patterns are configured, so enrichment is always
        // offered.
        return Optional.of(new LocalSource(patterns));
    }
}
