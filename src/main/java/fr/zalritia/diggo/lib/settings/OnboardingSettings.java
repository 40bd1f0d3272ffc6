package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted answers of the welcome dialog ({@code onboarding}): the DJ software and shops the
 * user named, the criteria they care about, the enrichment plugins they picked, and whether the
 * dialog was completed. {@link #getIntroCompleted()} is {@code null} until the dialog was
 * answered or dismissed.
 */
public class OnboardingSettings {

    private Boolean introCompleted;
    private List<String> software = new ArrayList<>();
    private String softwareOther;
    private List<String> shops = new ArrayList<>();
    private boolean shopsNone;
    private String shopsOther;
    private List<String> criteria = new ArrayList<>();
    private List<String> enrichPlugins = new ArrayList<>();

    public Boolean getIntroCompleted() {
        return introCompleted;
    }

    public void setIntroCompleted(Boolean introCompleted) {
        this.introCompleted = introCompleted;
    }

    public List<String> getSoftware() {
        return software;
    }

    public void setSoftware(List<String> software) {
        this.software = copy(software);
    }

    public String getSoftwareOther() {
        return softwareOther;
    }

    public void setSoftwareOther(String softwareOther) {
        this.softwareOther = softwareOther;
    }

    public List<String> getShops() {
        return shops;
    }

    public void setShops(List<String> shops) {
        this.shops = copy(shops);
    }

    public boolean isShopsNone() {
        return shopsNone;
    }

    public void setShopsNone(boolean shopsNone) {
        this.shopsNone = shopsNone;
    }

    public String getShopsOther() {
        return shopsOther;
    }

    public void setShopsOther(String shopsOther) {
        this.shopsOther = shopsOther;
    }

    public List<String> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<String> criteria) {
        this.criteria = copy(criteria);
    }

    public List<String> getEnrichPlugins() {
        return enrichPlugins;
    }

    public void setEnrichPlugins(List<String> enrichPlugins) {
        this.enrichPlugins = copy(enrichPlugins);
    }

    /** A fresh mutable copy; a null list becomes an empty one, so the getters never return null. */
    private static List<String> copy(List<String> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
