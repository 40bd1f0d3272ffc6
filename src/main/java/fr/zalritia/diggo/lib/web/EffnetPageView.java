package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.provider.effnet.EffnetModelManifest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View model for the EffNet plugin settings page.
 *
 * <p>
 * The check list is derived from the {@link AudioStyleStatus} envelope. Once a
 * check fails, the checks after it are rendered as "not checked" rather than
 * as passed.
 */
public record EffnetPageView(List<Check> checks,
                             String modelsDir,
                             List<ManualFile> files,
                             String curlCommands,
                             boolean ready,
                             boolean canDownload,
                             EffnetModelsDownloadJob.Snapshot download) {

    /**
     * Binary mebibyte (1,048,576 bytes); sizeLabel uses it both as the MB threshold and as the
     * divisor.
     */
    private static final long MIB = 1024 * 1024;
    // Self-triage order: a failure at one index leaves the later ones unchecked.
    private static final String[] CHECK_IDS = {"platform", "ffmpeg", "models", "runtime"};

    public enum State { OK, FAILED, UNCHECKED }

    /** One self-triage row. */
    public record Check(String id, String label, State state, String text) {}

    public record ManualFile(String name, String url, String size) {}

    /**
     * Builds the view from the current status envelope, the resolved models
     * dir, the manifest and (optionally) the background download job's
     * current snapshot.
     */
    public static EffnetPageView of(AudioStyleStatus status,
                                    Path modelsDir,
                                    List<EffnetModelManifest.Entry> manifest,
                                    EffnetModelsDownloadJob.Snapshot downloadSnapshot) {
        // Index of the first failed check, or -1 when ready; every check before it is shown as OK.
        int failing = failingIndex(status);
        List<Check> checks = new ArrayList<>();
        for (int i = 0; i < CHECK_IDS.length; i++) {
            String id = CHECK_IDS[i];
            String label = Messages.t("settings.plugins.effnet.check." + id);
            // At the failing index the row carries the failure text, and every row after it is
            // UNCHECKED rather than OK.
            if (failing >= 0 && i >= failing) {
                checks.add(i == failing
                        ? new Check(id, label, State.FAILED, failText(status))
                        : new Check(id, label, State.UNCHECKED,
                        Messages.t("settings.plugins.effnet.check.unchecked")));
            } else {
                checks.add(new Check(id, label, State.OK, okText(id, modelsDir)));
            }
        }

        boolean ready = status.ready();
        // Downloading models cannot help on an unsupported platform, so the button is offered only
        // for other not-ready reasons.
        boolean canDownload = !ready && !"unsupported-platform".equals(status.reasonKey());

        List<ManualFile> files = new ArrayList<>();
        for (EffnetModelManifest.Entry entry : manifest) {
            files.add(new ManualFile(entry.name(), entry.url(), sizeLabel(entry.size())));
        }

        // Lists are copied so the view cannot change if the builders are reused later.
        return new EffnetPageView(
                List.copyOf(checks),
                modelsDir.toString(),
                List.copyOf(files),
                curlCommands(modelsDir, manifest),
                ready,
                canDownload,
                downloadSnapshot != null ? downloadSnapshot
                        : new EffnetModelsDownloadJob.Snapshot(
                        EffnetModelsDownloadJob.State.IDLE, "", 0, -1, "")
        );
    }

    /** -1 when the status is ready. */
    private static int failingIndex(AudioStyleStatus status) {
        if (status.ready()) return -1;
        // These keys must stay in step with CHECK_IDS: platform is 0, ffmpeg 1, models 2, runtime
        // 3.
        return switch (status.reasonKey()) {
            case "unsupported-platform" -> 0;
            case "no-ffmpeg" -> 1;
            case "models-missing", "models-corrupt" -> 2;
            // Any other reason key counts as a runtime failure.
            default -> 3;
        };
    }

    private static String okText(String id, Path modelsDir) {
        return switch (id) {
            case "platform" -> Messages.t("settings.plugins.effnet.ok.platform");
            case "ffmpeg" -> Messages.t("settings.plugins.effnet.ok.ffmpeg");
            case "models" -> Messages.t("settings.plugins.effnet.ok.models", modelsDir.toString());
            default -> Messages.t("settings.plugins.effnet.ok.runtime");
        };
    }

    private static String failText(AudioStyleStatus status) {
        // Unknown reason keys fall back to the runtime-unavailable message so there is always a
        // translation key.
        String key = switch (status.reasonKey()) {
            case "unsupported-platform", "no-ffmpeg", "models-missing", "models-corrupt" ->
                    status.reasonKey();
            default -> "runtime-unavailable";
        };
        // The no-ffmpeg message takes no details argument, unlike the other failure messages.
        if ("no-ffmpeg".equals(key)) {
            return Messages.t("settings.plugins.effnet.fail.no-ffmpeg");
        }
        return Messages.t("settings.plugins.effnet.fail." + key,
                String.join(", ", status.details()));
    }

    /** Sizes of 1 MiB and more render in MB, smaller ones in whole KB rounded up. */
    static String sizeLabel(long bytes) {
        if (bytes >= MIB) {
            // Locale.ROOT keeps the decimal point regardless of the server locale; for example
            // 1,572,864 bytes gives "1.5 MB".
            return String.format(Locale.ROOT, "%.1f MB", bytes / (double) MIB);
        }
        // Ceiling division, with at least 1 KB, so 0 bytes gives "1 KB" and 1025 bytes gives "2
        // KB".
        return Math.max(1L, (bytes + 1023) / 1024) + " KB";
    }

    private static String curlCommands(Path modelsDir, List<EffnetModelManifest.Entry> manifest) {
        List<String> lines = new ArrayList<>();
        // Paths are double-quoted so a models dir containing spaces still works when pasted into a
        // shell.
        lines.add("mkdir -p \"" + modelsDir + "\"");
        for (EffnetModelManifest.Entry entry : manifest) {
            // -L follows redirects; each file is written under the models dir using the manifest's
            // name.
            lines.add("curl -L -o \"" + modelsDir.resolve(entry.name()) + "\" \"" + entry.url() + "\"");
        }
        return String.join("\n", lines);
    }
}
