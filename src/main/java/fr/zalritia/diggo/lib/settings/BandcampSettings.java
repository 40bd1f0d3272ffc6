package fr.zalritia.diggo.lib.settings;

import java.util.Locale;

/**
 * Bandcamp plugin options.
 */
public class BandcampSettings {

    private boolean splitArtistTitle = true;
    private boolean removeComment = true;

    /**
     * Bandcamp format selected for purchases that may bring back more than one file type.
     */
    public static final String DEFAULT_PURCHASE_FORMAT = "mp3-320";
    private String purchaseFormat = DEFAULT_PURCHASE_FORMAT;

    public boolean isSplitArtistTitle() {
        return splitArtistTitle;
    }

    public void setSplitArtistTitle(boolean splitArtistTitle) {
        this.splitArtistTitle = splitArtistTitle;
    }

    /**
     * Whether to remove a {@code COMMENT} equal to the Bandcamp download URL.
     */
    public boolean isRemoveComment() {
        return removeComment;
    }

    public void setRemoveComment(boolean removeComment) {
        this.removeComment = removeComment;
    }

    /** Bandcamp code such as {@code mp3-320} or {@code flac}; blank or null falls back to the default. */
    public String getPurchaseFormat() {
        return purchaseFormat;
    }

    public void setPurchaseFormat(String purchaseFormat) {
        // Stored stripped and in lower case, so " FLAC " is kept as "flac".
        this.purchaseFormat = purchaseFormat == null || purchaseFormat.isBlank()
                ? DEFAULT_PURCHASE_FORMAT
                : purchaseFormat.strip().toLowerCase(java.util.Locale.ROOT);
    }
}
