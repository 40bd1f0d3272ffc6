/*
 * Carries the outcome of applying a settings panel's submitted values: either a success holding a
 * new path or a list of extra roots, or a failure holding a message. Instances come only from the
 * three static factories, and the accessors wrap absent fields in Optional so callers test for
 * presence rather than null.
 */
package fr.zalritia.diggo.lib.library;

import java.util.List;
import java.util.Optional;

/**
 * Result of settings apply: either success with a design-column update, or an error message.
 */
public final class LibrarySettingsApplyResult {

    private final boolean success;
    private final String errorMessage;
    private final String rekordboxPath;
    private final List<String> extraRoots;

    private LibrarySettingsApplyResult(boolean success, String errorMessage, String rekordboxPath, List<String> extraRoots) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.rekordboxPath = rekordboxPath;
        this.extraRoots = extraRoots;
    }

    public static LibrarySettingsApplyResult okRekordboxPath(String path) {
        return new LibrarySettingsApplyResult(true, null, path, null);
    }

    public static LibrarySettingsApplyResult okExtraRoots(List<String> roots) {
        // A null list becomes an empty list, and the stored list is an unmodifiable copy, so later
        // changes to the caller's list do not reach this result.
        List<String> copy = roots == null ? List.of() : List.copyOf(roots);
        return new LibrarySettingsApplyResult(true, null, null, copy);
    }

    public static LibrarySettingsApplyResult error(String message) {
        return new LibrarySettingsApplyResult(false, message, null, null);
    }

    public boolean success() {
        return success;
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    public Optional<String> rekordboxPath() {
        return Optional.ofNullable(rekordboxPath);
    }

    public Optional<List<String>> extraRoots() {
        return Optional.ofNullable(extraRoots);
    }
}
