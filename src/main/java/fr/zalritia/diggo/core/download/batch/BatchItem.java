package fr.zalritia.diggo.core.download.batch;

import java.util.Objects;

/**
 * One track fed to a batch, with its library judgement, the decision proposed
 * in the preview and whether the prefetch cache already holds its file.
 *
 * <p>{@code sourceId} identifies where the track comes from; the per-source
 * download budget is keyed on it.
 *
 * @param trackId  track identifier in the batch store
 * @param title    display label
 * @param artist   display artist ({@code ""} when unknown)
 * @param sourceId identifier of the track's source
 * @param status   library judgement computed from the track's metadata
 * @param choice   the decision proposed in the preview; the user may have flipped
 *                 it. A {@code SKIP} is recorded as skipped without download
 * @param inCache  whether the prefetch cache already holds the file — a cache hit
 *                 skips the download entirely
 */
public record BatchItem(String trackId, String title, String artist, String sourceId, LibraryStatus status,
                        BatchChoice choice, boolean inCache) {

    public BatchItem {
        // trackId keys the store's maps and the ".part" file name, so it must carry text.
        requireText(trackId, "trackId");
        requireText(title, "title");
        // The per-source throttle is keyed on sourceId, so a blank one is rejected.
        requireText(sourceId, "sourceId");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(choice, "choice");
        // Blank or null artist becomes "" so logs and display show an empty quoted value instead
        // of null.
        artist = artist == null || artist.isBlank() ? "" : artist;
    }

    private static void requireText(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }
}
