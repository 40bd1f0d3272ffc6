package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsLoader;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.library.rekordbox.RekordboxTestDb;
import fr.zalritia.diggo.wiring.WiringBootstrap;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * The web UI started the way the launcher starts it ({@link WebApp#run}), on a temporary home:
 * either on a writable Rekordbox database made by {@link RekordboxTestDb} or on a folder library
 * ({@code home/collection}). The licence API points at a closed port, so nothing leaves the machine.
 */
public final class TestServer implements AutoCloseable {

    public final Path home;
    public final WebServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    private TestServer(Path home, Path db, Consumer<DiggoSettings> settings) throws Exception {
        this.home = home;
        Path licence = Files.writeString(home.resolve("polar.properties"), "api.base=http://localhost:1/\n");
        System.setProperty("diggo.license.config", licence.toString());
        WiringBootstrap.install();
        DiggoSettings s = DiggoSettingsLoader.loadTestDefaults(home);
        settings.accept(s);
        SettingsHolder.set(s);
        this.server = WebApp.run(0, db, false);
    }

    /** A Rekordbox library: {@code home/master.db} made by {@link RekordboxTestDb}. */
    public static TestServer rekordbox(Path home) throws Exception {
        return rekordbox(home, s -> { });
    }

    public static TestServer rekordbox(Path home, Consumer<DiggoSettings> settings) throws Exception {
        return new TestServer(home, RekordboxTestDb.create(home.resolve("master.db")), settings);
    }

    /** A folder library on {@code home/collection}; {@code files} fills it before the start. */
    public static TestServer folder(Path home, FolderContent files, Consumer<DiggoSettings> settings) throws Exception {
        files.fill(Files.createDirectories(home.resolve("collection")));
        return new TestServer(home, null, s -> {
            s.getLibrary().setProviders(List.of("filesystem"));
            settings.accept(s);
        });
    }

    /** What a test puts in the folder library's root before the start. */
    public interface FolderContent {
        void fill(Path root) throws IOException;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null);
    }

    /** A form post; {@code form} is {@code name, value, name, value …}, each value URL-encoded here. */
    public HttpResponse<String> post(String path, String... form) throws Exception {
        return send("POST", path, form(form));
    }

    public HttpResponse<String> delete(String path) throws Exception {
        return send("DELETE", path, null);
    }

    /** Sends {@code method} with an optional form body, as htmx does ({@code HX-Request: true}). */
    public HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base() + path)).header("HX-Request", "true")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            req.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!sb.isEmpty()) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** One second of 8 kHz mono 16-bit silence. */
    public static Path wav(Path file) throws IOException {
        int dataLength = 16_000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLength);
        Files.createDirectories(file.getParent());
        return Files.write(file, b.array());
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty("diggo.license.config");
    }
}
