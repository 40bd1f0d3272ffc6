package fr.zalritia.diggo.core.license;

/**
 * Answer of a {@link LicenseApi} call: success with the key's licence (or none), or a refusal with its
 * reason. {@code failure} tells a refusal apart from an unknown key and from a server that could not be
 * reached.
 */
public record LicenseApiResult(boolean ok, String reason, RemoteLicense license, Failure failure) {

    /** Why a call did not succeed. */
    public enum Failure { NONE, REFUSED, NOT_FOUND, UNREACHABLE }

    /** A success ({@code ok}) or a plain refusal. */
    public LicenseApiResult(boolean ok, String reason, RemoteLicense license) {
        // Every failed result built here counts as REFUSED. Unknown keys and unreachable servers
        // need their own factories to be told apart.
        this(ok, reason, license, ok ? Failure.NONE : Failure.REFUSED);
    }

    /** The server could not be reached or gave no usable answer. */
    public static LicenseApiResult unreachable(String reason) {
        return new LicenseApiResult(false, reason, null, Failure.UNREACHABLE);
    }

    /** The key (or its activation) is unknown to the server. */
    public static LicenseApiResult notFound(String reason) {
        return new LicenseApiResult(false, reason, null, Failure.NOT_FOUND);
    }

    public boolean unreachable() {
        return failure == Failure.UNREACHABLE;
    }

    public boolean notFound() {
        return failure == Failure.NOT_FOUND;
    }
}
