/*
 * Holds the eleven weights of the confidence score as mutable doubles, seeded with defaults by the
 * no-argument constructor. toConfig copies them by position into a ScoringConfig. Each setter
 * overwrites one default, so any field a caller leaves untouched reaches toConfig with its
 * constructor value.
 */
package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.proposal.ScoringConfig;

/**
 * Diggo settings: {@code scoring} — the weights of the confidence score. {@link #toConfig()} hands
 * the values over as a {@link ScoringConfig}.
 */
public class ScoringSettings {

    /**
     * No setter checks its range, so zero, negative or NaN weights are stored and passed on to
     * ScoringConfig unchanged.
     */
    private double titleExact;
    private double titleFuzzy;
    private double artistExact;
    private double artistFuzzy;
    private double genreBoost;
    private double bpmBoost;
    private double keyBoost;
    private double yearBoost;
    private double durationBoost;
    private double sigmaSec;
    private double minScore;

    /** Builds with the default scoring weights. */
    public ScoringSettings() {
        // With these defaults, the title and artist weights mirror each other: 3.0 for exact and
        // 2.0 for fuzzy. durationBoost matches the exact weights at 3.0, and keyBoost and
        // yearBoost are the smallest at 0.5.
        this.titleExact = 3.0;
        this.titleFuzzy = 2.0;
        this.artistExact = 3.0;
        this.artistFuzzy = 2.0;
        this.genreBoost = 1.0;
        this.bpmBoost = 1.0;
        this.keyBoost = 0.5;
        this.yearBoost = 0.5;
        this.durationBoost = 3.0;
        this.sigmaSec = 15.0;
        minScore = 1.0;
    }

    public double getTitleExact() {
        return titleExact;
    }

    public void setTitleExact(double titleExact) {
        this.titleExact = titleExact;
    }

    public double getTitleFuzzy() {
        return titleFuzzy;
    }

    public void setTitleFuzzy(double titleFuzzy) {
        this.titleFuzzy = titleFuzzy;
    }

    public double getArtistExact() {
        return artistExact;
    }

    public void setArtistExact(double artistExact) {
        this.artistExact = artistExact;
    }

    public double getArtistFuzzy() {
        return artistFuzzy;
    }

    public void setArtistFuzzy(double artistFuzzy) {
        this.artistFuzzy = artistFuzzy;
    }

    public double getGenreBoost() {
        return genreBoost;
    }

    public void setGenreBoost(double genreBoost) {
        this.genreBoost = genreBoost;
    }

    public double getBpmBoost() {
        return bpmBoost;
    }

    public void setBpmBoost(double bpmBoost) {
        this.bpmBoost = bpmBoost;
    }

    public double getKeyBoost() {
        return keyBoost;
    }

    public void setKeyBoost(double keyBoost) {
        this.keyBoost = keyBoost;
    }

    public double getYearBoost() {
        return yearBoost;
    }

    public void setYearBoost(double yearBoost) {
        this.yearBoost = yearBoost;
    }

    public double getDurationBoost() {
        return durationBoost;
    }

    public void setDurationBoost(double durationBoost) {
        this.durationBoost = durationBoost;
    }

    public double getSigmaSec() {
        return sigmaSec;
    }

    public void setSigmaSec(double sigmaSec) {
        this.sigmaSec = sigmaSec;
    }

    public double getMinScore() {
        return minScore;
    }

    /**
     * Like the other setters, this replaces the stored value outright and keeps no record of
     * whether a default was overridden.
     */
    public void setMinScore(double minScore) {
        this.minScore = minScore;
    }

    /** @return the scoring configuration built from these weights */
    public ScoringConfig toConfig() {
        // The argument order must match the ScoringConfig constructor's parameter order. All
        // eleven are doubles, so swapping two would still compile but would hand each weight to
        // the wrong parameter.
        return new ScoringConfig(titleExact, titleFuzzy, artistExact, artistFuzzy,
                genreBoost, bpmBoost, keyBoost, yearBoost, durationBoost, sigmaSec, minScore);
    }
}
