package fr.zalritia.diggo.lib.alternatives;

import java.util.Locale;

/**
 * Closed set of version labels distinguished by the pipeline. Labels are shown only through
 * {@link #i18nKey()}.
 */
public enum VersionLabel {

    EXTENDED,
    CLUB_MIX,
    REMIX,
    DUB,
    EDIT,
    RADIO_EDIT,
    INSTRUMENTAL,
    ACAPELLA,
    VIP,
    REWORK,
    BOOTLEG,
    MASHUP,
    LIVE,
    ORIGINAL_MIX;

    /** The i18n key for this label; never display the enum name. */
    public String i18nKey() {
        // The key is derived from the constant name, so renaming a constant also changes its
        // translation key.
        return "alternatives.label." + name().toLowerCase(Locale.ROOT);
    }
}
