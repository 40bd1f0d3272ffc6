package fr.zalritia.diggo.provider.bandcamp.collection;

/**
 * The fan behind the cookie, from {@code collection_summary}.
 *
 * @param fanId the numeric fan id, the key every other call of this API runs on
 * @param username the handle (the {@code /<username>} profile path), null when
 *        Bandcamp did not report it
 * @param url the profile url, as the site gave it
 */
public record FanSummary(long fanId, String username, String url) {
}
