package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.download.deezer.DeezerDownloader;
import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudUrlSupport;
import fr.zalritia.diggo.lib.download.spotify.SpotifyUrlSupport;
import fr.zalritia.diggo.lib.download.url.LocalFileDownloader;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.download.youtube.NewPipeYoutubeSearchClient;
import fr.zalritia.diggo.lib.download.youtube.YoutubeDownloader;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchClient;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.logging.ApacheHttpLogging;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Construit la liste ordonnée des {@link Downloader} à partir des réglages utilisateur.
 * Résultat : Spotify, Deezer, YouTube, SoundCloud, Bandcamp et URL, chacun si son plugin est
 * actif et que le provider fournit un downloader, puis LocalFileDownloader (toujours).
 * L'ordre fixe la priorité de {@link #forUrl(DiggoSettings, String)}.
 */
public final class DownloadersFactory {

    static {
        // Installs providers before any ExternalProviders.find in this class.
        WiringBootstrap.install();
    }

    private DownloadersFactory() {
    }

    /** Raison pour laquelle une url n'est prise en charge par aucun downloader. */
    public enum UnsupportedKind {
        /** Un downloader sait traiter ce lien, mais son plugin est désactivé. */
        PLUGIN_DISABLED,
        /** Le plugin est actif mais ses identifiants sont absents. */
        NOT_CONFIGURED,
        /** Aucune raison identifiée. */
        UNKNOWN
    }

    /**
     * Verdict informatif quand {@link #forUrl} retourne vide : type de raison et libellé du
     * plugin concerné (null si aucun ne reconnaît le lien).
     */
    public record UnsupportedDiagnosis(UnsupportedKind kind, String pluginLabel) {

        /** Message anglais par défaut. */
        public String englishMessage() {
            return switch (kind) {
                case PLUGIN_DISABLED -> pluginLabel + " is disabled. Enable it under Settings \u2192 Plugins.";
                case NOT_CONFIGURED -> pluginLabel + " is not configured. Set it up under Settings \u2192 Plugins.";
                case UNKNOWN -> "No downloader can handle this URL.";
            };
        }
    }

    /** Variante sans restriction « owned only » pour Bandcamp. */
    public static List<Downloader> fromSettings(DiggoSettings settings) {
        return fromSettings(settings, false);
    }

