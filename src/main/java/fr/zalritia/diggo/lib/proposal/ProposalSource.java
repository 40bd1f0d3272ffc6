package fr.zalritia.diggo.lib.proposal;

import java.util.Locale;

/**
 * Where a proposal comes from: the source's display name and icon, the link to the result on the
 * source, the result's id there, and the source's stable id.
 *
 * @param name       display name (e.g. "Deezer")
 * @param iconClass  icon CSS classes or icon path
 * @param pageUrl    link to the result on the source; null when not exposed
 * @param externalId the result's id on the source ("" when unknown)
 * @param id         stable source id, trimmed and lower-cased; derived from the name when blank
 */
public record ProposalSource(String name, String iconClass, String pageUrl, String externalId, String id) {

    public ProposalSource {
        // A given id is trimmed and lower-cased, so "Deezer " and "deezer" name the same source. A
        // blank id falls back to one derived from the name.
        id = id != null && !id.isBlank() ? id.trim().toLowerCase(Locale.ROOT) : deriveId(name);
    }

    /**
     * The stable id of a source known only by its display name: lower-cased with the root locale,
     * keeping letters and digits only ("TheAudioDB" gives "theaudiodb"). {@code null} gives "".
     */
    public static String deriveId(String name) {
        if (name == null) {
            return "";
        }
        // \p{L} and \p{N} keep accented letters and non-Latin digits. Spaces and punctuation go,
        // so "Music Brainz!" gives "musicbrainz".
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
