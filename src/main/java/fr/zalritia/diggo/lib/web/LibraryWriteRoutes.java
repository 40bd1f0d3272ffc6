/*
 * Keeps one list of mutating HTTP routes, each a method plus a path template with {name}
 * placeholders, and turns each template into an anchored regex. The server side compiles those
 * regexes once and tests a request's method and path against them in isWrite. The same route list
 * is also exported as method and regex pairs, either as Java lists or as a JSON array literal for
 * the browser, so both sides match paths with the same regexes.
 */
package fr.zalritia.diggo.lib.web;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Declared write-route catalog: the single list of which routes are writes, also fed to the
 * browser so the list is not duplicated.
 */
final class LibraryWriteRoutes {

  /**
   * {@code {seg}} matches one path segment ({@code [^/]+}); literal dots are escaped.
   */
  record Route(String method, String template) {
    /**
     * Example: "/tracks/{id}/rating" becomes "^/tracks/[^/]+/rating$", so a placeholder never
     * spans a slash.
     */
    String regex() {
      var out = new StringBuilder("^");
      // Zero-width lookarounds split just before each "{" and just after each "}", leaving
      // placeholders as whole parts; "/tracks/{id}/rating" splits into "/tracks/", "{id}",
      // "/rating".
      for (String part : template.split("(?=\\{)|(?<=})")) {
        if (part.startsWith("{") && part.endsWith("}")) {
          out.append("[^/]+");
        } else {
          // Dots are the only literal characters escaped here.
          out.append(part.replace(".", "\\."));
        }
      }
      return out.append('$').toString();
    }
  }

  /** Every mutating route (method + Javalin template). */
  static final List<Route> ROUTES =
      List.of(
          post("/tracks/{id}"),
          post("/tracks/{id}/delete"),
          post("/tracks/delete"),
          post("/tracks/analyze"),
          post("/tracks/{id}/artwork"),
          post("/tracks/{id}/rating"),
          post("/tracks/{id}/field"),
          post("/tracks/{id}/normalize-key"),
          post("/tracks/{id}/analyze-all"),
          post("/tracks/{id}/fix-path"),
          post("/tracks/{id}/fix-genre"),
          post("/tracks/{id}/set-genre"),
          post("/tracks/editor/save"),
          post("/tracks/editor/playlists/create"),
          post("/tracks/{id}/rename-offer"),
          post("/tracks/{id}/rename"),
          post("/tracks/{id}/playlists/create"),
          post("/tracks/{id}/playlists/{playlistId}"),
          delete("/tracks/{id}/playlists/{playlistId}"),
          post("/tracks/{id}/alternatives/download"),
          post("/tracks/{id}/alternatives/download/jobs"),
          post("/tracks/alternatives/download/jobs/{jobId}/cancel"),
          post("/tracks/alternatives/download/jobs/{jobId}/choose"),
          post("/deezer/versions/{trackId}/replace"),
          post("/strip/playlists"),
          post("/playlists"),
          post("/playlists/folders"),
          post("/playlists/assistant/seed"),
          post("/playlists/{id}/tracks/remove"),
          post("/playlists/{id}/rename"),
          post("/playlists/{id}/move"),
          post("/playlists/{id}/reorder"),
          delete("/playlists/{id}"),
          delete("/playlists/{id}/purge-empty"),
          post("/soirees"),
          post("/soirees/{id}/rename"),
          post("/soirees/{id}/delete"),
          post("/soirees/{id}/playlists"),
          post("/soirees/{id}/playlists/{playlistId}/remove"),
          post("/soirees/receive"),
          post("/cleanup/genre-normalize/apply"),
          post("/cleanup/genre-suggestions"),
          post("/cleanup/genres/clusters/{canonicalId}/apply"),
          post("/cleanup/genres/{id}/rename"),
          post("/cleanup/genres/{id}/merge-into/{targetId}"),
          delete("/cleanup/genres/{id}"),
          delete("/cleanup/genres/{id}/delete-with-tracks"),
          post("/cleanup/tags-out-of-sync/write"),
          post("/cleanup/tags-out-of-sync/apply-pending"),
          post("/cleanup/tags-out-of-sync/undo"),
          post("/cleanup/normalize-keys/apply"),
          delete("/cleanup/orphan-files"),
          delete("/cleanup/empty-folders"),
          delete("/cleanup/empty-playlists"),
          delete("/cleanup/orphan-artists"),
          delete("/cleanup/hygiene/clean"),
          delete("/cleanup/deleted-tracks"),
          delete("/cleanup/soft-deleted/{table}"),
          post("/cleanup/missing-files/relocate-unique"),
          post("/cleanup/missing-files/auto-reconcile"),
          post("/cleanup/missing-files/remove-all"),
          post("/cleanup/missing-files/{id}/relocate"),
          post("/cleanup/missing-files/{id}/remove"),
          post("/cleanup/low-bitrate/recalculate"),
          post("/cleanup/low-bitrate/deezer/{trackId}/delete"),
          post("/cleanup/mir-analyze"),
          post("/cleanup/artists/apply-high-confidence"),
          post("/cleanup/artists/{canonicalId}/apply"),
          post("/duplicates/merge/apply"),
          post("/cleanup/rename/apply"),
          post("/cleanup/rename/undo"),
          post("/discover/download/apply"),
          post("/discover/download/jobs"));

