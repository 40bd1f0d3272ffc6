package fr.zalritia.diggo.core;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.RenameAuto;

/**
 * Keeps {@code rename.auto} and the DiggoScore rename criteria aligned.
 */
public final class RenameAutoSync {

    private RenameAutoSync() {
    }

    /**
     * Applies a new {@code auto} mode and syncs the relocation and filesystem-clutter DiggoScore criteria:
     * <ul>
     *   <li><b>Never</b> → both off</li>
     *   <li><b>Ask / Always</b> from Never → both on</li>
     *   <li><b>Always</b> from Ask → relocation on only</li>
     * </ul>
     */
    public static void applyModeChange(DiggoSettings s, RenameAuto previous, RenameAuto next) {
        // A null previous mode is treated as Ask, so switching to Always only turns relocation on.
        RenameAuto before = previous == null ? RenameAuto.ASK : previous;
        s.getRename().setAutoMode(next);
        // Never wins first; Ask to Always only adds relocation and leaves filesystem clutter as it
        // was. Always to Ask changes no criteria.
        if (next == RenameAuto.NEVER) {
            setCriteria(s, false);
        } else if (before == RenameAuto.NEVER) {
            setCriteria(s, true);
        } else if (next == RenameAuto.ALWAYS) {
            DiggoscoreFamilySettings.setIncluded(s.getDiggoscore(), DiggoscoreFamily.RELOCATION, true);
        }
    }

    /**
     * Maps DiggoScore criteria back to {@code rename.auto} after a criteria-page save.
     * Only Never ↔ Ask/Always boundaries trigger a mode change; toggling Ask ↔ Always
     * via criteria is ignored (mode stays as configured on the rename page).
     */
    public static RenameAuto autoFor(RenameAuto current, boolean relocationOn) {
        // Relocation off always maps to Never, whatever the current mode.
        if (!relocationOn) {
            return RenameAuto.NEVER;
        }
        if (current == RenameAuto.NEVER) {
            return RenameAuto.ASK;
        }
        return current;
    }

    public static void applyDiggoscoreEdit(DiggoSettings s) {
        RenameAuto previous = s.getRename().autoMode();
        boolean relocationOn = DiggoscoreFamilySettings.isIncluded(s.getDiggoscore(), DiggoscoreFamily.RELOCATION);
        RenameAuto next = autoFor(previous, relocationOn);
        // Mode changes only on a Never boundary, so applyModeChange is not rerun and criteria the
        // user just saved are not overwritten.
        if (next != previous) {
            s.getRename().setAutoMode(next);
        }
    }

    private static void setCriteria(DiggoSettings s, boolean on) {
        DiggoscoreFamilySettings.setIncluded(s.getDiggoscore(), DiggoscoreFamily.RELOCATION, on);
        DiggoscoreFamilySettings.setIncluded(s.getDiggoscore(), DiggoscoreFamily.FILESYSTEM_CLUTTER, on);
    }
}
