package fr.zalritia.diggo.core.license;

/** The licence server's key endpoints. */
public interface LicenseApi {

    /** Activates {@code licenseKey} for this installation, labelled {@code label}. */
    LicenseApiResult activate(String licenseKey, String label);

    /** Validates {@code licenseKey}, for the activation {@code activationId} when known. */
    LicenseApiResult validate(String licenseKey, String activationId);

    /** Releases the activation {@code activationId} of {@code licenseKey}. */
    LicenseApiResult deactivate(String licenseKey, String activationId);
}