    /** @param ownedOnlyBandcamp transmis au runtime du downloader Bandcamp. */
    public static List<Downloader> fromSettings(DiggoSettings settings, boolean ownedOnlyBandcamp) {
        // Deezer and YouTube are built first because the Spotify runtime takes them as peers, even
        // though Spotify comes first in the result.
        Downloader deezerDownloader = null;
        if (settings.pluginActive("deezer", ExternalCapability.DOWNLOAD)) {
            deezerDownloader = ExternalProviders.find("deezer")
                    .flatMap(p -> p.downloader(ProviderRuntimes.deezerDownload(settings)))
                    .orElse(null);
        }
        Downloader youtubeDownloader = null;
        YoutubeSearchClient youtubeSearch = null;
        if (settings.pluginActive("youtube", ExternalCapability.DOWNLOAD)) {
            youtubeDownloader = ExternalProviders.find("youtube")
                    .flatMap(p -> p.downloader(ProviderRuntimes.youtube(settings)))
                    .orElse(null);
            // Le client de recherche YouTube n'existe que si le téléchargeur YouTube existe.
            if (youtubeDownloader != null) {
                // The search client depends on a built downloader, not just an active plugin.
                youtubeSearch = new NewPipeYoutubeSearchClient();
            }
        }
        Downloader soundcloudDownloader = null;
        if (settings.pluginActive("soundcloud", ExternalCapability.DOWNLOAD)) {
            soundcloudDownloader = ExternalProviders.find("soundcloud")
                    .flatMap(p -> p.downloader(ProviderRuntimes.soundcloud(settings)))
                    .orElse(null);
        }
        Downloader bandcampDownloader = null;
        if (settings.pluginActive("bandcamp", ExternalCapability.DOWNLOAD)) {
            bandcampDownloader = ExternalProviders.find("bandcamp")
                    .flatMap(p -> p.downloader(ProviderRuntimes.bandcamp(settings, ownedOnlyBandcamp)))
                    .orElse(null);
        }
        Downloader urlDownloader = null;
        if (settings.pluginActive("url", ExternalCapability.DOWNLOAD)) {
            urlDownloader = ExternalProviders.find("url")
                    .flatMap(p -> p.downloader(ProviderRuntimes.url(settings)))
                    .orElse(null);
        }

        List<Downloader> result = new ArrayList<>();
        // Sources pairs actives, avec leurs téléchargeurs et clients de recherche, passées au
        // runtime Spotify.
        Set<String> peerSearch = new LinkedHashSet<>();
        // peerSearch lists active plugins even when no downloader was built, whereas peers only
        // holds downloaders that exist.
        if (settings.pluginActive("deezer", ExternalCapability.DOWNLOAD)) peerSearch.add("deezer");
        if (settings.pluginActive("youtube", ExternalCapability.DOWNLOAD)) peerSearch.add("youtube");
        Map<String, Downloader> peers = new java.util.LinkedHashMap<>();
        if (deezerDownloader != null) peers.put("deezer", deezerDownloader);
        if (youtubeDownloader != null) peers.put("youtube", youtubeDownloader);
        Map<String, Object> peerSearches = new java.util.LinkedHashMap<>();
        if (youtubeSearch != null) peerSearches.put("youtube", youtubeSearch);
        // Spotify goes to the head of the list, so it wins in forUrl for any URL it supports.
        if (settings.pluginActive("spotify", ExternalCapability.DOWNLOAD)) {
            ExternalProviders.find("spotify")
                    .flatMap(p -> p.downloader(ProviderRuntimes.spotify(settings, peers, peerSearch, peerSearches)))
                    .ifPresent(result::add);
        }
        if (deezerDownloader != null) result.add(deezerDownloader);
        if (youtubeDownloader != null) result.add(youtubeDownloader);
        if (soundcloudDownloader != null) result.add(soundcloudDownloader);
        if (bandcampDownloader != null) result.add(bandcampDownloader);
        // Le lien générique passe après les sites connus.
        if (urlDownloader != null) result.add(urlDownloader);
        // Local toujours en queue : il ne court-circuite aucun provider.
        result.add(new LocalFileDownloader());

        return List.copyOf(result);
    }

    /**
     * Retourne le premier {@link Downloader} capable de gérer {@code url}, ou vide si aucun.
     * La priorité suit la liste de {@link #fromSettings(DiggoSettings)}.
     */
    public static Optional<Downloader> forUrl(DiggoSettings settings, String url) {
        // Builds the whole downloader list on every call, so clients and runtimes are rebuilt each
        // time; the first match wins, following the fromSettings order.
        return fromSettings(settings).stream()
                .filter(d -> d.supports(url))
                .findFirst();
    }

