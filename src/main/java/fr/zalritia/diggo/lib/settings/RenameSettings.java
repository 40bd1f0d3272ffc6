package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Diggo settings: {@code rename} — the naming template, the {@code rename.auto} mode, the optional
 * root directory and the extra directories searched when relocating moved files.
 */
public class RenameSettings {

    /** The naming template. */
    private String template;
    /** The {@code rename.auto} mode, unknown reads as {@code ask}. */
    private String auto;
    /** The optional root directory, {@code null} = the default music directory. */
    private String rootDir;

    /**
     * The optional extra directories scanned when relocating moved files. Each configured directory
     * is expanded like {@link #getRootDir}.
     */
    private List<String> relocateSearchDirs;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    /**
     * @return the {@code rename.auto} mode, tolerant: an unknown value reads as {@link
     * RenameAuto#ASK}
     */
    public RenameAuto autoMode() {
        return RenameAuto.parse(auto);
    }

    /**
     * Sets the {@code rename.auto} mode.
     *
     * @param mode the mode, stored as its canonical value
     */
    public void setAutoMode(RenameAuto mode) {
        // Stores the lower-case form so the YAML round-trips through parse.
        this.auto = mode == null ? null : mode.yamlValue();
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public List<String> getRelocateSearchDirs() {
        return relocateSearchDirs;
    }

    public void setRelocateSearchDirs(List<String> relocateSearchDirs) {
        this.relocateSearchDirs = relocateSearchDirs;
    }

    /**
     * The expanded {@code rename.root_dir}, or {@code null} when none is configured.
     */
    public Path rootDirOrNull() {
        return expandDir(rootDir);
    }

    /**
     * The search roots of the moved-file relocation scan: the music root (the configured root or
     * the default music directory, when it exists) plus every existing extra directory of
     * {@link #relocateSearchDirs}. Deduplicated in declaration order.
     */
    public List<Path> relocateScanRoots() {
        LinkedHashSet<Path> roots = new LinkedHashSet<>();
        Path music = effectiveMusicRoot();
        // The music root is skipped when it is not an existing directory, such as when it has not
        // been created yet.
        if (Files.isDirectory(music)) {
            roots.add(music.toAbsolutePath().normalize());
        }

        if (relocateSearchDirs != null) {
            for (String raw : relocateSearchDirs) {
                Path dir = expandDir(raw);
                if (dir != null && Files.isDirectory(dir)) {
                    roots.add(dir.toAbsolutePath().normalize());
                }
            }
        }

        // Paths are made absolute and normalized before they enter the set, so two spellings of
        // one directory collapse into a single entry.
        return List.copyOf(roots);
    }

    /**
     * The existing extra search directories, excluding the music root.
     */
    public List<Path> relocateExtraSearchDirs() {
        LinkedHashSet<Path> dirs = new LinkedHashSet<>();
        Path musicAbs = effectiveMusicRoot().toAbsolutePath().normalize();
        if (relocateSearchDirs != null) {
            for (String raw : relocateSearchDirs) {
                Path dir = expandDir(raw);
                if (dir != null && Files.isDirectory(dir)) {
                    Path abs = dir.toAbsolutePath().normalize();
                    // Compared after normalization, so an extra entry that names the music root is
                    // dropped here.
                    if (!abs.equals(musicAbs)) {
                        dirs.add(abs);
                    }
                }
            }
        }

        return List.copyOf(dirs);
    }

    private Path effectiveMusicRoot() {
        Path configured = rootDirOrNull();
        return configured != null ? configured : DiggoPaths.musicDiggoDir();
    }

    /**
     * @return the relocation search directories one per line, empty when none configured
     */
    public String relocateSearchDirsText() {
        return relocateSearchDirs == null || relocateSearchDirs.isEmpty()
                ? ""
                : String.join("\n", relocateSearchDirs);
    }

    /**
     * Sets the relocation search directories from text (one directory per line, blank lines
     * dropped; empty stores {@code null}).
     *
     * @param text the text content
     */
    public void setRelocateSearchDirsFromText(String text) {
        if (text == null || text.isBlank()) {
            this.relocateSearchDirs = null;
            return;
        }

        List<String> dirs = new ArrayList<>();
        // The pattern \R splits on any line break, so CRLF and LF input both work.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                dirs.add(trimmed);
            }
        }

        // Lines that were all blank give null, matching the empty-text case.
        this.relocateSearchDirs = dirs.isEmpty() ? null : dirs;
    }

    private static Path expandDir(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // Every "~" in the string is replaced, not only a leading one.
        return Path.of(raw.replace("~", System.getProperty("user.home")));
    }
}
