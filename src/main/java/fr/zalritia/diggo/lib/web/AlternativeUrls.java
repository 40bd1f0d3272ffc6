package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Checks that a URL the alternatives panel renders belongs to its source's hosts. */
public final class AlternativeUrls {

  /** Source → allowed host suffixes, matched as the exact host or a subdomain of it. */
  private static final Map<String, Set<String>> ALLOWED = Map.of(
      "deezer", Set.of("deezer.com", "dzcdn.net"),
      "bandcamp", Set.of("bandcamp.com", "bcbits.com"),
      "itunes", Set.of("itunes.apple.com", "music.apple.com", "mzstatic.com"),
      "spotify", Set.of("spotify.com", "scdn.co"),
      "soundcloud", Set.of("soundcloud.com", "sndcdn.com"),
      "youtube", Set.of("youtube.com", "youtu.be", "ytimg.com"));

  private AlternativeUrls() {}

  /**
   * Returns {@code url} when it is an absolute https URL without whitespace or user info whose
   * host is, or is a subdomain of, one of the hosts allowed for {@code sourceId}; empty otherwise.
   */
  public static Optional<String> safe(String sourceId, String url) {
    // Whitespace is rejected before parsing, so input the URI parser would read differently is
    // never passed on.
    if (url == null || url.isBlank() || url.chars().anyMatch(Character::isWhitespace)) {
      return Optional.empty();
    }
    Set<String> suffixes = sourceId == null ? null : ALLOWED.get(sourceId);
    if (suffixes == null) {
      return Optional.empty();
    }
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      return Optional.empty();
    }
    String host = uri.getHost();
    // Only https is accepted; http, relative URLs and other schemes return empty.
    if (!"https".equals(uri.getScheme())
        || uri.getRawUserInfo() != null // userinfo host spoofing
        || host == null
        || host.contains("%")) { // percent-encoded dots: no safe decoding, reject
      return Optional.empty();
    }
    String lower = host.toLowerCase(Locale.ROOT);
    // The host is lowercased first because the allowed suffixes are all lowercase.
    for (String suffix : suffixes) {
      if (lower.equals(suffix) || lower.endsWith("." + suffix)) {
        // The original string is returned unchanged, not a re-serialized URI.
        return Optional.of(url);
      }
    }
    return Optional.empty();
  }
}
