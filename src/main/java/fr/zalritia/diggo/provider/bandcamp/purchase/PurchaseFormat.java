package fr.zalritia.diggo.provider.bandcamp.purchase;

import java.util.Locale;
import java.util.Optional;

/**
 * The download formats Bandcamp offers for a purchase, under the keys of its download page
 * ({@code mp3-320}, {@code flac} …). Ogg Vorbis is offered too but the library cannot import it.
 */
public enum PurchaseFormat {
    /**
     * Declaration order is the fallback order in CookieBandcampPurchases.pick, so reordering
     * changes which file is downloaded. Extensions are shared: both MP3s give "mp3", ALAC and AAC
     * give "m4a".
     */
    MP3_320("mp3-320", "mp3", true),
    MP3_V0("mp3-v0", "mp3", true),
    FLAC("flac", "flac", true),
    ALAC("alac", "m4a", true),
    WAV("wav", "wav", true),
    AIFF_LOSSLESS("aiff-lossless", "aiff", true),
    AAC_HI("aac-hi", "m4a", true),
    /**
     * VORBIS stays listed so its key is still recognized; importable false keeps it from being
     * picked.
     */
    VORBIS("vorbis", "ogg", false);

    private final String key;
    private final String extension;
    private final boolean importable;

    PurchaseFormat(String key, String extension, boolean importable) {
        this.key = key;
        this.extension = extension;
        this.importable = importable;
    }

    /** Bandcamp's key for this format, as stored in {@code plugins.bandcamp.options.purchaseFormat}. */
    public String key() {
        return key;
    }

    /** The file extension of a downloaded track in this format, without the dot. */
    String extension() {
        return extension;
    }

    /** Whether a file in this format can be imported into the library. */
    public boolean importable() {
        return importable;
    }

    /** The format for a key, ignoring case and surrounding blanks; empty for null or unknown keys. */
    public static Optional<PurchaseFormat> fromKey(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so " FLAC " matches
        // "flac" everywhere.
        String wanted = key.strip().toLowerCase(Locale.ROOT);
        for (PurchaseFormat format : values()) {
            if (format.key.equals(wanted)) {
                return Optional.of(format);
            }
        }
        return Optional.empty();
    }

    /** The format used when none is chosen: MP3 320, the settings default. */
    public static PurchaseFormat defaultFormat() {
        return MP3_320;
    }
}
