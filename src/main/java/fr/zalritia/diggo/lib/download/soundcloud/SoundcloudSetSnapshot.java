package fr.zalritia.diggo.lib.download.soundcloud;

import java.util.List;

/**
 * A SoundCloud set (playlist, album) as its ordered track list.
 *
 * @param name    the set's title
 * @param entries its tracks, in set order
 */
public record SoundcloudSetSnapshot(String name, List<Entry> entries) {

    /** One track of a set; title and uploader may be null. */
    public record Entry(String trackUrl, String title, String uploader) {
    }
}
