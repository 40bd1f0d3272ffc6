package fr.zalritia.diggo.provider.effnet.dsp;

/**
 * Cuts mel frames into the EffNet-Discogs input patches: 128 consecutive frames of
 * {@link MusiCnnMel#BANDS} bands, one patch every 62 frames; a trailing partial patch is dropped.
 */
public final class Patches {

    /**
     * At 62.5 frames a second (16 kHz, hop 256) a patch covers about 2.05 s and starts about 1 s
     * after the previous one.
     */
    private static final int PATCH_FRAMES = 128;
    private static final int PATCH_HOP = 62;

    private Patches() {
    }

    /** How many whole patches {@code frameCount} frames give; 0 when shorter than one patch. */
    public static int count(int frameCount) {
        // e.g. 190 frames: 1 + (190 - 128) / 62 = 2 patches.
        return frameCount < PATCH_FRAMES ? 0 : 1 + (frameCount - PATCH_FRAMES) / PATCH_HOP;
    }

    /**
     * The patches laid out one after the other, each frame by frame, as the {n, 128, 96} input
     * tensor reads them.
     */
    public static float[] cut(float[][] frames) {
        // Each row must hold at least BANDS values, as MusiCnnMel rows do.
        int count = count(frames.length);
        int bands = MusiCnnMel.BANDS;
        float[] flat = new float[count * PATCH_FRAMES * bands];
        int pos = 0;
        for (int p = 0; p < count; p++) {
            int start = p * PATCH_HOP;
            for (int f = 0; f < PATCH_FRAMES; f++) {
                System.arraycopy(frames[start + f], 0, flat, pos, bands);
                pos += bands;
            }
        }
        return flat;
    }
}
