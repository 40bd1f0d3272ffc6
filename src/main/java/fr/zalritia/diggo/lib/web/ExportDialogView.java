/*
 * Builds the flat maps that the export dialog's Mustache fragments read. One map serves the
 * preview fragment, the other the result fragment.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mustache view models for the export dialog fragments.
 */
final class ExportDialogView {

    private ExportDialogView() {
    }

    /** View model for the export-dialog fragment. */
    static Map<String, Object> preview(String title,
                                       String postUrl,
                                       String playlistName,
                                       int trackCount,
                                       String estimatedSize,
                                       List<Track> missingTracks,
                                       String missingBadge,
                                       String destDir,
                                       String primaryLabel,
                                       boolean actionLocked) {
        // Each key is the name the fragment template looks up. Values are stored as given, so null
        // arguments become null entries. The ints and the boolean are autoboxed.
        Map<String, Object> model = new HashMap<>();
        model.put("title", title);
        model.put("postUrl", postUrl);
        model.put("playlistName", playlistName);
        model.put("trackCount", trackCount);
        model.put("estimatedSize", estimatedSize);
        model.put("missingTracks", missingTracks);
        model.put("missingBadge", missingBadge);
        model.put("destDir", destDir);
        model.put("primaryLabel", primaryLabel);
        model.put("actionLocked", actionLocked);
        return model;
    }

    /** View model for the export-result fragment. */
    static Map<String, Object> result(String successMessage,
                                      String path,
                                      String destDir,
                                      int missingCount,
                                      List<String> missingTitles) {
        // The missing count and the missing titles are passed in separately, so nothing here
        // checks that they agree.
        Map<String, Object> model = new HashMap<>();
        model.put("successMessage", successMessage);
        model.put("path", path);
        model.put("destDir", destDir);
        model.put("missingCount", missingCount);
        model.put("missingTitles", missingTitles);
        return model;
    }
}
