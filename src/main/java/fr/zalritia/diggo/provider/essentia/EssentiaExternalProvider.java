package fr.zalritia.diggo.provider.essentia;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.enrich.source.EssentiaSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * The Essentia MIR analyzer as a consolidated provider. Essentia has no account or API key — the CLI binary is
 * optional, so {@link #enrich} activates the MIR tier only when it is available on the host. The
 * {@link EssentiaDetector} probe and the analysis stay in {@code diggo-lib} next to the analyzer and sidecar store.
 */
public final class EssentiaExternalProvider implements ExternalProvider {

    @Override
    public String id() {
        return "essentia";
    }

    @Override
    public String displayName() {
        return "Essentia";
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        // ENRICH is the only capability, so no shop or player path is offered for Essentia.
        return EnumSet.of(ExternalCapability.ENRICH);
    }

    @Override
    public Set<EnrichField> enrichFields() {
        // Only BPM and KEY are declared; the enrich pipeline should not expect any other field
        // from this provider.
        return EnumSet.of(EnrichField.BPM, EnrichField.KEY);
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // The detector is probed on every call, so an Essentia binary installed after startup is
        // picked up by a later call, and an absent binary yields empty instead of a source that
        // fails at analysis time.
        return EssentiaDetector.probe()
                .map(bin -> new EssentiaSource(new EssentiaAnalyzer(bin), new MirSidecarStore()));
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new EssentiaProviderWebContribution());
    }
}
