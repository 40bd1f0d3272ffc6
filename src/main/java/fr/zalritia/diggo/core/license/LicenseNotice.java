package fr.zalritia.diggo.core.license;

/** What the licence banner has to tell, if anything. */
public enum LicenseNotice {
    /** Nothing to surface. */
    NONE,
    /** The licence server could not be reached at the last check. */
    OFFLINE,
    /** The key is no longer valid (expired, revoked or disabled): back to Bedroom. */
    LAPSED,
    /** This machine's activation was released elsewhere: back to Bedroom. */
    FREED
}
