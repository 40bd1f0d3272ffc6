/*
 * Adds, reads and strips the provider prefix of qualified ids. qualify builds them, providerId
 * reads the part before the first colon, and opaque strips a known provider's prefix, rejecting
 * ids owned by another provider.
 */
package fr.zalritia.diggo.lib.library;

/**
 * Provider-qualified ids for libraries, folders, and playlists.
 *
 * <p>Format: {@code providerId:opaqueRawId} — e.g. {@code rekordbox:__root__},
 * {@code rekordbox:folder:D1}, {@code rekordbox:playlist:D1::E1}.</p>
 */
public final class LibraryIds {

    private LibraryIds() {
    }

    public static String qualify(String providerId, String opaque) {
        if (providerId == null || providerId.isBlank() || opaque == null) {
            throw new IllegalArgumentException("providerId and opaque are required");
        }
        // Idempotent: qualify("rekordbox", "rekordbox:folder:D1") returns the input unchanged
        // rather than doubling the prefix.
        if (opaque.startsWith(providerId + ":")) {
            return opaque;
        }
        return providerId + ":" + opaque;
    }

    public static String providerId(String qualified) {
        int colon = qualified.indexOf(':');
        // Rejects ids with no colon (index -1) or a leading colon (index 0).
        if (colon <= 0) {
            throw new IllegalArgumentException("Not a qualified library id: " + qualified);
        }
        // Takes text up to the first colon, so "rekordbox:playlist:D1::E1" gives "rekordbox".
        return qualified.substring(0, colon);
    }

    public static String opaque(String providerId, String qualified) {
        String prefix = providerId + ":";
        // The prefix must match exactly, including the colon.
        if (!qualified.startsWith(prefix)) {
            throw new IllegalArgumentException(
                    "Id " + qualified + " is not owned by provider " + providerId);
        }
        return qualified.substring(prefix.length());
    }
}
