/*
 * Returns a track's cover bytes, reading library artwork for local artwork URLs and fetching any
 * other URL; null for a blank URL or an unknown track.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.library.TrackLibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves member cover bytes for the duplicate-merge preview.
 */
public final class DuplicateMergeArtwork {

    private static final Pattern LOCAL_ARTWORK = Pattern.compile("/artwork/([^/?#]+)");

    public static byte[] resolveBytes(String artworkUrl, TrackLibrary library) {
        if (artworkUrl == null || artworkUrl.isBlank()) return null;
        Matcher m = LOCAL_ARTWORK.matcher(artworkUrl);
        // "/api/artwork/abc?s=1" yields id "abc"; the id stops at the next slash, "?" or "#".
        if (m.find()) {
            return library.trackById(m.group(1))
                    .map(ArtworkLoader::load)
                    .orElse(null);
        }
        return ArtworkLoader.fromUrl(artworkUrl);
    }
}
