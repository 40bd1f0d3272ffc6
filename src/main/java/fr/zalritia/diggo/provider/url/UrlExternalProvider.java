/*
 * Registers a plain-URL provider that declares only the DOWNLOAD and SETTINGS capabilities. Each
 * downloader call returns a new UrlDownloader. The settings panel and web contribution come from
 * the sibling classes in this package, and downloads default to eight in parallel.
 */
package fr.zalritia.diggo.provider.url;

import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public final class UrlExternalProvider implements ExternalProvider {

    @Override
    public String id() {
        return "url";
    }

    @Override
    public String displayName() {
        return "URL";
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.DOWNLOAD, ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<Downloader> downloader(ProviderRuntime runtime) {
        // The runtime is not used, so the downloader receives no credentials, HTTP client or cache
        // from it.
        return Optional.of(new UrlDownloader());
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new UrlProviderSettingsPanel());
    }

    @Override
    public Optional<String> logo() {
        // A Font Awesome icon class pair rather than an image path.
        return Optional.of("fa-solid fa-link");
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new UrlProviderWebContribution());
    }

    @Override
    public int defaultDownloadParallelism() {
        // Eight parallel downloads by default, against three for the YouTube provider.
        return 8;
    }
}
