/*
 * STAND-IN, not part of Diggo: one small local server that plays the music web services the
 * plugins call (Deezer, Spotify, Bandcamp, SoundCloud, YouTube, Discogs, MusicBrainz, iTunes,
 * TheAudioDB, the ECB rates feed), so enrich proposals, alternatives, shop offers, discover search,
 * catalog playlists and source connection can run without the Internet.
 *
 * How a run reaches it: it is an HTTP proxy. The program already routes its HTTP clients through
 * HTTPS_PROXY / HTTP_PROXY (fr.zalritia.diggo.http.ProxyEnvironment writes https.proxyHost ...,
 * which the JDK HttpClient's default ProxySelector and Apache's useSystemProperties() read). For
 * HTTPS the client sends CONNECT host:443; the stand-in then ends TLS itself with a certificate for
 * those hosts, generated at start with the JDK's keytool and written, with a trust store holding
 * it, into the state folder; the run names that trust store (javax.net.ssl.trustStore). Hosts it
 * does not play are refused with 502. Plain requests to its own port may also name the host as
 * the first path segment, e.g. http://127.0.0.1:PORT/www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml
 * (-Ddiggo.fx.ratesUrl) or http://127.0.0.1:PORT/www.youtube.com/results?search_query=
 * (-Dnewpipe.youtube.searchBase).
 *
 * Every answer is computed from stubs/music-catalogue.json (MusicCatalogue) and the request:
 * searches, filters, paging, prices in the store's currency at the feed's rates. Accounts, tokens
 * and keys it accepts are listed in the catalogue (users, keys); OAuth codes and tokens it issues
 * live in memory. Covers are generated JPEGs, previews and streams generated WAVs.
 *
 * Run: java stubs.music.MusicStandInServer [--port 8470] [--catalogue stubs/music-catalogue.json]
 *      [--dir <state folder, default ${java.io.tmpdir}/diggo-music-standin>]
 * It prints the environment and JVM flags a run of Diggo needs.
 */
package stubs.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.music.MusicCatalogue.Playlist;
import stubs.music.MusicCatalogue.Song;
import stubs.music.MusicCatalogue.User;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Serves local answers for a set of music and exchange-rate web services. It listens as an HTTP
 * proxy on a loopback port. For a CONNECT to a host it plays, it pipes the tunnel into an inner
 * HTTPS server that ends TLS with a certificate made by keytool for every played host. Any other
 * request goes to an inner plain HTTP server. Both inner servers call handle, which turns the
 * exchange into a Req, routes it by host to one method per service and writes the returned Reply.
 * Every body is built from MusicCatalogue data and the request. Issued OAuth codes and tokens, and
 * the Discogs call times, live only in concurrent maps shared by the worker virtual threads, so a
 * restart forgets them.
 */
public final class MusicStandInServer implements AutoCloseable {

    public static final String STORE_PASSWORD = "changeit";

    /** Hosts played exactly, and the domains whose every sub-host is played. */
    private static final Set<String> HOSTS = Set.of("api.deezer.com", "www.deezer.com", "deezer.com",
            "api.spotify.com", "accounts.spotify.com", "open.spotify.com", "bandcamp.com", "api.soundcloud.com",
            "api-v2.soundcloud.com", "secure.soundcloud.com", "soundcloud.com", "m.soundcloud.com",
            "www.youtube.com", "youtube.com", "m.youtube.com", "api.discogs.com", "i.discogs.com", "musicbrainz.org",
            "itunes.apple.com", "music.apple.com", "audio-ssl.itunes.apple.com", "www.theaudiodb.com",
            "theaudiodb.com", "r2.theaudiodb.com", "www.ecb.europa.eu");
    private static final List<String> DOMAINS = List.of(".bandcamp.com", ".dzcdn.net", ".scdn.co", ".bcbits.com",
            ".sndcdn.com", ".ytimg.com", ".googlevideo.com", ".mzstatic.com");
    private static final Set<String> IMAGE_HOSTS = Set.of("cdn-images.dzcdn.net", "e-cdns-images.dzcdn.net",
            "i.scdn.co", "f4.bcbits.com", "i.discogs.com", "r2.theaudiodb.com", "i1.sndcdn.com", "i.ytimg.com",
            "is1-ssl.mzstatic.com");
    private static final Set<String> AUDIO_HOSTS = Set.of("cdnt-preview.dzcdn.net", "p.scdn.co",
            "audio-ssl.itunes.apple.com", "t4.bcbits.com", "cf-media.sndcdn.com", "rr1---sn-standin.googlevideo.com");
    private static final Map<String, String> STORE_CURRENCY = Map.ofEntries(Map.entry("us", "USD"),
            Map.entry("gb", "GBP"), Map.entry("jp", "JPY"), Map.entry("ch", "CHF"), Map.entry("ca", "CAD"),
            Map.entry("au", "AUD"), Map.entry("se", "SEK"), Map.entry("dk", "DKK"), Map.entry("no", "NOK"),
            Map.entry("pl", "PLN"));
    private static final Set<String> EURO_STORES = Set.of("fr", "de", "es", "it", "nl", "be", "at", "pt", "ie",
            "fi", "lu", "gr", "sk", "si", "ee", "lv", "lt", "mt", "cy", "hr");
    private static final DateTimeFormatter BANDCAMP_DATE =
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    private static final Pattern SIZE = Pattern.compile("(\\d{2,4})x(\\d{2,4})");
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private final MusicCatalogue catalogue;
    private final Path trustStore;
    private final ServerSocket front;
    private final HttpServer plain;
    private final HttpsServer tls;
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    private final SSLContext clientSsl;
    private final SecureRandom random = new SecureRandom();

    /** Spotify and SoundCloud OAuth state: issued codes, access and refresh tokens. */
    private record Grant(String service, String clientId, User user, String scope, long expiresAtMs) {
    }

    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, List<Long>> discogsCalls = new ConcurrentHashMap<>();

    private volatile boolean closed;