  private record CompiledRoute(String method, Pattern pattern) {}

  /**
   * Built once at class load from ROUTES, in the same order, so isWrite never recompiles a
   * pattern.
   */
  private static final List<CompiledRoute> COMPILED =
      ROUTES.stream().map(r -> new CompiledRoute(r.method(), Pattern.compile(r.regex()))).toList();

  private LibraryWriteRoutes() {}

  /** Whether {@code method} on the Javalin path {@code path} is a mutating route. */
  static boolean isWrite(String method, String path) {
    // A missing method or path counts as not a write rather than throwing.
    if (method == null || path == null) {
      return false;
    }
    // "/tracks/editor/artwork" would otherwise match the "/tracks/{id}/artwork" pattern with id =
    // "editor", so it is rejected before the scan for any method.
    if ("/tracks/editor/artwork".equals(path)) {
      return false; // explicitly not treated as a write
    }
    // Likewise "/tracks/reveal" would match "/tracks/{id}" with id = "reveal".
    if ("/tracks/reveal".equals(path)) {
      return false; // explicitly not treated as a write
    }
    // Route methods are stored upper-case, so "post" and "POST" both match; the ROOT locale keeps
    // case mapping independent of the default locale.
    String upper = method.toUpperCase(Locale.ROOT);
    for (CompiledRoute route : COMPILED) {
      // matches() requires the whole path to match, and the first route that matches ends the
      // scan.
      if (route.method().equals(upper) && route.pattern().matcher(path).matches()) {
        return true;
      }
    }
    return false;
  }

  /** The same catalog as (method, regex) pairs for the browser. */
  static List<List<String>> browserRules() {
    return ROUTES.stream().map(r -> List.of(r.method(), r.regex())).toList();
  }

  /** {@link #browserRules()} as a ready-to-embed JSON array literal. */
  static String browserRulesJson() {
    // Backslashes are doubled so the JSON string decodes back to the same regex; for example "\."
    // is written as "\\.". Each rule becomes a two-element array, and the rules are joined with
    // commas inside outer brackets.
    return ROUTES.stream()
        .map(r -> "[\"" + r.method() + "\",\"" + r.regex().replace("\\", "\\\\") + "\"]")
        .collect(Collectors.joining(",", "[", "]"));
  }

  private static Route post(String template) {
    return new Route("POST", template);
  }

  private static Route delete(String template) {
    return new Route("DELETE", template);
  }
}
