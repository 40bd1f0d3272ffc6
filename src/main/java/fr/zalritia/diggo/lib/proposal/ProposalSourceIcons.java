package fr.zalritia.diggo.lib.proposal;

import java.util.Locale;

/**
 * A source icon is either CSS icon classes ("fa-brands fa-deezer") or an image address
 * ("/static/icons/catalogs/theaudiodb.svg"); this tells the two apart.
 */
public final class ProposalSourceIcons {

    private ProposalSourceIcons() {
    }

    /** True when the icon is an image path or URL rather than CSS classes. */
    public static boolean isImage(String icon) {
        if (icon == null || icon.isBlank()) {
            return false;
        }
        String s = icon.strip().toLowerCase(Locale.ROOT);
        return s.startsWith("/") || s.startsWith("http://") || s.startsWith("https://")
                || s.startsWith("data:image/");
    }
}