    private MusicStandInServer(int port, Path cataloguePath, Path stateDir) throws Exception {
        this.catalogue = new MusicCatalogue(cataloguePath);
        Files.createDirectories(stateDir);
        Path keyStore = stateDir.resolve("music-standin-keystore.p12");
        this.trustStore = stateDir.resolve("music-standin-truststore.p12");
        KeyStore keys = loadOrCreateKeys(keyStore, trustStore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore)) {
            trust.load(in, STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        this.clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, tmf.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        this.tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        for (HttpServer s : List.of(plain, tls)) {
            s.createContext("/", this::handle);
            s.setExecutor(workers);
            s.start();
        }
        this.front = new ServerSocket(port, 50, loopback);
        Thread.ofVirtual().name("music-standin-proxy").start(this::acceptLoop);
    }

    /** Starts the stand-in on {@code port} (0 = any free port) with the catalogue and state folder given. */
    public static MusicStandInServer start(int port, Path catalogue, Path stateDir) throws Exception {
        return new MusicStandInServer(port, catalogue, stateDir);
    }

    /** Starts it on {@code port} with stubs/music-catalogue.json and a state folder under the temp dir. */
    public static MusicStandInServer start(int port) throws Exception {
        return start(port, Path.of("stubs", "music-catalogue.json"),
                Path.of(System.getProperty("java.io.tmpdir"), "diggo-music-standin"));
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The PKCS12 trust store (password {@link #STORE_PASSWORD}) holding the stand-in's certificate. */
    public Path trustStore() {
        return trustStore;
    }

    /** A proxy selector sending every request to this stand-in, as https.proxyHost/https.proxyPort would. */
    public ProxySelector proxySelector() {
        return ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()));
    }

    /** An SSL context trusting the stand-in's certificate, as javax.net.ssl.trustStore would. */
    public SSLContext clientSslContext() {
        return clientSsl;
    }

    @Override
    public void close() {
        closed = true;
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        plain.stop(0);
        tls.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8470;
        Path catalogue = Path.of("stubs", "music-catalogue.json");
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "diggo-music-standin");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--catalogue" -> catalogue = Path.of(args[i + 1]);
                case "--dir" -> dir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        MusicStandInServer server = start(port, catalogue, dir);
        String store = server.trustStore().toAbsolutePath().toString();
        System.out.println("Music services stand-in on 127.0.0.1:" + server.port() + " ("
                + server.catalogue.songs.size() + " tracks from " + catalogue + ")");
        System.out.println("Run Diggo with:");
        System.out.println("  export HTTPS_PROXY=http://127.0.0.1:" + server.port() + " HTTP_PROXY=http://127.0.0.1:"
                + server.port());
        System.out.println("  -Djavax.net.ssl.trustStore=" + store + " -Djavax.net.ssl.trustStorePassword="
                + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("  -Ddiggo.fx.ratesUrl=http://127.0.0.1:" + server.port()
                + "/www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml (optional: the proxy serves it too)");
        Thread.currentThread().join();
    }

    // ── certificate ─────────────────────────────────────────────────────────────────────────

    /** Reuses the state folder's key pair, or makes one with keytool for every played host. */
    private static KeyStore loadOrCreateKeys(Path keyStore, Path trustStore) throws Exception {
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.deleteIfExists(keyStore);
            StringBuilder san = new StringBuilder();
            for (String h : HOSTS) {
                san.append(san.isEmpty() ? "" : ",").append("dns:").append(h);
            }
            for (String d : DOMAINS) {
                san.append(",dns:*").append(d);
            }
            Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "music-standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "825", "-dname",
                    "CN=Diggo music services stand-in", "-ext", "SAN=" + san, "-keystore", keyStore.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = load(keyStore);
            Certificate cert = keys.getCertificate("music-standin");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("diggo-music-standin", cert);
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
        }
        return load(keyStore);
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    // ── proxy front ─────────────────────────────────────────────────────────────────────────

    static boolean plays(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        return HOSTS.contains(h) || DOMAINS.stream().anyMatch(h::endsWith);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = front.accept();
                workers.submit(() -> serveClient(client));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private void serveClient(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                return;
            }
            String first = new String(head, StandardCharsets.ISO_8859_1).lines().findFirst().orElse("");
            if (first.startsWith("CONNECT ")) {
                String target = first.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                OutputStream out = client.getOutputStream();
                if (!plays(host)) {
                    // Unlike a general HTTP proxy, which would forward any host, a CONNECT to a
                    // host outside HOSTS and DOMAINS is refused here with 502 and the socket is
                    // closed.
                    out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pipe(client, in, tls.getAddress(), null);
            } else {
                pipe(client, in, plain.getAddress(), head);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : 0;
            if (matched == 4) {
                return head.toByteArray();
            }
            if (head.size() > 65536) {
                return null;
            }
        }
        return null;
    }

    private void pipe(Socket client, InputStream clientIn, SocketAddress inner, byte[] prefix)
            throws IOException, InterruptedException {
        try (Socket upstream = new Socket()) {
            upstream.connect(inner);
            OutputStream up = upstream.getOutputStream();
            if (prefix != null) {
                up.write(prefix);
                up.flush();
            }
            Thread back = Thread.ofVirtual().start(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException ignored) {
                    // one side closed
                }
            });
            try {
                clientIn.transferTo(up);
                upstream.shutdownOutput();
            } catch (IOException ignored) {
                // one side closed
            }
            back.join();
        }
    }

    // ── request plumbing ────────────────────────────────────────────────────────────────────

    private record Req(String method, String host, String path, Map<String, String> query,
            com.sun.net.httpserver.Headers headers, byte[] body) {

        String q(String name) {
            return query.get(name);
        }

        int qi(String name, int fallback) {
            try {
                return query.containsKey(name) ? Integer.parseInt(query.get(name).strip()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        Req withPath(String other) {
            return new Req(method, host, other, query, headers, body);
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v;
        }

        Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }

        JsonNode json() {
            try {
                return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (RuntimeException e) {
                return JSON.createObjectNode();
            }
        }

        /** The URL of this request with {@code name} set to {@code value}. */
        String with(String name, Object value) {
            Map<String, String> q = new LinkedHashMap<>(query);
            q.put(name, String.valueOf(value));
            StringBuilder out = new StringBuilder("https://").append(host).append(path);
            char sep = '?';
            for (Map.Entry<String, String> e : q.entrySet()) {
                out.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                sep = '&';
            }
            return out.toString();
        }
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, Map.of());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
                String[] parts = path.substring(1).split("/", 2);
                host = parts[0].toLowerCase(Locale.ROOT);
                path = "/" + (parts.length > 1 ? parts[1] : "");
            }
            Req req = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), host,
                    URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8),
                    parseQuery(uri.getRawQuery()), ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            reply = route(req);
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body().length));
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private Reply route(Req r) {
        String h = r.host();
        if (IMAGE_HOSTS.contains(h)) {
            return image(r);
        }
        if (AUDIO_HOSTS.contains(h)) {
            return audio(r);
        }
        return switch (h) {
            case "api.deezer.com" -> deezerApi(r);
            case "www.deezer.com", "deezer.com" -> deezerWeb(r);
            case "accounts.spotify.com" -> spotifyAccounts(r);
            case "api.spotify.com" -> spotifyApi(r);
            case "secure.soundcloud.com" -> oauthToken(r, "soundcloud");
            case "api.soundcloud.com" -> soundcloudApi(r);
            case "api-v2.soundcloud.com" -> r.path().equals("/search/tracks")
                    ? newPipeSearch(r, "soundcloud", r.q("q")) : notFound();
            case "soundcloud.com", "m.soundcloud.com" -> soundcloudPage(r);
            case "www.youtube.com", "youtube.com", "m.youtube.com" -> youtube(r);
            case "bandcamp.com" -> bandcampRoot(r);
            case "p4.bcbits.com" -> bandcampPurchaseFile(r);
            case "api.discogs.com" -> discogs(r);
            case "musicbrainz.org" -> musicBrainz(r);
            case "www.theaudiodb.com", "theaudiodb.com" -> theAudioDb(r);
            case "itunes.apple.com" -> itunes(r);
            case "www.ecb.europa.eu" -> ecb(r);
            default -> h.endsWith(".bandcamp.com") ? bandcampSite(r) : notFound();
        };
    }

    // ── Deezer ──────────────────────────────────────────────────────────────────────────────

    private Reply deezerApi(Req r) {
        String[] seg = r.path().substring(1).split("/");
        switch (seg[0]) {
            case "search" -> {
                if (r.q("q") == null || r.q("q").isBlank()) {
                    return json(deezerError("MissingParameterException", "Missing parameters: q", 501));
                }
                List<Song> hits = catalogue.search("deezer", r.q("q"));
                return json(deezerPage(r, hits, this::deezerTrack));
            }
            case "track" -> {
                Song s = seg.length > 1 ? catalogue.find("deezer", x -> seg[1].equals(String.valueOf(x.deezerId())))
                        : null;
                return s == null ? json(deezerError("DataException", "no data", 800)) : json(deezerFullTrack(s));
            }
            case "album" -> {
                Song first = seg.length > 1 ? catalogue.find("deezer",
                        x -> seg[1].equals(String.valueOf(deezerAlbumId(x)))) : null;
                if (first == null) {
                    return json(deezerError("DataException", "no data", 800));
                }
                List<Song> tracks = catalogue.album("deezer", first.albumKey());
                if (seg.length > 2 && seg[2].equals("tracks")) {
                    return json(deezerPage(r, tracks, this::deezerTrack));
                }
                ObjectNode album = deezerAlbum(first);
                album.put("label", first.label());
                album.put("nb_tracks", tracks.size());
                album.put("duration", tracks.stream().mapToInt(Song::durationSec).sum());
                album.putObject("genres").putArray("data").addObject().put("name", first.genre());
                album.set("artist", deezerArtist(first.albumCredit()));
                ArrayNode data = album.putObject("tracks").putArray("data");
                tracks.forEach(t -> data.add(deezerTrack(t)));
                return json(album);
            }
            case "playlist" -> {
                Playlist p = seg.length > 1 ? catalogue.playlists("deezer", null).stream()
                        .filter(x -> seg[1].equals(String.valueOf(x.deezerId()))).findFirst().orElse(null) : null;
                if (p == null) {
                    return json(deezerError("DataException", "no data", 800));
                }
                List<Song> tracks = p.tracks().stream().filter(s -> s.on("deezer")).toList();
                if (seg.length > 2 && seg[2].equals("tracks")) {
                    return json(deezerPage(r, tracks, this::deezerTrack));
                }
                ObjectNode pl = deezerPlaylist(p);
                pl.put("description", MusicCatalogue.nz(p.description()));
                pl.put("duration", tracks.stream().mapToInt(Song::durationSec).sum());
                ObjectNode page = deezerPage(r.withPath("/playlist/" + p.deezerId() + "/tracks"), tracks,
                        this::deezerTrack);
                pl.set("tracks", page);
                return json(pl);
            }
            case "user" -> {
                User u = seg.length > 1 ? catalogue.users.stream()
                        .filter(x -> seg[1].equals(String.valueOf(x.deezerUserId()))).findFirst().orElse(null) : null;
                if (u == null || u.deezerUserId() == 0) {
                    return json(deezerError("DataException", "no data", 800));
                }
                if (seg.length > 2 && seg[2].equals("playlists")) {
                    return json(deezerPage(r, catalogue.playlists("deezer", u.username()), this::deezerPlaylist));
                }
                ObjectNode user = JSON.createObjectNode().put("id", u.deezerUserId()).put("name", u.username())
                        .put("link", "https://www.deezer.com/profile/" + u.deezerUserId()).put("type", "user");
                return json(user);
            }
            default -> {
                return json(deezerError("DataException", "no data", 800));
            }
        }
    }

    /** One page of a Deezer list: {@code data}, {@code total}, {@code next}/{@code prev} by index and limit. */
    private <T> ObjectNode deezerPage(Req r, List<T> all, java.util.function.Function<T, ObjectNode> map) {
        int index = Math.max(0, r.qi("index", 0));
        int limit = Math.max(1, Math.min(r.qi("limit", 25), 100));
        ObjectNode page = JSON.createObjectNode();
        ArrayNode data = page.putArray("data");
        MusicCatalogue.page(all, index, limit).forEach(x -> data.add(map.apply(x)));
        page.put("total", all.size());
        if (index > 0) {
            page.put("prev", r.with("index", Math.max(0, index - limit)));
        }
        if (index + limit < all.size()) {
            page.put("next", r.with("index", index + limit));
        }
        return page;
    }

    private ObjectNode deezerTrack(Song s) {
        ObjectNode t = JSON.createObjectNode();
        t.put("id", s.deezerId());
        t.put("readable", true);
        t.put("title", s.title());
        t.put("title_short", s.baseTitle());
        t.put("title_version", MusicCatalogue.nz(s.version()));
        t.put("link", "https://www.deezer.com/track/" + s.deezerId());
        t.put("duration", s.durationSec());
        t.put("rank", 900_000 - s.n() * 17_000);
        t.put("explicit_lyrics", false);
        // The preview link names a generated WAV file, whereas Deezer previews are MP3 files.
        t.put("preview", "https://cdnt-preview.dzcdn.net/stream/" + s.mediaToken() + ".wav");
        t.put("md5_image", s.coverToken());
        t.set("artist", deezerArtist(s.artist()));
        t.set("album", deezerAlbum(s));
        t.put("type", "track");
        return t;
    }

    private ObjectNode deezerFullTrack(Song s) {
        ObjectNode t = deezerTrack(s);
        t.put("isrc", s.isrc());
        t.put("release_date", s.releaseDate().toString());
        t.put("bpm", s.bpm());
        // gain is fixed at -8.4 and disk_number at 1 for every track, unlike Deezer, which reports
        // each track's own values; rank falls by 17000 per catalogue number, so n = 2 gives
        // 866000.
        t.put("gain", -8.4);
        t.put("track_position", catalogue.album("deezer", s.albumKey()).indexOf(s) + 1);
        t.put("disk_number", 1);
        ArrayNode contributors = t.putArray("contributors");
        contributors.add(deezerArtist(s.artist()));
        if (s.featuring() != null) {
            contributors.add(deezerArtist(s.featuring()));
        }
        return t;
    }

    private static ObjectNode deezerArtist(String name) {
        long id = MusicCatalogue.numericId("deezer:artist", name, 100_000);
        return JSON.createObjectNode().put("id", id).put("name", name)
                .put("link", "https://www.deezer.com/artist/" + id)
                .put("tracklist", "https://api.deezer.com/artist/" + id + "/top?limit=50").put("type", "artist");
    }

    private static long deezerAlbumId(Song s) {
        return MusicCatalogue.numericId("deezer:album", s.albumKey(), 400_000_000);
    }

    private static ObjectNode deezerAlbum(Song s) {
        long id = deezerAlbumId(s);
        String cdn = "https://cdn-images.dzcdn.net/images/cover/" + s.coverToken() + "/";
        return JSON.createObjectNode().put("id", id).put("title", s.album())
                .put("cover", cdn + "120x120-000000-80-0-0.jpg")
                .put("cover_small", cdn + "56x56-000000-80-0-0.jpg")
                .put("cover_medium", cdn + "250x250-000000-80-0-0.jpg")
                .put("cover_big", cdn + "500x500-000000-80-0-0.jpg")
                .put("cover_xl", cdn + "1000x1000-000000-80-0-0.jpg")
                .put("md5_image", s.coverToken()).put("release_date", s.releaseDate().toString())
                .put("tracklist", "https://api.deezer.com/album/" + id + "/tracks").put("type", "album");
    }

    private ObjectNode deezerPlaylist(Playlist p) {
        ObjectNode pl = JSON.createObjectNode().put("id", p.deezerId()).put("title", p.name()).put("public", true)
                .put("nb_tracks", p.tracks().stream().filter(s -> s.on("deezer")).count())
                .put("link", "https://www.deezer.com/playlist/" + p.deezerId());
        Song cover = p.coverSong();
        if (cover != null) {
            String cdn = "https://cdn-images.dzcdn.net/images/cover/" + cover.coverToken() + "/";
            pl.put("picture", cdn + "120x120-000000-80-0-0.jpg").put("picture_medium", cdn + "250x250-000000-80-0-0.jpg")
                    .put("picture_xl", cdn + "1000x1000-000000-80-0-0.jpg");
        }
        User owner = catalogue.userByName(p.owner());
        if (owner != null) {
            pl.putObject("creator").put("id", owner.deezerUserId()).put("name", owner.username());
        }
        pl.put("tracklist", "https://api.deezer.com/playlist/" + p.deezerId() + "/tracks").put("type", "playlist");
        return pl;
    }

    private static ObjectNode deezerError(String type, String message, int code) {
        ObjectNode root = JSON.createObjectNode();
        root.putObject("error").put("type", type).put("message", message).put("code", code);
        return root;
    }

    /** The web gateway: {@code deezer.getUserData} for the account whose {@code arl} cookie is sent. */
    private Reply deezerWeb(Req r) {
        if (!r.path().equals("/ajax/gw-light.php")) {
            return notFound();
        }
        ObjectNode root = JSON.createObjectNode();
        root.putArray("error");
        ObjectNode results = root.putObject("results");
        if ("deezer.getUserData".equals(r.q("method"))) {
            User u = catalogue.userByArl(cookie(r, "arl"));
            ObjectNode user = results.putObject("USER");
            user.put("USER_ID", u == null ? 0 : u.deezerUserId());
            if (u != null) {
                user.put("BLOG_NAME", u.username()).put("EMAIL", u.username() + "@example.invalid");
                user.putObject("OPTIONS").put("license_token", MusicCatalogue.hex("license:" + u.username(), 32));
            }
            results.put("checkForm", u == null ? "" : MusicCatalogue.hex("checkform:" + u.deezerArl(), 32));
        }
        return json(root);
    }

    // ── Spotify ─────────────────────────────────────────────────────────────────────────────

    private Reply spotifyAccounts(Req r) {
        // Unlike Spotify's authorize page, which asks the user to log in and approve the scopes,
        // this redirects at once with a code for the catalogue user who owns client_id; that code
        // is good for ten minutes and for one exchange.
        if (r.path().equals("/authorize")) {
            User u = catalogue.userBySpotifyClient(r.q("client_id"));
            String redirect = r.q("redirect_uri");
            if (u == null || redirect == null) {
                return new Reply(400, "text/plain", "INVALID_CLIENT: Invalid client".getBytes(StandardCharsets.UTF_8));
            }
            String code = token();
            codes.put(code, new Grant("spotify", u.spotifyClientId(), u, MusicCatalogue.nz(r.q("scope")),
                    System.currentTimeMillis() + 600_000));
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                    + (r.q("state") != null ? "&state=" + enc(r.q("state")) : "");
            return new Reply(302, "text/plain", new byte[0], Map.of("Location", location));
        }
        if (r.path().equals("/api/token")) {
            return oauthToken(r, "spotify");
        }
        return notFound();
    }

    /**
     * The token endpoint of Spotify (accounts) and SoundCloud (secure): client credentials,
     * authorization code (Spotify) and refresh token grants, client id and secret in Basic auth or
     * the form.
     */
    private Reply oauthToken(Req r, String service) {
        if (!r.method().equals("POST") || !(r.path().equals("/api/token") || r.path().equals("/oauth/token"))) {
            return notFound();
        }
        Map<String, String> form = r.form();
        String clientId = form.get("client_id");
        String secret = form.get("client_secret");
        String auth = r.header("Authorization");
        if (auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).strip()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            clientId = colon < 0 ? pair : pair.substring(0, colon);
            secret = colon < 0 ? "" : pair.substring(colon + 1);
        }
        String id = clientId;
        String sec = secret;
        boolean known = service.equals("spotify")
                ? catalogue.users.stream().anyMatch(u -> id != null && id.equals(u.spotifyClientId())
                        && sec != null && sec.equals(u.spotifyClientSecret()))
                : catalogue.soundcloudApps.stream().anyMatch(a -> a.clientId().equals(id) && a.clientSecret().equals(sec));
        if (!known) {
            return oauthError(service.equals("spotify") ? 400 : 401, "invalid_client", "Invalid client");
        }
        String grantType = MusicCatalogue.nz(form.get("grant_type"));
        Grant grant;
        switch (grantType) {
            case "client_credentials" -> grant = new Grant(service, id, null, "", 0);
            case "authorization_code" -> {
                Grant code = codes.remove(MusicCatalogue.nz(form.get("code")));
                if (code == null || !code.clientId().equals(id) || code.expiresAtMs() < System.currentTimeMillis()) {
                    return oauthError(400, "invalid_grant", "Invalid authorization code");
                }
                grant = code;
            }
            case "refresh_token" -> {
                Grant old = refreshTokens.get(MusicCatalogue.nz(form.get("refresh_token")));
                if (old == null || !old.clientId().equals(id)) {
                    return oauthError(400, "invalid_grant", "Invalid refresh token");
                }
                grant = old;
            }
            default -> {
                return oauthError(400, "unsupported_grant_type", "grant_type must be client_credentials, "
                        + "authorization_code or refresh_token");
            }
        }
        String access = token();
        long expiresIn = 3600;
        Grant issued = new Grant(service, id, grant.user(), grant.scope(), System.currentTimeMillis() + expiresIn * 1000);
        tokens.put(access, issued);
        ObjectNode body = JSON.createObjectNode().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", expiresIn);
        if (grant.user() != null) {
            body.put("scope", grant.scope());
            if (grantType.equals("authorization_code")) {
                String refresh = token();
                refreshTokens.put(refresh, issued);
                body.put("refresh_token", refresh);
            }
        }
        return json(body);
    }

    private static Reply oauthError(int status, String error, String description) {
        return json(status, JSON.createObjectNode().put("error", error).put("error_description", description));
    }

    /** The grant of the request's bearer (or SoundCloud "OAuth") token, or null. */
    private Grant bearer(Req r, String service) {
        String auth = r.header("Authorization");
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : auth.startsWith("OAuth ") ? auth.substring(6) : null;
        Grant g = token == null ? null : tokens.get(token.strip());
        return g != null && g.service().equals(service) && g.expiresAtMs() > System.currentTimeMillis() ? g : null;
    }

    private Reply spotifyApi(Req r) {
        Grant g = bearer(r, "spotify");
        if (g == null) {
            return spotifyError(401, "Invalid access token");
        }
        String[] seg = r.path().replaceFirst("^/v1/?", "").split("/");
        switch (seg[0]) {
            case "search" -> {
                if (r.q("q") == null || r.q("type") == null) {
                    return spotifyError(400, "No search query");
                }
                ObjectNode root = JSON.createObjectNode();
                // Only a type containing "track" fills the response; a search for albums, artists
                // or playlists returns an empty object here, whereas Spotify returns those result
                // pages.
                if (r.q("type").contains("track")) {
                    root.set("tracks", spotifyPage(r, catalogue.search("spotify", r.q("q")), this::spotifyTrack, 20));
                }
                return json(root);
            }
            case "tracks" -> {
                Song s = seg.length > 1 ? catalogue.find("spotify", x -> x.spotifyId().equals(seg[1])) : null;
                return s == null ? spotifyError(seg.length > 1 && seg[1].length() == 22 ? 404 : 400,
                        seg.length > 1 && seg[1].length() == 22 ? "Resource not found" : "Invalid base62 id")
                        : json(spotifyTrack(s));
            }
            case "albums" -> {
                Song first = seg.length > 1 ? catalogue.find("spotify", x -> spotifyAlbumId(x).equals(seg[1])) : null;
                if (first == null) {
                    return spotifyError(404, "Resource not found");
                }
                List<Song> tracks = catalogue.album("spotify", first.albumKey());
                if (seg.length > 2 && seg[2].equals("tracks")) {
                    return json(spotifyPage(r, tracks, this::spotifyAlbumTrack, 20));
                }
                ObjectNode album = spotifyAlbum(first);
                album.put("label", first.label());
                album.put("total_tracks", tracks.size());
                album.set("tracks", spotifyPage(r.withPath("/v1/albums/" + seg[1] + "/tracks"), tracks,
                        this::spotifyAlbumTrack, 50));
                return json(album);
            }
            case "playlists" -> {
                Playlist p = seg.length > 1 ? catalogue.playlists("spotify", null).stream()
                        .filter(x -> x.spotifyId().equals(seg[1])).findFirst().orElse(null) : null;
                if (p == null) {
                    return spotifyError(404, "Resource not found");
                }
                List<Song> tracks = p.tracks().stream().filter(s -> s.on("spotify")).toList();
                if (seg.length > 2 && seg[2].equals("tracks")) {
                    return json(spotifyPage(r, tracks, this::spotifySavedTrack, 100));
                }
                ObjectNode pl = spotifyPlaylist(p);
                pl.set("tracks", spotifyPage(r.withPath("/v1/playlists/" + p.spotifyId() + "/tracks"), tracks,
                        this::spotifySavedTrack, 100));
                return json(pl);
            }
            case "me" -> {
                if (g.user() == null) {
                    return spotifyError(401, "This request requires user authentication");
                }
                User u = g.user();
                if (seg.length == 1) {
                    return json(JSON.createObjectNode().put("id", u.username()).put("display_name", u.name())
                            .put("type", "user").put("uri", "spotify:user:" + u.username()));
                }
                if (seg[1].equals("playlists")) {
                    if (!g.scope().contains("playlist-read-private")) {
                        return spotifyError(403, "Insufficient client scope");
                    }
                    return json(spotifyPage(r, catalogue.playlists("spotify", u.username()), this::spotifyPlaylist, 20));
                }
                if (seg[1].equals("tracks")) {
                    if (!g.scope().contains("user-library-read")) {
                        return spotifyError(403, "Insufficient client scope");
                    }
                    List<Song> liked = u.liked().stream().filter(s -> s.on("spotify")).toList();
                    return json(spotifyPage(r, liked, this::spotifySavedTrack, 20));
                }
                return spotifyError(404, "Service not found");
            }
            default -> {
                return spotifyError(404, "Service not found");
            }
        }
    }

    private <T> ObjectNode spotifyPage(Req r, List<T> all, java.util.function.Function<T, ObjectNode> map,
            int defaultLimit) {
        int offset = Math.max(0, r.qi("offset", 0));
        int limit = Math.max(1, Math.min(r.qi("limit", defaultLimit), 100));
        ObjectNode page = JSON.createObjectNode();
        page.put("href", r.with("offset", offset));
        ArrayNode items = page.putArray("items");
        MusicCatalogue.page(all, offset, limit).forEach(x -> items.add(map.apply(x)));
        page.put("limit", limit);
        if (offset + limit < all.size()) {
            page.put("next", r.with("offset", offset + limit));
        } else {
            page.putNull("next");
        }
        page.put("offset", offset);
        if (offset > 0) {
            page.put("previous", r.with("offset", Math.max(0, offset - limit)));
        } else {
            page.putNull("previous");
        }
        page.put("total", all.size());
        return page;
    }

    private ObjectNode spotifyAlbumTrack(Song s) {
        ObjectNode t = JSON.createObjectNode();
        t.put("id", s.spotifyId());
        t.put("name", s.title());
        t.put("duration_ms", s.durationSec() * 1000L + s.n() * 13L);
        // explicit is false for every track, and disc_number is always 1.
        t.put("explicit", false);
        t.put("track_number", catalogue.album("spotify", s.albumKey()).indexOf(s) + 1);
        t.put("disc_number", 1);
        // The mp3-preview link serves a generated WAV, not the MP3 clip Spotify serves.
        t.put("preview_url", "https://p.scdn.co/mp3-preview/" + s.mediaToken());
        t.putObject("external_urls").put("spotify", "https://open.spotify.com/track/" + s.spotifyId());
        t.put("href", "https://api.spotify.com/v1/tracks/" + s.spotifyId());
        t.put("uri", "spotify:track:" + s.spotifyId());
        t.put("type", "track");
        ArrayNode artists = t.putArray("artists");
        artists.add(spotifyArtist(s.artist()));
        if (s.featuring() != null) {
            artists.add(spotifyArtist(s.featuring()));
        }
        return t;
    }

    private ObjectNode spotifyTrack(Song s) {
        ObjectNode t = spotifyAlbumTrack(s);
        t.putObject("external_ids").put("isrc", s.isrc());
        t.put("popularity", Math.max(5, 80 - s.n() * 3));
        t.set("album", spotifyAlbum(s));
        return t;
    }

    private ObjectNode spotifySavedTrack(Song s) {
        ObjectNode item = JSON.createObjectNode();
        item.put("added_at", s.releaseDate().plusDays(30).atStartOfDay(ZoneOffset.UTC).toInstant().toString());
        item.set("track", spotifyTrack(s));
        return item;
    }

    private static String spotifyAlbumId(Song s) {
        return MusicCatalogue.base62("spotify:album:" + s.albumKey(), 22);
    }

    private static ObjectNode spotifyArtist(String name) {
        String id = MusicCatalogue.base62("spotify:artist:" + name, 22);
        ObjectNode a = JSON.createObjectNode().put("id", id).put("name", name).put("type", "artist")
                .put("uri", "spotify:artist:" + id);
        a.putObject("external_urls").put("spotify", "https://open.spotify.com/artist/" + id);
        return a;
    }

    private static ObjectNode spotifyAlbum(Song s) {
        String id = spotifyAlbumId(s);
        ObjectNode album = JSON.createObjectNode().put("id", id).put("name", s.album())
                .put("album_type", s.albumArtist() != null ? "compilation" : "album")
                .put("release_date", s.releaseDate().toString()).put("release_date_precision", "day")
                .put("uri", "spotify:album:" + id).put("type", "album");
        spotifyImages(album.putArray("images"), s);
        album.putArray("artists").add(spotifyArtist(s.albumCredit()));
        album.putObject("external_urls").put("spotify", "https://open.spotify.com/album/" + id);
        return album;
    }

    private static void spotifyImages(ArrayNode images, Song s) {
        for (int size : new int[] {640, 300, 64}) {
            images.addObject().put("url", "https://i.scdn.co/image/" + s.coverToken() + "/" + size + "x" + size)
                    .put("width", size).put("height", size);
        }
    }

    private ObjectNode spotifyPlaylist(Playlist p) {
        ObjectNode pl = JSON.createObjectNode().put("id", p.spotifyId()).put("name", p.name())
                .put("description", MusicCatalogue.nz(p.description())).put("public", true).put("collaborative", false)
                .put("uri", "spotify:playlist:" + p.spotifyId()).put("type", "playlist")
                .put("snapshot_id", MusicCatalogue.hex("snapshot:" + p.id() + p.tracks(), 32));
        pl.putObject("external_urls").put("spotify", "https://open.spotify.com/playlist/" + p.spotifyId());
        ArrayNode images = pl.putArray("images");
        if (p.coverSong() != null) {
            spotifyImages(images, p.coverSong());
        }
        User owner = catalogue.userByName(p.owner());
        if (owner != null) {
            pl.putObject("owner").put("id", owner.username()).put("display_name", owner.name()).put("type", "user");
        }
        pl.putObject("tracks").put("href", "https://api.spotify.com/v1/playlists/" + p.spotifyId() + "/tracks")
                .put("total", p.tracks().stream().filter(s -> s.on("spotify")).count());
        return pl;
    }

    private static Reply spotifyError(int status, String message) {
        ObjectNode root = JSON.createObjectNode();
        root.putObject("error").put("status", status).put("message", message);
        return json(status, root);
    }

    // ── SoundCloud ──────────────────────────────────────────────────────────────────────────

    private Reply soundcloudApi(Req r) {
        if (bearer(r, "soundcloud") == null) {
            return json(401, JSON.createObjectNode().put("code", 401).put("message", "Unauthorized")
                    .put("link", "https://developers.soundcloud.com/docs/api/explorer/open-api"));
        }
        String[] seg = r.path().substring(1).split("/");
        if (!seg[0].equals("tracks")) {
            return notFound();
        }
        if (seg.length > 1) {
            Song s = catalogue.find("soundcloud", x -> seg[1].equals(String.valueOf(x.soundcloudId())));
            return s == null ? json(404, JSON.createObjectNode().put("code", 404).put("message", "Not Found"))
                    : json(soundcloudTrack(s));
        }
        List<Song> hits = catalogue.search("soundcloud", MusicCatalogue.nz(r.q("q")));
        int offset = Math.max(0, r.qi("offset", 0));
        int limit = Math.max(1, Math.min(r.qi("limit", 50), 200));
        ArrayNode items = JSON.createArrayNode();
        MusicCatalogue.page(hits, offset, limit).forEach(s -> items.add(soundcloudTrack(s)));
        String partitioning = MusicCatalogue.nz(r.q("linked_partitioning"));
        if (!partitioning.equals("true") && !partitioning.equals("1")) {
            return json(items);
        }
        ObjectNode root = JSON.createObjectNode();
        root.set("collection", items);
        if (offset + limit < hits.size()) {
            root.put("next_href", r.with("offset", offset + limit));
        } else {
            root.putNull("next_href");
        }
        return json(root);
    }

    private static ObjectNode soundcloudTrack(Song s) {
        ObjectNode t = JSON.createObjectNode();
        t.put("kind", "track");
        t.put("id", s.soundcloudId());
        t.put("urn", "soundcloud:tracks:" + s.soundcloudId());
        t.put("title", s.title());
        t.put("duration", s.durationSec() * 1000L);
        t.put("full_duration", s.durationSec() * 1000L);
        t.put("genre", s.genre());
        t.put("label_name", s.label());
        t.put("bpm", s.bpm());
        t.put("isrc", s.isrc());
        t.put("tag_list", String.join(" ", s.styles().stream().map(x -> "\"" + x + "\"").toList()));
        t.put("release_date", s.releaseDate() + "T00:00:00Z");
        t.put("created_at", s.releaseDate().minusDays(7).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
                + " 10:00:00 +0000");
        t.put("artwork_url", "https://i1.sndcdn.com/artworks-" + s.coverToken() + "-large.jpg");
        t.put("permalink_url", s.soundcloudUrl());
        t.put("streamable", true);
        t.put("access", "playable");
        t.put("policy", "ALLOW");
        t.put("stream_url", "https://api.soundcloud.com/tracks/" + s.soundcloudId() + "/stream");
        ObjectNode user = t.putObject("user");
        user.put("id", MusicCatalogue.numericId("soundcloud:user", s.artist(), 10_000_000));
        user.put("username", MusicCatalogue.slug(s.artist()));
        user.put("full_name", s.artist());
        user.put("permalink_url", "https://soundcloud.com/" + MusicCatalogue.slug(s.artist()));
        t.putObject("publisher_metadata").put("artist", s.credit()).put("album_title", s.album());
        return t;
    }

    /** A track page, read by the NewPipe stand-in as a stream document. */
    private Reply soundcloudPage(Req r) {
        Song s = catalogue.find("soundcloud", x -> x.soundcloudUrl().endsWith(r.path()));
        if (s == null) {
            return notFound();
        }
        return json(newPipeStream(s, "soundcloud", s.soundcloudUrl(), s.title(), s.artist(),
                "https://cf-media.sndcdn.com/" + s.mediaToken() + ".wav"));
    }

    // ── YouTube ─────────────────────────────────────────────────────────────────────────────

    private Reply youtube(Req r) {
        if (r.path().equals("/results")) {
            return newPipeSearch(r, "youtube", r.q("search_query"));
        }
        if (r.path().equals("/watch")) {
            Song s = catalogue.find("youtube", x -> x.youtubeId().equals(r.q("v")));
            if (s == null) {
                return json(JSON.createObjectNode().put("error", "unavailable"));
            }
            return json(newPipeStream(s, "youtube", youtubeUrl(s), s.credit() + " - " + s.title(), s.artist(),
                    "https://rr1---sn-standin.googlevideo.com/videoplayback?id=" + s.mediaToken()));
        }
        return notFound();
    }

    private static String youtubeUrl(Song s) {
        return "https://www.youtube.com/watch?v=" + s.youtubeId();
    }

    // ── NewPipe stand-in documents (see org.schabi.newpipe.extractor.StandInDocuments) ────────

    /** A search result list: ten items a page, {@code page} (1-based) names the page. */
    private Reply newPipeSearch(Req r, String service, String query) {
        List<Song> hits = catalogue.search(service, MusicCatalogue.nz(query));
        int page = Math.max(1, r.qi("page", 1));
        int size = 10;
        ObjectNode doc = JSON.createObjectNode().put("name", MusicCatalogue.nz(query));
        ArrayNode items = doc.putArray("items");
        for (Song s : MusicCatalogue.page(hits, (page - 1) * size, size)) {
            items.add(newPipeItem(s, service));
        }
        if (page * size < hits.size()) {
            doc.put("nextPage", r.with("page", page + 1));
        }
        return json(doc);
    }

    private static ObjectNode newPipeItem(Song s, String service) {
        ObjectNode item = JSON.createObjectNode();
        switch (service) {
            case "youtube" -> {
                item.put("url", youtubeUrl(s)).put("name", s.credit() + " - " + s.title()).put("uploaderName", s.artist());
                ArrayNode th = item.putArray("thumbnails");
                th.addObject().put("url", "https://i.ytimg.com/vi/" + s.youtubeId() + "/hqdefault.jpg")
                        .put("width", 480).put("height", 360);
                th.addObject().put("url", "https://i.ytimg.com/vi/" + s.youtubeId() + "/mqdefault.jpg")
                        .put("width", 320).put("height", 180);
            }
            case "soundcloud" -> {
                item.put("url", s.soundcloudUrl()).put("name", s.title()).put("uploaderName", s.artist());
                ArrayNode th = item.putArray("thumbnails");
                th.addObject().put("url", "https://i1.sndcdn.com/artworks-" + s.coverToken() + "-large.jpg")
                        .put("width", 100).put("height", 100);
                th.addObject().put("url", "https://i1.sndcdn.com/artworks-" + s.coverToken() + "-t500x500.jpg")
                        .put("width", 500).put("height", 500);
            }
            default -> {
                item.put("url", s.bandcampUrl()).put("name", s.title()).put("uploaderName", s.artist());
                item.putArray("thumbnails").addObject()
                        .put("url", "https://f4.bcbits.com/img/a" + MusicCatalogue.bandcampArtId(s) + "_10.jpg")
                        .put("width", 1200).put("height", 1200);
            }
        }
        item.put("duration", s.durationSec());
        return item;
    }

    private static ObjectNode newPipeStream(Song s, String service, String url, String name, String uploader,
            String audioUrl) {
        ObjectNode doc = newPipeItem(s, service);
        doc.put("id", switch (service) {
            case "youtube" -> s.youtubeId();
            case "soundcloud" -> String.valueOf(s.soundcloudId());
            default -> String.valueOf(s.bandcampId());
        });
        doc.put("url", url).put("name", name).put("uploaderName", uploader);
        doc.put("uploadDate", s.releaseDate().toString());
        doc.putArray("audioStreams").addObject().put("content", audioUrl).put("format", "wav")
                .put("deliveryMethod", "PROGRESSIVE_HTTP").put("averageBitrate", 128);
        return doc;
    }

    // ── Bandcamp ────────────────────────────────────────────────────────────────────────────

    private Reply bandcampRoot(Req r) {
        switch (r.path()) {
            case "/api/bcsearch_public_api/1/autocomplete_elastic" -> {
                return bandcampAutocomplete(r);
            }
            case "/search" -> {
                return newPipeSearch(r, "bandcamp", r.q("q"));
            }
            case "/api/fan/2/collection_summary" -> {
                return bandcampSummary(r);
            }
            case "/api/fancollection/1/collection_items" -> {
                return bandcampCollectionItems(r);
            }
            case "/download" -> {
                return bandcampDownloadPage(r);
            }
            default -> {
                String name = r.path().substring(1);
                User u = name.contains("/") ? null : catalogue.userByName(name);
                if (u == null || u.fanId() == 0) {
                    return new Reply(404, "text/html; charset=utf-8",
                            "<html><body><h2>Sorry, that something isn’t here.</h2></body></html>"
                                    .getBytes(StandardCharsets.UTF_8));
                }
                ObjectNode blob = JSON.createObjectNode();
                blob.putObject("fan_data").put("fan_id", u.fanId()).put("name", u.name()).put("username", u.username());
                return html("<!DOCTYPE html><html><head><title>" + esc(u.name()) + " | Bandcamp</title></head><body>"
                        + "<div id=\"pagedata\" data-blob=\"" + esc(blob.toString()) + "\"></div>"
                        + "<h1>" + esc(u.name()) + "</h1><p>collection: " + u.collection().size() + " items</p>"
                        + "</body></html>");
            }
        }
    }

    /** The search box API: tracks ("t"), albums ("a") and artists ("b") whose words fit the text. */
    private Reply bandcampAutocomplete(Req r) {
        JsonNode payload = r.json();
        String text = payload.path("search_text").asString("");
        String filter = payload.path("search_filter").asString("");
        List<Song> hits = catalogue.search("bandcamp", text);
        ArrayNode results = JSON.createArrayNode();
        Set<String> seen = new LinkedHashSet<>();
        for (Song s : hits) {
            if (filter.isEmpty() || filter.equals("t")) {
                results.add(bandcampTrackHit(s));
            }
            if ((filter.isEmpty() || filter.equals("a")) && seen.add("a" + s.albumKey())) {
                results.addObject().put("type", "a").put("id", MusicCatalogue.bandcampAlbumId(s))
                        .put("art_id", MusicCatalogue.bandcampArtId(s)).put("name", s.album())
                        .put("band_id", MusicCatalogue.bandcampBandId(s)).put("band_name", s.albumCredit())
                        .put("item_url_root", "https://" + s.bandcamp().subdomain() + ".bandcamp.com")
                        .put("item_url_path", s.bandcampAlbumUrl())
                        .put("img", "https://f4.bcbits.com/img/a" + MusicCatalogue.bandcampArtId(s) + "_3.jpg");
            }
            if ((filter.isEmpty() || filter.equals("b")) && seen.add("b" + s.bandcamp().subdomain())) {
                results.addObject().put("type", "b").put("id", MusicCatalogue.bandcampBandId(s)).put("name", s.artist())
                        .put("item_url_path", "https://" + s.bandcamp().subdomain() + ".bandcamp.com")
                        .put("genre_name", s.genre().toLowerCase(Locale.ROOT));
            }
            if (results.size() >= 10) {
                break;
            }
        }
        ObjectNode root = JSON.createObjectNode();
        ObjectNode auto = root.putObject("auto");
        auto.set("results", results);
        auto.put("stat_params_for_tag", "?from=search&search_item_type=" + filter + "&search_match_part=%3F");
        auto.put("time_ms", 12);
        return json(root);
    }

    private static ObjectNode bandcampTrackHit(Song s) {
        return JSON.createObjectNode().put("type", "t").put("id", s.bandcampId())
                .put("art_id", MusicCatalogue.bandcampArtId(s)).putNull("img_id").put("name", s.title())
                .put("band_id", MusicCatalogue.bandcampBandId(s)).put("band_name", s.artist())
                .put("album_name", s.album()).put("album_id", MusicCatalogue.bandcampAlbumId(s))
                .put("item_url_root", "https://" + s.bandcamp().subdomain() + ".bandcamp.com")
                .put("item_url_path", s.bandcampUrl())
                .put("img", "https://f4.bcbits.com/img/a" + MusicCatalogue.bandcampArtId(s) + "_3.jpg");
    }

    /** An artist site: track and album pages, as HTML for a browser or as NewPipe documents otherwise. */
    private Reply bandcampSite(Req r) {
        String sub = r.host().substring(0, r.host().length() - ".bandcamp.com".length());
        boolean wantsHtml = r.header("Accept").contains("text/html");
        String[] seg = r.path().substring(1).split("/");
        if (seg.length == 2 && seg[0].equals("track")) {
            Song s = catalogue.find("bandcamp", x -> x.bandcamp().subdomain().equals(sub)
                    && MusicCatalogue.slug(x.title()).equals(seg[1]));
            if (s == null) {
                return notFound();
            }
            return wantsHtml ? html(bandcampPage(s, List.of(s), false))
                    : json(newPipeStream(s, "bandcamp", s.bandcampUrl(), s.title(), s.artist(),
                            "https://t4.bcbits.com/stream/" + s.mediaToken() + "/wav"));
        }
        if (seg.length == 2 && seg[0].equals("album")) {
            List<Song> tracks = catalogue.on("bandcamp").stream().filter(x -> x.bandcamp().subdomain().equals(sub)
                    && MusicCatalogue.slug(x.album()).equals(seg[1])).toList();
            if (tracks.isEmpty()) {
                return notFound();
            }
            if (wantsHtml) {
                return html(bandcampPage(tracks.getFirst(), tracks, true));
            }
            ObjectNode doc = JSON.createObjectNode().put("name", tracks.getFirst().album())
                    .put("uploaderName", tracks.getFirst().albumCredit());
            ArrayNode items = doc.putArray("items");
            tracks.forEach(s -> items.add(newPipeItem(s, "bandcamp")));
            return json(doc);
        }
        return notFound();
    }

    /** A track or album page carrying {@code data-tralbum}, its JSON-LD offer and its tag links. */
    private String bandcampPage(Song s, List<Song> tracks, boolean album) {
        MusicCatalogue.Bandcamp bc = s.bandcamp();
        String released = s.releaseDate().atStartOfDay().format(BANDCAMP_DATE);
        ObjectNode tralbum = JSON.createObjectNode();
        BigDecimal price = album ? tracks.stream().map(t -> t.bandcamp().price()).reduce(BigDecimal.ZERO, BigDecimal::add)
                .multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP) : bc.price();
        ObjectNode current = tralbum.putObject("current");
        current.put("type", album ? "album" : "track").put("id", album ? MusicCatalogue.bandcampAlbumId(s) : s.bandcampId())
                .put("title", album ? s.album() : s.title()).put("release_date", released)
                .put("publish_date", s.releaseDate().minusDays(14).atStartOfDay().format(BANDCAMP_DATE))
                .put("minimum_price", price).put("is_set_price", bc.setPrice() ? 1 : 0)
                .put("download_pref", bc.free() ? 1 : 2);
        tralbum.put("artist", album ? s.albumCredit() : s.artist());
        tralbum.put("item_type", album ? "album" : "track");
        tralbum.put("id", album ? MusicCatalogue.bandcampAlbumId(s) : s.bandcampId());
        tralbum.put("art_id", MusicCatalogue.bandcampArtId(s));
        tralbum.put("album_release_date", released);
        tralbum.put("url", album ? s.bandcampAlbumUrl() : s.bandcampUrl());
        tralbum.put("FREE", 1).put("PAID", 2);
        ArrayNode info = tralbum.putArray("trackinfo");
        int num = 0;
        for (Song t : tracks) {
            ObjectNode ti = info.addObject();
            ti.put("id", t.bandcampId()).put("track_id", t.bandcampId()).put("title", t.title())
                    .put("track_num", ++num).put("duration", t.durationSec() + 0.373)
                    .put("is_purchasable", t.bandcamp().purchasable()).put("title_link", "/track/" + MusicCatalogue.slug(t.title()));
            // The mp3-128 key points to a WAV stream, whereas Bandcamp serves a 128 kbit/s MP3
            // under this key.
            ti.putObject("file").put("mp3-128", "https://t4.bcbits.com/stream/" + t.mediaToken() + "/wav");
        }
        ObjectNode ld = JSON.createObjectNode().put("@context", "https://schema.org")
                .put("@type", album ? "MusicAlbum" : "MusicRecording").put("name", album ? s.album() : s.title())
                .put("datePublished", released);
        ld.putObject("byArtist").put("@type", "MusicGroup").put("name", s.artist());
        if (!album) {
            ld.putObject("inAlbum").put("@type", "MusicAlbum").put("name", s.album());
            ld.put("duration", String.format(Locale.ROOT, "P00H%02dM%02dS", s.durationSec() / 60, s.durationSec() % 60));
        }
        ArrayNode keywords = ld.putArray("keywords");
        List<String> tags = new ArrayList<>();
        tags.add(s.genre().toLowerCase(Locale.ROOT));
        s.styles().forEach(x -> tags.add(x.toLowerCase(Locale.ROOT)));
        tags.stream().distinct().forEach(keywords::add);
        if (bc.purchasable()) {
            ld.putObject("offers").put("@type", "Offer").put("url", album ? s.bandcampAlbumUrl() : s.bandcampUrl())
                    .put("price", bc.free() ? BigDecimal.ZERO : price).put("priceCurrency", bc.currency())
                    .put("availability", "OnlineOnly");
        }
        StringBuilder tagLinks = new StringBuilder();
        tags.stream().distinct().forEach(t -> tagLinks.append("<a class=\"tag\" href=\"https://bandcamp.com/discover/")
                .append(MusicCatalogue.slug(t)).append("\">").append(esc(t)).append("</a>\n"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(album ? s.album() : s.title()) + " | "
                + esc(s.artist()) + "</title>\n<meta property=\"og:title\" content=\"" + esc(s.title()) + ", by "
                + esc(s.artist()) + "\">\n<script type=\"application/ld+json\">" + ld + "</script>\n"
                + "<script type=\"text/javascript\" src=\"https://s4.bcbits.com/bundle/tralbum.js\" data-tralbum=\""
                + esc(tralbum.toString()) + "\"></script></head><body>\n<h2 class=\"trackTitle\">" + esc(s.title())
                + "</h2>\n<div class=\"tralbum-tags\">" + tagLinks + "</div></body></html>";
    }

    /** The signed-in fan of the request's {@code identity} cookie, or null. */
    private User fan(Req r) {
        String identity = cookie(r, "identity");
        return identity == null ? null : catalogue.userByIdentity(identity);
    }

    private Reply bandcampSummary(Req r) {
        User u = fan(r);
        if (u == null || u.fanId() == 0) {
            return json(JSON.createObjectNode().put("error", true).put("error_message", "must be logged in"));
        }
        ObjectNode root = JSON.createObjectNode().put("fan_id", u.fanId());
        ObjectNode summary = root.putObject("collection_summary");
        summary.put("fan_id", u.fanId()).put("username", u.username()).put("url", "https://bandcamp.com/" + u.username());
        ObjectNode lookup = summary.putObject("tralbum_lookup");
        for (Song s : u.collection()) {
            lookup.putObject("t" + s.bandcampId()).put("item_type", "t").put("item_id", s.bandcampId())
                    .put("band_id", MusicCatalogue.bandcampBandId(s)).put("purchased", true);
        }
        return json(root);
    }

    /** A page of a fan's collection, newest purchase first, older than the token's time. */
    private Reply bandcampCollectionItems(Req r) {
        JsonNode payload = r.json();
        User owner = catalogue.userByFanId(payload.path("fan_id").asLong(0));
        if (owner == null) {
            return json(404, JSON.createObjectNode().put("error", true).put("error_message", "no such fan"));
        }
        User asker = fan(r);
        if (!owner.collectionPublic() && asker != owner) {
            return json(403, JSON.createObjectNode().put("error", true).put("error_message", "collection is private"));
        }
        Matcher m = Pattern.compile("^(\\d+)").matcher(payload.path("older_than_token").asString(""));
        long olderThan = m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
        int count = Math.max(1, Math.min(payload.path("count").asInt(20), 100));
        List<Song> collection = owner.collection();
        List<Integer> older = new ArrayList<>();
        for (int i = 0; i < collection.size(); i++) {
            if (purchased(i) < olderThan) {
                older.add(i);
            }
        }
        ArrayNode items = JSON.createArrayNode();
        String lastToken = null;
        for (int i : MusicCatalogue.page(older, 0, count)) {
            Song s = collection.get(i);
            long when = purchased(i);
            items.addObject().put("fan_id", owner.fanId()).put("item_id", s.bandcampId()).put("item_type", "track")
                    .put("band_id", MusicCatalogue.bandcampBandId(s)).put("tralbum_type", "t")
                    .put("tralbum_id", s.bandcampId()).put("sale_item_id", saleItemId(s))
                    .put("sale_item_type", "p").put("item_title", s.title()).put("item_url", s.bandcampUrl())
                    .put("item_art_id", MusicCatalogue.bandcampArtId(s))
                    .put("item_art_url", "https://f4.bcbits.com/img/a" + MusicCatalogue.bandcampArtId(s) + "_9.jpg")
                    .put("band_name", s.artist()).put("album_title", s.album()).put("label", s.label())
                    .put("purchased", LocalDateTime.ofEpochSecond(when, 0, ZoneOffset.UTC).format(BANDCAMP_DATE))
                    .put("featured_track_title", s.title()).put("featured_track_duration", s.durationSec() + 0.373)
                    .put("token", when + ":" + s.bandcampId() + ":t::");
            lastToken = when + ":" + s.bandcampId() + ":t::";
        }
        ObjectNode root = JSON.createObjectNode();
        root.set("items", items);
        root.put("more_available", older.size() > count);
        if (lastToken != null) {
            root.put("last_token", lastToken);
        } else {
            root.putNull("last_token");
        }
        ObjectNode redownload = root.putObject("redownload_urls");
        // Only the fan who bought them gets the links to download the purchases again.
        if (asker == owner) {
            for (int i : MusicCatalogue.page(older, 0, count)) {
                Song s = collection.get(i);
                redownload.put("p" + saleItemId(s), "https://bandcamp.com/download?from=collection&payment_id="
                        + saleItemId(s) + "&sitem_id=" + s.bandcampId() + "&sig=" + purchaseSig(owner, s));
            }
        }
        return json(root);
    }

    private static long saleItemId(Song s) {
        return 200_000_000L + s.n() * 7L;
    }

    /** The signature of a fan's redownload link for one purchase. */
    private static String purchaseSig(User fan, Song s) {
        return MusicCatalogue.hex("sig:" + fan.fanId() + ":" + saleItemId(s), 32);
    }

    /**
     * Bandcamp download formats the stand-in makes from its WAV with Debian's ffmpeg: format key to
     * file extension and ffmpeg output arguments. WAV itself needs no ffmpeg.
     */
    private static final Map<String, List<String>> PURCHASE_ENCODINGS = Map.of(
            "mp3-320", List.of("mp3", "-f", "mp3", "-b:a", "320k"),
            "flac", List.of("flac", "-f", "flac"));

    /**
     * A purchase's download page: for the fan whose signed link it is, the item and its files by
     * format (WAV, plus MP3 320 and FLAC when ffmpeg is on the PATH); for anyone else, no item.
     */
    private Reply bandcampDownloadPage(Req r) {
        User u = fan(r);
        Song s = u == null ? null : u.collection().stream()
                .filter(x -> String.valueOf(saleItemId(x)).equals(r.q("payment_id"))
                        && purchaseSig(u, x).equals(r.q("sig")))
                .findFirst().orElse(null);
        ObjectNode blob = JSON.createObjectNode();
        ArrayNode digital = blob.putArray("digital_items");
        if (s != null) {
            ObjectNode item = digital.addObject().put("type", "t").put("item_id", s.bandcampId())
                    .put("artist", s.artist()).put("title", s.title());
            ObjectNode downloads = item.putObject("downloads");
            List<String> formats = new ArrayList<>(List.of("wav"));
            if (ffmpeg()) {
                formats.addAll(PURCHASE_ENCODINGS.keySet());
            }
            formats.forEach(f -> downloads.putObject(f).put("url", "https://p4.bcbits.com/download/track/"
                    + s.mediaToken() + "/" + f + "?fan_id=" + u.fanId()));
        }
        return html("<!DOCTYPE html><html><head><title>Download | Bandcamp</title></head><body>"
                + "<div id=\"pagedata\" data-blob=\"" + esc(blob.toString()) + "\"></div></body></html>");
    }

    /** A bought track's whole file in the format its path names, for the signed-in fan who owns it. */
    private Reply bandcampPurchaseFile(Req r) {
        User u = fan(r);
        Song s = u == null ? null : u.collection().stream().filter(x -> r.path().contains(x.mediaToken()))
                .findFirst().orElse(null);
        String format = r.path().substring(r.path().lastIndexOf('/') + 1);
        List<String> encoding = PURCHASE_ENCODINGS.get(format);
        if (s == null || (encoding == null && !format.equals("wav"))) {
            return new Reply(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = MusicCatalogue.tone(s, s.durationSec());
        String disposition = "attachment; filename=\"" + s.artist() + " - " + s.title() + ".";
        if (encoding == null) {
            return new Reply(200, "audio/wav", wav, Map.of("Content-Disposition", disposition + "wav\""));
        }
        try {
            Path in = Files.createTempFile("standin-", ".wav");
            Path out = Files.createTempFile("standin-", "." + encoding.getFirst());
            try {
                Files.write(in, wav);
                List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y", "-i", in.toString()));
                cmd.addAll(encoding.subList(1, encoding.size()));
                cmd.add(out.toString());
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (p.waitFor() != 0) {
                    return new Reply(500, "text/plain", "ffmpeg failed".getBytes(StandardCharsets.UTF_8));
                }
                return new Reply(200, "application/octet-stream", Files.readAllBytes(out),
                        Map.of("Content-Disposition", disposition + encoding.getFirst() + "\""));
            } finally {
                Files.deleteIfExists(in);
                Files.deleteIfExists(out);
            }
        } catch (IOException | InterruptedException e) {
            return new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Whether Debian's ffmpeg answers on the PATH. */
    private static boolean ffmpeg() {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            p.getInputStream().transferTo(OutputStream.nullOutputStream());
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Purchase time of the i-th (newest first) collection entry: nine days apart, back from 1 June 2024. */
    private static long purchased(int i) {
        return LocalDate.of(2024, 6, 1).minusDays(9L * i).atTime(10, 0).toEpochSecond(ZoneOffset.UTC);
    }

    // ── Discogs ─────────────────────────────────────────────────────────────────────────────

    private Reply discogs(Req r) {
        String auth = r.header("Authorization");
        // Every Discogs path here needs a known token, including /releases/{id}, which Discogs
        // itself also serves to unauthenticated callers.
        String token = auth.startsWith("Discogs token=") ? auth.substring("Discogs token=".length()).strip() : r.q("token");
        if (token == null || !catalogue.discogsTokens.contains(token)) {
            return json(401, JSON.createObjectNode().put("message", "You must authenticate to access this resource."));
        }
        Map<String, String> limits = discogsRateLimit(token);
        if (limits.get("X-Discogs-Ratelimit-Remaining").startsWith("-")) {
            return new Reply(429, "application/json", "{\"message\": \"You are making requests too quickly.\"}"
                    .getBytes(StandardCharsets.UTF_8), Map.of("Retry-After", "60"));
        }
        if (r.path().equals("/database/search")) {
            StringBuilder q = new StringBuilder(MusicCatalogue.nz(r.q("q")));
            for (String[] f : new String[][] {{"artist", "artist"}, {"track", "track"}, {"title", "track"},
                    {"release_title", "album"}, {"label", "label"}, {"genre", "genre"}, {"style", "genre"},
                    {"year", "year"}}) {
                if (r.q(f[0]) != null && !r.q(f[0]).isBlank()) {
                    q.append(' ').append(f[1]).append(":\"").append(r.q(f[0]).replace("\"", "")).append('"');
                }
            }
            String type = MusicCatalogue.nz(r.q("type"));
            List<Song> releases = new ArrayList<>();
            if (type.isEmpty() || type.equals("release")) {
                Set<String> seen = new LinkedHashSet<>();
                for (Song s : catalogue.search("discogs", q.toString())) {
                    if (seen.add(s.albumKey())) {
                        releases.add(s);
                    }
                }
            }
            int perPage = Math.max(1, Math.min(r.qi("per_page", 50), 100));
            int page = Math.max(1, r.qi("page", 1));
            int pages = Math.max(1, (releases.size() + perPage - 1) / perPage);
            ObjectNode root = JSON.createObjectNode();
            ObjectNode pagination = root.putObject("pagination").put("page", page).put("pages", pages)
                    .put("per_page", perPage).put("items", releases.size());
            ObjectNode urls = pagination.putObject("urls");
            if (page < pages) {
                urls.put("next", r.with("page", page + 1)).put("last", r.with("page", pages));
            }
            ArrayNode results = root.putArray("results");
            MusicCatalogue.page(releases, (page - 1) * perPage, perPage).forEach(s -> results.add(discogsRelease(s, false)));
            return new Reply(200, "application/json", bytes(root), limits);
        }
        Matcher m = Pattern.compile("^/releases/(\\d+)$").matcher(r.path());
        if (m.matches()) {
            Song s = catalogue.find("discogs", x -> m.group(1).equals(String.valueOf(discogsReleaseId(x))));
            return s == null ? json(404, JSON.createObjectNode().put("message", "Release not found."))
                    : new Reply(200, "application/json", bytes(discogsRelease(s, true)), limits);
        }
        return json(404, JSON.createObjectNode().put("message", "The requested resource was not found."));
    }

    /** Sixty calls a minute per token, reported in the X-Discogs-Ratelimit headers. */
    private Map<String, String> discogsRateLimit(String token) {
        long now = System.currentTimeMillis();
        List<Long> calls = discogsCalls.computeIfAbsent(token, k -> new ArrayList<>());
        synchronized (calls) {
            calls.removeIf(t -> t < now - 60_000);
            calls.add(now);
            return Map.of("X-Discogs-Ratelimit", "60", "X-Discogs-Ratelimit-Used", String.valueOf(calls.size()),
                    "X-Discogs-Ratelimit-Remaining", String.valueOf(60 - calls.size()));
        }
    }

    private static long discogsReleaseId(Song s) {
        return MusicCatalogue.numericId("discogs:release", s.albumKey(), 10_000_000);
    }

    /**
     * A release as the search lists it ({@code genre}, {@code style}, {@code label} strings) with the
     * release resource's {@code genres}, {@code styles} and {@code labels} objects beside them.
     */
    private ObjectNode discogsRelease(Song s, boolean full) {
        long id = discogsReleaseId(s);
        List<Song> tracks = catalogue.album("discogs", s.albumKey());
        String albumArtist = s.albumArtist() != null && s.albumArtist().startsWith("Various") ? "Various" : s.albumCredit();
        ObjectNode r = JSON.createObjectNode();
        r.put("id", id).put("type", "release").put("master_id", id + 5_000_000)
                .put("title", albumArtist + " - " + s.album()).put("year", String.valueOf(s.year()))
                .put("country", "Europe").put("uri", "/release/" + id + "-" + MusicCatalogue.slug(albumArtist + " " + s.album()))
                .put("resource_url", "https://api.discogs.com/releases/" + id)
                .put("catno", (s.label().replaceAll("[^A-Z]", "") + "000").substring(0, 3) + String.format("%03d", s.n()))
                .put("cover_image", "https://i.discogs.com/" + s.coverToken() + "/600x600.jpg")
                .put("thumb", "https://i.discogs.com/" + s.coverToken() + "/150x150.jpg");
        r.putArray("format").add("File").add("MP3").add(tracks.size() > 4 ? "Album" : tracks.size() > 1 ? "EP" : "Single");
        List<String> styles = new ArrayList<>();
        for (Song t : tracks) {
            if (!styles.contains(t.genre())) {
                styles.add(t.genre());
            }
            t.styles().stream().filter(x -> !styles.contains(x)).forEach(styles::add);
        }
        // genre is fixed to Electronic for every release, and format always starts with File and
        // MP3; the size word comes from the track count, so 5 tracks give Album, 2 to 4 give EP
        // and 1 gives Single.
        r.putArray("genre").add("Electronic");
        ArrayNode style = r.putArray("style");
        styles.forEach(style::add);
        r.putArray("label").add(s.label());
        r.putArray("genres").add("Electronic");
        ArrayNode stylesNode = r.putArray("styles");
        styles.forEach(stylesNode::add);
        r.putArray("labels").addObject().put("name", s.label()).put("catno", r.path("catno").asString());
        // want and have are derived from the catalogue number, so n = 3 gives 37 and 54, not real
        // community counts.
        r.putObject("community").put("want", 40 - s.n()).put("have", 60 - s.n() * 2);
        if (full) {
            ArrayNode list = r.putArray("tracklist");
            int pos = 0;
            for (Song t : tracks) {
                list.addObject().put("position", String.valueOf(++pos)).put("type_", "track").put("title", t.title())
                        .put("duration", t.durationSec() / 60 + ":" + String.format("%02d", t.durationSec() % 60));
            }
            r.putArray("artists").addObject().put("name", albumArtist);
            r.put("released", s.releaseDate().toString());
        }
        return r;
    }

    // ── MusicBrainz ─────────────────────────────────────────────────────────────────────────

    private Reply musicBrainz(Req r) {
        // Only recording search exists here, and the answer is always JSON whatever fmt or Accept
        // asks for, whereas MusicBrainz answers XML unless JSON is requested.
        if (!r.path().equals("/ws/2/recording") && !r.path().equals("/ws/2/recording/")) {
            return json(404, JSON.createObjectNode().put("error", "Not Found"));
        }
        if (r.q("query") == null) {
            return json(400, JSON.createObjectNode().put("error", "Missing query"));
        }
        List<Song> hits = catalogue.search("musicbrainz", r.q("query"));
        int offset = Math.max(0, r.qi("offset", 0));
        int limit = Math.max(1, Math.min(r.qi("limit", 25), 100));
        ObjectNode root = JSON.createObjectNode().put("created", Instant.now().toString()).put("count", hits.size())
                .put("offset", offset);
        ArrayNode recordings = root.putArray("recordings");
        MusicCatalogue.Query query = MusicCatalogue.parse(r.q("query"));
        int best = hits.isEmpty() ? 1 : Math.max(1, MusicCatalogue.score(hits.getFirst(), query));
        for (Song s : MusicCatalogue.page(hits, offset, limit)) {
            ObjectNode rec = recordings.addObject();
            // Scores are relative to the first hit, so the top hit gets 100; a hit scoring half as
            // much as the top one gets 50, and none goes below 1.
            rec.put("id", s.mbid()).put("score", Math.max(1, 100 * MusicCatalogue.score(s, query) / best))
                    .put("title", s.title()).put("length", s.durationSec() * 1000L).putNull("video")
                    .put("first-release-date", s.releaseDate().toString());
            ArrayNode credit = rec.putArray("artist-credit");
            ObjectNode main = credit.addObject().put("name", s.artist());
            main.putObject("artist").put("id", mbArtistId(s.artist())).put("name", s.artist()).put("sort-name", s.artist());
            if (s.featuring() != null) {
                main.put("joinphrase", " feat. ");
                credit.addObject().put("name", s.featuring()).putObject("artist").put("id", mbArtistId(s.featuring()))
                        .put("name", s.featuring()).put("sort-name", s.featuring());
            }
            ObjectNode release = rec.putArray("releases").addObject();
            release.put("id", java.util.UUID.nameUUIDFromBytes(("musicbrainz:release:" + s.albumKey())
                    .getBytes(StandardCharsets.UTF_8)).toString()).put("title", s.album()).put("status", "Official")
                    .put("date", s.releaseDate().toString()).put("country", "XW")
                    .put("track-count", catalogue.album("musicbrainz", s.albumKey()).size());
            release.putObject("release-group").put("primary-type",
                    catalogue.album("musicbrainz", s.albumKey()).size() > 1 ? "Album" : "Single");
            rec.putArray("isrcs").add(s.isrc());
            ArrayNode tags = rec.putArray("tags");
            tags.addObject().put("count", 2).put("name", s.genre().toLowerCase(Locale.ROOT));
            s.styles().stream().filter(x -> !x.equalsIgnoreCase(s.genre()))
                    .forEach(x -> tags.addObject().put("count", 1).put("name", x.toLowerCase(Locale.ROOT)));
        }
        return json(root);
    }

    private static String mbArtistId(String name) {
        return java.util.UUID.nameUUIDFromBytes(("musicbrainz:artist:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ── TheAudioDB ──────────────────────────────────────────────────────────────────────────

    private Reply theAudioDb(Req r) {
        Matcher m = Pattern.compile("^/api/v1/json/([^/]+)/searchtrack\\.php$").matcher(r.path());
        if (!m.matches()) {
            return notFound();
        }
        if (!catalogue.audioDbKeys.contains(m.group(1))) {
            return json(401, JSON.createObjectNode().put("error", "Invalid API key"));
        }
        StringBuilder q = new StringBuilder();
        if (r.q("s") != null && !r.q("s").isBlank()) {
            q.append("artist:\"").append(r.q("s").replace("\"", "")).append("\" ");
        }
        if (r.q("t") != null && !r.q("t").isBlank()) {
            q.append("track:\"").append(r.q("t").replace("\"", "")).append('"');
        }
        List<Song> hits = catalogue.search("theaudiodb", q.toString());
        ObjectNode root = JSON.createObjectNode();
        if (hits.isEmpty()) {
            root.putNull("track");
            return json(root);
        }
        ArrayNode list = root.putArray("track");
        for (Song s : hits) {
            list.addObject().put("idTrack", String.valueOf(s.audioDbId()))
                    .put("idAlbum", String.valueOf(MusicCatalogue.numericId("audiodb:album", s.albumKey(), 2_100_000)))
                    .put("idArtist", String.valueOf(MusicCatalogue.numericId("audiodb:artist", s.artist(), 110_000)))
                    .putNull("idLyric").put("strTrack", s.title()).put("strAlbum", s.album()).put("strArtist", s.artist())
                    .putNull("strArtistAlternate").put("intCD", "1")
                    .put("intDuration", String.valueOf(s.durationSec() * 1000L)).put("strGenre", s.genre())
                    .put("strMood", s.mood()).put("strStyle", s.styles().isEmpty() ? null : s.styles().getFirst())
                    .put("strTheme", s.theme()).putNull("strDescriptionEN")
                    .put("strTrackThumb", "https://r2.theaudiodb.com/images/media/track/thumb/" + s.coverToken() + ".jpg")
                    .put("intTrackNumber", String.valueOf(catalogue.album("theaudiodb", s.albumKey()).indexOf(s) + 1))
                    .put("intLoved", "0").put("strMusicBrainzID", s.on("musicbrainz") ? s.mbid() : null)
                    .put("strLocked", "unlocked");
        }
        return json(root);
    }

    // ── iTunes ──────────────────────────────────────────────────────────────────────────────

    private Reply itunes(Req r) {
        if (!r.path().equals("/search")) {
            return notFound();
        }
        String country = MusicCatalogue.nz(r.q("country")).toLowerCase(Locale.ROOT);
        if (country.isEmpty()) {
            country = "us";
        }
        String currency = EURO_STORES.contains(country) ? "EUR" : STORE_CURRENCY.getOrDefault(country, "USD");
        String entity = MusicCatalogue.nz(r.q("entity"));
        // Any entity other than song or musicTrack gives zero results, whereas iTunes would list
        // albums, artists or other kinds.
        List<Song> hits = entity.isEmpty() || entity.equals("song") || entity.equals("musicTrack")
                ? catalogue.search("itunes", MusicCatalogue.nz(r.q("term"))) : List.of();
        int offset = Math.max(0, r.qi("offset", 0));
        int limit = Math.max(1, Math.min(r.qi("limit", 50), 200));
        ArrayNode results = JSON.createArrayNode();
        for (Song s : MusicCatalogue.page(hits, offset, limit)) {
            List<Song> album = catalogue.album("itunes", s.albumKey());
            long collectionId = MusicCatalogue.numericId("itunes:album", s.albumKey(), 1_640_000_000);
            String albumUrl = "https://music.apple.com/" + country + "/album/" + MusicCatalogue.slug(s.album()) + "/"
                    + collectionId;
            BigDecimal collectionPrice = album.stream().map(t -> catalogue.price(t.priceEur(), currency))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            String art = "https://is1-ssl.mzstatic.com/image/thumb/Music/" + s.coverToken() + "/source/";
            results.addObject().put("wrapperType", "track").put("kind", "song")
                    .put("artistId", MusicCatalogue.numericId("itunes:artist", s.artist(), 1_000_000))
                    .put("collectionId", collectionId).put("trackId", s.itunesId()).put("artistName", s.credit())
                    .put("collectionName", s.album()).put("trackName", s.title()).put("collectionCensoredName", s.album())
                    .put("trackCensoredName", s.title())
                    .put("collectionViewUrl", albumUrl).put("trackViewUrl", albumUrl + "?i=" + s.itunesId() + "&uo=4")
                    .put("previewUrl", "https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview/" + s.mediaToken()
                            + ".wav")
                    .put("artworkUrl30", art + "30x30bb.jpg").put("artworkUrl60", art + "60x60bb.jpg")
                    .put("artworkUrl100", art + "100x100bb.jpg")
                    .put("collectionPrice", collectionPrice).put("trackPrice", catalogue.price(s.priceEur(), currency))
                    .put("releaseDate", s.releaseDate() + "T07:00:00Z").put("collectionExplicitness", "notExplicit")
                    .put("trackExplicitness", "notExplicit").put("discCount", 1).put("discNumber", 1)
                    .put("trackCount", album.size()).put("trackNumber", album.indexOf(s) + 1)
                    .put("trackTimeMillis", s.durationSec() * 1000L + s.n() * 29L)
                    .put("country", country.toUpperCase(Locale.ROOT).equals("US") ? "USA" : country.toUpperCase(Locale.ROOT))
                    .put("currency", currency).put("primaryGenreName", s.genre().equals("Techno") ? "Electronic"
                            : s.genre()).put("isStreamable", true);
        }
        ObjectNode root = JSON.createObjectNode().put("resultCount", results.size());
        root.set("results", results);
        return new Reply(200, "text/javascript; charset=utf-8", bytes(root));
    }

    // ── ECB ─────────────────────────────────────────────────────────────────────────────────

    /** The daily euro reference rates, dated the last working day in Frankfurt. */
    private Reply ecb(Req r) {
        if (!r.path().equals("/stats/eurofxref/eurofxref-daily.xml")) {
            return notFound();
        }
        LocalDate day = LocalDate.now(ZoneId.of("Europe/Berlin"));
        // Only weekends are skipped, so a TARGET holiday still gets a dated feed, unlike the ECB,
        // which publishes nothing on those days.
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" "
                + "xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n"
                + "\t<gesmes:subject>Reference rates</gesmes:subject>\n"
                + "\t<gesmes:Sender>\n\t\t<gesmes:name>European Central Bank</gesmes:name>\n\t</gesmes:Sender>\n"
                + "\t<Cube>\n\t\t<Cube time='" + day + "'>\n");
        // The rates are the fixed values from the catalogue and stay the same on every day, unlike
        // the ECB's daily market rates.
        catalogue.ratesPerEuro.forEach((currency, rate) -> xml.append("\t\t\t<Cube currency='").append(currency)
                .append("' rate='").append(rate.toPlainString()).append("'/>\n"));
        xml.append("\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n");
        return new Reply(200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ── media ───────────────────────────────────────────────────────────────────────────────

    private Reply image(Req r) {
        Song s = catalogue.byImagePath(r.path());
        if (s == null) {
            return notFound();
        }
        Matcher m = SIZE.matcher(r.path());
        // Each image is a generated JPEG of the requested size, not real artwork. The width comes
        // from the first NNNxNNN in the path; without one, a path containing "_10." gives 1200 and
        // any other gives 300.
        int size = m.find() ? Integer.parseInt(m.group(1)) : r.path().contains("_10.") ? 1200 : 300;
        return new Reply(200, "image/jpeg", catalogue.cover(s, size), Map.of("Cache-Control", "max-age=86400"));
    }

    private Reply audio(Req r) {
        Song s = catalogue.byMediaPath(r.path() + "?" + String.join("&", r.query().values()));
        if (s == null) {
            return notFound();
        }
        // Accept-Ranges none tells clients that byte ranges are not served, so every request gets
        // the whole generated file, whereas real media CDNs honour Range requests.
        return new Reply(200, "audio/wav", MusicCatalogue.preview(s), Map.of("Accept-Ranges", "none"));
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String cookie(Req r, String name) {
        for (String header : r.headers().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).strip().equals(name)) {
                    return URLDecoder.decode(part.substring(eq + 1).strip(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(JsonNode node) {
        return JSON.writeValueAsString(node).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply json(JsonNode node) {
        return json(200, node);
    }

    private static Reply json(int status, JsonNode node) {
        return new Reply(status, "application/json; charset=utf-8", bytes(node));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
