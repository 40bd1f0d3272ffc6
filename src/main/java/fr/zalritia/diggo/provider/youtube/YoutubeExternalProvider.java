/*
 * Registers YouTube as a provider offering downloads, alternatives search and a settings panel.
 * alternatives wraps one shared NewPipe search client in a lambda, so every
 * YoutubeAlternativesSource it builds uses that same client. Each downloader call returns a new
 * YoutubeDownloader. The settings and web pieces come from the sibling classes in this package.
 */
package fr.zalritia.diggo.provider.youtube;

import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.youtube.NewPipeYoutubeSearchClient;
import fr.zalritia.diggo.lib.download.youtube.YoutubeDownloader;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public final class YoutubeExternalProvider implements ExternalProvider {

    @Override
    public String id() {
        return "youtube";
    }

    @Override
    public String displayName() {
        return "YouTube";
    }

    @Override
    public Optional<String> logo() {
        return Optional.of("fa-brands fa-youtube");
    }

    // Shared search client, created lazily on first use.
    private static final class SearchClientHolder {
        /**
         * The holder class is initialized only when CLIENT is first read, and the JVM runs that
         * initialization once and thread-safely, giving a single client per class loader.
         */
        static final NewPipeYoutubeSearchClient CLIENT = new NewPipeYoutubeSearchClient();
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.DOWNLOAD, ExternalCapability.ALTERNATIVES,
            ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<AlternativesSource> alternatives(ProviderRuntime runtime) {
        // The lambda reads CLIENT only when a search runs, so calling alternatives does not itself
        // create the client. The runtime is not used.
        return Optional.of(new YoutubeAlternativesSource(
            (query, limit) -> SearchClientHolder.CLIENT.search(query, limit)));
    }

    @Override
    public Optional<Downloader> downloader(ProviderRuntime runtime) {
        return Optional.of(new YoutubeDownloader());
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new YoutubeProviderSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new YoutubeProviderWebContribution());
    }

    @Override
    public int defaultDownloadParallelism() {
        // Three concurrent downloads by default, fewer than the URL provider's eight.
        return 3;
    }
}
