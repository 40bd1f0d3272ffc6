package fr.zalritia.diggo.lib.externalsource;

/** A connector logo resolved from a provider's declarations, in the two shapes
 *  a host template renders: an image ({@code <img>} — a same-origin path) or a
 *  Font Awesome icon ({@code <i class>}). Produced by {@link ProviderLogos}. */
public record ProviderLogo(Kind kind, String value) {

    /**
     * NONE is a real kind, not null, so templates can switch on it without a null check.
     */
    public enum Kind {
        /** A same-origin image path, e.g. {@code /static/plugins/<id>/logo.svg}. */
        IMAGE,
        /** A Font Awesome class chain, e.g. {@code fa-brands fa-youtube}. */
        FA,
        /** No logo is available (neither declared nor bundled): the host
         *  renders nothing instead of a broken image. */
        NONE,
    }

    /** Shared "no logo" value. */
    public static final ProviderLogo NONE = new ProviderLogo(Kind.NONE, "");

    /**
     * This normalization means that any NONE logo equals the NONE constant under record equality.
     */
    public ProviderLogo {
        // A null or NONE kind always normalizes to the canonical empty NONE;
        // other kinds never carry a null value.
        if (kind == null || kind == Kind.NONE) {
            kind = Kind.NONE;
            value = "";
        } else if (value == null) {
            value = "";
        }
    }

    /** {@code true} when no logo is available. */
    public boolean isNone() {
        return kind == Kind.NONE;
    }
}
