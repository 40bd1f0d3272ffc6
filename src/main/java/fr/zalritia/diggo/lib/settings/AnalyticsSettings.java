package fr.zalritia.diggo.lib.settings;

/**
 * Optional Google Tag Manager settings. Off by default.
 */
public class AnalyticsSettings {

    /**
     * Off unless set; the container id alone has no effect on this flag.
     */
    private boolean enabled;
    /** Container public id, e.g. {@code GTM-XXXXXXX}. */
    private String gtmContainerId;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getGtmContainerId() {
        return gtmContainerId;
    }

    public void setGtmContainerId(String gtmContainerId) {
        this.gtmContainerId = gtmContainerId;
    }
}
