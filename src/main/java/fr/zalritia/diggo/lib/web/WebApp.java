package fr.zalritia.diggo.lib.web;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher's default action: starts the web UI and, unless {@code --no-open} was given,
 * opens it in the default browser. The server keeps the JVM alive through its non-daemon HTTP
 * threads; {@link WebServer#start()} registers the shutdown hook that stops it.
 */
public final class WebApp {

    private static final Logger log = LoggerFactory.getLogger(WebApp.class);

    private WebApp() {
    }

    /**
     * Starts the web UI on {@code port} (0 picks a free port) for the library at {@code dbPath}
     * (null lets the server resolve it from the settings).
     *
     * @param open whether to open the browser on the UI once it listens
     * @return the started server
     */
    public static WebServer run(int port, Path dbPath, boolean open) {
        WebServer server = new WebServer(port, dbPath);
        try {
            server.start();
        } catch (RuntimeException e) {
            // A half-started server still holds the library and background tasks.
            server.stop();
            throw e;
        }
        if (open) {
            // The URL uses getPort(), not port, because a port of 0 is replaced by the port the
            // server actually bound. The browser opens only after start() has returned.
            openBrowser("http://127.0.0.1:" + server.getPort() + "/");
        }
        return server;
    }

    /** Opens the URL in the desktop browser; on a headless machine it only logs the URL. */
    static void openBrowser(String url) {
        try {
            // Any exception from the Desktop calls falls through to logging the URL, so a browser
            // failure never fails the launch.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            log.warn("Could not open the browser: {}", e.toString());
        }
        log.info("Open {} in your browser", url);
    }
}
