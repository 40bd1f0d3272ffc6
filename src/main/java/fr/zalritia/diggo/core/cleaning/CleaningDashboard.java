package fr.zalritia.diggo.core.cleaning;

import java.util.List;

/** View model of the Cleaning page: ordered sections of {@link CleaningIssue}s. */
public record CleaningDashboard(List<Section> sections) {

    public record Section(String title, List<CleaningIssue> issues) {
        public Section {
            // Defensive copy; List.copyOf also rejects a null list or null issue.
            issues = List.copyOf(issues);
        }
    }

    public CleaningDashboard {
        // Fixes the section order at construction; a null list or section throws.
        sections = List.copyOf(sections);
    }
}