    /**
     * Établit pourquoi {@code url} n'est prise en charge par aucun downloader, à partir des
     * {@code supportsUrl} statiques de chaque source et de l'état des plugins.
     */
    public static UnsupportedDiagnosis diagnoseUnsupported(DiggoSettings settings, String url) {
        // A null url is passed straight to the supportsUrl checks.
        Objects.requireNonNull(settings, "settings");
        // The checks follow fromSettings priority, so a URL matched by several sites is diagnosed
        // for the first one.
        if (SpotifyUrlSupport.supportsUrl(url)) {
            if (!settings.pluginActive("spotify", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "Spotify");
            }
            // Same blank-means-absent rule as present() in AlternativesSourcesFactory.
            if (!hasSpotifyCredentials(settings)) {
                return new UnsupportedDiagnosis(UnsupportedKind.NOT_CONFIGURED, "Spotify");
            }
            // Configuré et actif, pourtant non pris en charge : raison inconnue.
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "Spotify");
        }
        if (DeezerDownloader.supportsUrl(url)) {
            if (!settings.pluginActive("deezer", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "Deezer");
            }
            // Deezer counts as configured once the ARL cookie is non-blank; no other Deezer field
            // is checked.
            String arl = settings.getCredentials().getDeezerCookieArl();
            if (arl == null || arl.isBlank()) {
                return new UnsupportedDiagnosis(UnsupportedKind.NOT_CONFIGURED, "Deezer");
            }
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "Deezer");
        }
        // YouTube and SoundCloud have no credential check, so active means UNKNOWN.
        if (YoutubeDownloader.supportsUrl(url)) {
            if (!settings.pluginActive("youtube", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "YouTube");
            }
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "YouTube");
        }
        if (SoundcloudUrlSupport.supportsUrl(url)) {
            if (!settings.pluginActive("soundcloud", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "SoundCloud");
            }
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "SoundCloud");
        }
        if (BandcampUrlSupport.supportsDownloadUrl(url)) {
            // Seul un plugin coupé est diagnostiqué pour Bandcamp.
            if (!settings.pluginActive("bandcamp", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "Bandcamp");
            }
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "Bandcamp");
        }
        if (UrlDownloader.supportsUrl(url)) {
            // Comme Bandcamp ci-dessus : rien à configurer pour un lien générique.
            if (!settings.pluginActive("url", ExternalCapability.DOWNLOAD)) {
                return new UnsupportedDiagnosis(UnsupportedKind.PLUGIN_DISABLED, "URL");
            }
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "URL");
        }
        // Local paths have no plugin toggle, so only UNKNOWN is possible here; a label of null
        // only happens when nothing recognises the string.
        if (LocalFileDownloader.supportsPath(url)) {
            return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, "Local file");
        }
        return new UnsupportedDiagnosis(UnsupportedKind.UNKNOWN, null);
    }

    /**
     * Identifiants des sources de téléchargement actives, dans l'ordre de
     * {@link #fromSettings}, suivis de {@code local}.
     */
    public static List<String> enabledDownloadSourceIds(DiggoSettings settings) {
        // Keep in step with the add order in fromSettings; this list is based on active flags, so
        // it can name an id whose provider built no downloader.
        List<String> ids = new ArrayList<>();
        if (settings.pluginActive("spotify", ExternalCapability.DOWNLOAD)) ids.add("spotify");
        if (settings.pluginActive("deezer", ExternalCapability.DOWNLOAD)) ids.add("deezer");
        if (settings.pluginActive("youtube", ExternalCapability.DOWNLOAD)) ids.add("youtube");
        if (settings.pluginActive("soundcloud", ExternalCapability.DOWNLOAD)) ids.add("soundcloud");
        if (settings.pluginActive("bandcamp", ExternalCapability.DOWNLOAD)) ids.add("bandcamp");
        if (settings.pluginActive("url", ExternalCapability.DOWNLOAD)) ids.add("url");
        // {@link LocalFileDownloader} est toujours en queue de {@link #fromSettings}.
        ids.add("local");
        return List.copyOf(ids);
    }

    private static boolean hasSpotifyCredentials(DiggoSettings settings) {
        CredentialsSettings creds = settings.getCredentials();
        String id = creds.getSpotifyClientId();
        String secret = creds.getSpotifyClientSecret();
        return id != null && !id.isBlank() && secret != null && !secret.isBlank();
    }

    /**
     * Client HTTP sur lequel les cookies de session tiennent d'un appel à l'autre : une
     * {@code BasicCookieStore} par client, sans retry automatique.
     */
    public static HttpClient cookieAwareClient() {
        Timeout connect = EnrichHttpClients.CONNECT_TIMEOUT;
        // Socket and response timeouts share 60 s; the connect and pool lease timeouts reuse the
        // shared connect timeout.
        Timeout response = Timeout.ofSeconds(60);
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(connect)
                .setSocketTimeout(response)
                .build();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connect)
                .setResponseTimeout(response)
                .build();
        // useSystemProperties picks up JVM proxy and TLS settings; each call creates a new cookie
        // store, so sessions are never shared between clients.
        return ApacheHttpLogging.install(HttpClientBuilder.create())
                .useSystemProperties()
                .disableAutomaticRetries()
                .setDefaultCookieStore(new BasicCookieStore())
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setDefaultConnectionConfig(connectionConfig)
                        .build())
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
