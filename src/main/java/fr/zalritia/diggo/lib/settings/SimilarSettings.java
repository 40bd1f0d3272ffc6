package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code similar}. The similar-track criteria last chosen in the editor, as the
 * choice tokens {@link fr.zalritia.diggo.core.SimilarCriteria#fromChoices} reads; the defaults match
 * {@link fr.zalritia.diggo.core.SimilarCriteria#defaults()}.
 */
public class SimilarSettings {

    private String bpm = "6";
    private String key = "exact";
    private String genre = "exact";
    private String year = "1";

    public String getBpm() { return bpm; }
    public void setBpm(String bpm) { this.bpm = bpm; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }

    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
}
