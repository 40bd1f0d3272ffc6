package fr.zalritia.diggo.lib.settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Notification settings: the type ids the user muted. Entries are stripped,
 * blank ones dropped and duplicates removed.
 */
public class NotificationsSettings {
    private List<String> muted = new ArrayList<>();

    public List<String> getMuted() { return muted; }
    public void setMuted(final List<String> muted) {
        final LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (muted != null) {
            for (final String id : muted) {
                if (id != null && !id.isBlank()) {
                    normalized.add(id.strip());
                }
            }
        }
        this.muted = new ArrayList<>(normalized);
    }
}
