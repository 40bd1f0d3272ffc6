package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.AudioQuality;

/**
 * Centralises the CSS class, icon path, and tooltip text for the
 * {@link AudioQuality} signal so templates stay free of inline threshold logic.
 *
 * <p>Methods are pure and null-safe: a null quality is treated as
 * {@link AudioQuality#UNKNOWN UNKNOWN}.
 */
public final class AudioQualityView {

    private AudioQualityView() {
    }

    /**
     * @return the {@code audio-quality-signal--&lt;name&gt;} CSS class for the quality
     */
    public static String cssClass(AudioQuality quality) {
        // A null quality maps to UNKNOWN, so every switch below is exhaustive and never throws.
        AudioQuality level = quality != null ? quality : AudioQuality.UNKNOWN;
        return switch (level) {
            case LOW -> "audio-quality-signal--low";
            case MEDIUM -> "audio-quality-signal--medium";
            case HIGH -> "audio-quality-signal--high";
            case MAX -> "audio-quality-signal--max";
            case UNKNOWN -> "audio-quality-signal--unknown";
        };
    }

    /**
     * @return static-asset path of the SVG icon for the quality
     */
    public static String iconSrc(AudioQuality quality) {
        AudioQuality level = quality != null ? quality : AudioQuality.UNKNOWN;
        String name = switch (level) {
            case LOW -> "low";
            case MEDIUM -> "medium";
            case HIGH -> "high";
            case MAX -> "max";
            case UNKNOWN -> "unknown";
        };
        return "/static/icons/audio-quality/" + name + ".svg";
    }

    /**
     * @return the tooltip text for a single track. Falls back to the short
     *     label when {@code kbps} is {@code null} or not positive.
     */
    public static String tooltip(AudioQuality quality, Integer kbpsOrNull) {
        AudioQuality level = quality != null ? quality : AudioQuality.UNKNOWN;
        return switch (level) {
            // A zero, negative or null bitrate falls back to the short label instead of showing a
            // meaningless number.
            case LOW -> kbpsOrNull != null && kbpsOrNull > 0
                    ? Messages.t("audio_quality.tooltip.low", kbpsOrNull)
                    : Messages.t("audio_quality.tooltip.low_short");
            case MEDIUM -> kbpsOrNull != null && kbpsOrNull > 0
                    ? Messages.t("audio_quality.tooltip.medium", kbpsOrNull)
                    : Messages.t("audio_quality.tooltip.medium_short");
            case HIGH -> kbpsOrNull != null && kbpsOrNull > 0
                    ? Messages.t("audio_quality.tooltip.high", kbpsOrNull)
                    : Messages.t("audio_quality.tooltip.high_short");
            case MAX -> kbpsOrNull != null && kbpsOrNull > 0
                    ? Messages.t("audio_quality.tooltip.max", kbpsOrNull)
                    : Messages.t("audio_quality.tooltip.max_short");
            // UNKNOWN ignores the bitrate even when one is given.
            case UNKNOWN -> Messages.t("audio_quality.tooltip.unknown");
        };
    }

    /**
     * @return the median tooltip for the playlist header; the unknown variant
     *     when {@code medianKbpsOrNull} is {@code null} or not positive.
     */
    public static String playlistMedianTooltip(Integer medianKbpsOrNull) {
        // A zero or negative median is treated as unknown, the same as null.
        if (medianKbpsOrNull != null && medianKbpsOrNull > 0) {
            return Messages.t("audio_quality.tooltip.median", medianKbpsOrNull);
        }
        return Messages.t("audio_quality.tooltip.median_unknown");
    }
}
