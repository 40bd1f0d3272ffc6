/*
 * Builds a standalone HTML page that shows each artwork URL as an image card with the URL as its
 * caption, writes it to the JVM temp directory and returns that file's path. The track title and
 * every URL pass through escHtml before they go into the markup.
 */
package fr.zalritia.diggo.lib.enrich.artwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes a temporary HTML page displaying all artwork candidates for a track
 * and returns the path.
 */
public final class ArtworkHtmlWriter {

    public Path write(String trackId, String trackTitle, List<String> artworkUrls) throws IOException {
        // A null list gives a page with only the heading and no cards.
        if (artworkUrls == null) artworkUrls = List.of();

        // The file name depends only on trackId, so a second call for the same track overwrites
        // the earlier page.
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "diggo-artwork-" + trackId + ".html");
        Files.createDirectories(dir.getParent());

        StringBuilder cards = new StringBuilder();
        for (String url : artworkUrls) {
            cards.append("  <div class=\"card\">")
                    .append("<img src=\"").append(escHtml(url)).append("\" alt=\"artwork\">")
                    .append("<p>").append(escHtml(url)).append("</p>")
                    .append("</div>\n");
        }

        // The escaped title fills both the title tag and the heading; the doubled percent sign in
        // "100%%" is needed because formatted would otherwise read it as a format specifier.
        String html = """
                <!DOCTYPE html>
                <html>
                <head>
                  <meta charset="UTF-8">
                  <title>Artwork candidates — %s</title>
                  <style>
                    body { background: #111; display: flex; flex-wrap: wrap; gap: 16px; padding: 16px; }
                    img { width: 300px; height: 300px; object-fit: cover; border-radius: 8px; }
                    p { color: #eee; font-family: sans-serif; font-size: 12px; word-break: break-all; }
                    .card { display: flex; flex-direction: column; max-width: 300px; }
                  </style>
                </head>
                <body>
                  <h1 style="color:white;width:100%%;font-family:sans-serif">%s</h1>
                %s</body>
                </html>
                """.formatted(escHtml(trackTitle), escHtml(trackTitle), cards);

        Files.writeString(dir, html, StandardCharsets.UTF_8);
        return dir;
    }

    private static String escHtml(String s) {
        if (s == null) return "";
        // Ampersands are replaced first so the entities added afterwards are not escaped again:
        // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
