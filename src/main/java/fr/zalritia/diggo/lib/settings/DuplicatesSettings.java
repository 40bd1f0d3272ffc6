package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Diggo settings: {@code duplicates} — the templates that decide which tracks count as duplicates
 * and how a duplicate group is shown, plus the fixed file locations of the duplicates screens.
 */
public class DuplicatesSettings {

    /** Template of the key that makes two tracks duplicates; {@code null} = the built-in one. */
    private String matchTemplate;

    /** Template of the label shown for a duplicate group; {@code null} = the built-in one. */
    private String showTemplate;

    public String getMatchTemplate() {
        return matchTemplate;
    }

    public void setMatchTemplate(String matchTemplate) {
        this.matchTemplate = matchTemplate;
    }

    public String getShowTemplate() {
        return showTemplate;
    }

    public void setShowTemplate(String showTemplate) {
        this.showTemplate = showTemplate;
    }

    /**
     * Directory that receives the files removed by a merge or a delete. Always
     * {@link DiggoPaths#trashDir()} — not configurable.
     */
    public Path trashDirPath() {
        // This is not a bean property (no get prefix and no setter), so DiggoSettingsWriter never
        // saves it.
        return DiggoPaths.trashDir();
    }

    /**
     * The "not duplicates" ignore-list file. Always {@link DiggoPaths#duplicateDismissalsFile()}
     * — not configurable.
     */
    public Path dismissalsPath() {
        // This is not a bean property either, so it never appears in the settings file.
        return DiggoPaths.duplicateDismissalsFile();
    }
}
