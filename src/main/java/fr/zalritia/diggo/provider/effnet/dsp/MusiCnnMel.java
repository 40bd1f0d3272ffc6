package fr.zalritia.diggo.provider.effnet.dsp;

/**
 * The mel-spectrogram front end of the MusiCNN / EffNet-Discogs models, for 16 kHz mono audio:
 * 512-sample Hann frames every 256 samples, the power spectrum, 96 Slaney mel bands from 0 to
 * 8 kHz (unit-area triangles), then {@code log10(1 + 10000 * x)}.
 *
 * <p>Frames start at sample 0 and only whole frames are kept. Thread-safe: the filter bank and
 * window are computed once and only read afterwards.
 */
public final class MusiCnnMel {

    private static final int SAMPLE_RATE = 16_000;
    private static final int FRAME_SIZE = 512;
    private static final int HOP_SIZE = 256;
    static final int BANDS = 96;

    /**
     * 257 bins: a real 512-point input gives a symmetric spectrum, so bins 0 to 256 (0 Hz to 8
     * kHz, 31.25 Hz apart) hold all of it.
     */
    private static final int BINS = FRAME_SIZE / 2 + 1;
    private static final double LOW_HZ = 0.0;
    private static final double HIGH_HZ = 8_000.0;

    /**
     * Built once and only read by frames(), whose working buffers are local, so one instance can
     * serve concurrent callers.
     */
    private final float[] window = hann(FRAME_SIZE);
    /** Per band: the first bin it covers and its weights from there. */
    private final int[] firstBin = new int[BANDS];
    private final float[][] weights = new float[BANDS][];

    public MusiCnnMel() {
        buildFilterBank();
    }

    /**
     * The log-compressed mel frames of {@code pcm}, one row of {@link #BANDS} values per frame;
     * empty when the audio is shorter than one frame.
     */
    public float[][] frames(float[] pcm) {
        if (pcm == null || pcm.length < FRAME_SIZE) {
            return new float[0][];
        }
        // e.g. one second, 16000 samples: 1 + (16000 - 512) / 256 = 61 frames; the last 128
        // samples are dropped.
        int count = 1 + (pcm.length - FRAME_SIZE) / HOP_SIZE;
        float[][] out = new float[count][];
        double[] re = new double[FRAME_SIZE];
        double[] im = new double[FRAME_SIZE];
        double[] power = new double[BINS];
        for (int f = 0; f < count; f++) {
            int start = f * HOP_SIZE;
            // im is reset on every frame because fft overwrites both arrays in place.
            for (int i = 0; i < FRAME_SIZE; i++) {
                re[i] = pcm[start + i] * window[i];
                im[i] = 0.0;
            }
            fft(re, im);
            for (int k = 0; k < BINS; k++) {
                power[k] = re[k] * re[k] + im[k] * im[k];
            }
            float[] row = new float[BANDS];
            for (int b = 0; b < BANDS; b++) {
                float[] w = weights[b];
                int from = firstBin[b];
                double sum = 0.0;
                for (int j = 0; j < w.length; j++) {
                    sum += w[j] * power[from + j];
                }
                // An all-zero band gives log10(1) = 0, so silence maps to 0, never to minus
                // infinity.
                row[b] = (float) Math.log10(1.0 + 10_000.0 * sum);
            }
            out[f] = row;
        }
        return out;
    }

    /** Slaney triangles on the FFT bin frequencies, each scaled to unit area (2 / width). */
    private void buildFilterBank() {
        double lowMel = hzToMel(LOW_HZ);
        double highMel = hzToMel(HIGH_HZ);
        // 98 edges evenly spaced in mel; band b spans edges b to b + 2, so neighbouring triangles
        // overlap by half.
        double[] edges = new double[BANDS + 2];
        for (int i = 0; i < edges.length; i++) {
            // Below 1 kHz the edges land about 31 Hz apart, close to the 31.25 Hz bin spacing, so
            // the lowest bands cover one bin or none.
            edges[i] = melToHz(lowMel + (highMel - lowMel) * i / (BANDS + 1));
        }
        for (int b = 0; b < BANDS; b++) {
            double left = edges[b];
            double center = edges[b + 1];
            double right = edges[b + 2];
            // Width is in Hz, so the wide high bands get lower peaks and every triangle keeps the
            // same area.
            double norm = 2.0 / (right - left);
            float[] row = new float[BINS];
            int first = -1;
            int last = -1;
            for (int k = 0; k < BINS; k++) {
                double hz = (double) k * SAMPLE_RATE / FRAME_SIZE;
                double rising = (hz - left) / (center - left);
                double falling = (right - hz) / (right - center);
                double w = Math.max(0.0, Math.min(rising, falling));
                if (w > 0.0) {
                    row[k] = (float) (w * norm);
                    if (first < 0) {
                        first = k;
                    }
                    last = k;
                }
            }
            // A band too narrow to cover any bin stays silent.
            if (first < 0) {
                firstBin[b] = 0;
                weights[b] = new float[0];
            } else {
                firstBin[b] = first;
                // Only the non-zero span is stored so frames() skips the zero weights.
                weights[b] = java.util.Arrays.copyOfRange(row, first, last + 1);
            }
        }
    }

    /** Slaney's mel scale: linear below 1 kHz, logarithmic above. */
    private static double hzToMel(double hz) {
        double fSp = 200.0 / 3.0;
        double minLogHz = 1000.0;
        double minLogMel = minLogHz / fSp;
        // 66.67 Hz per mel puts 1 kHz at 15 mel; 8 kHz maps to about 45.25 mel.
        double logStep = Math.log(6.4) / 27.0;
        return hz < minLogHz ? hz / fSp : minLogMel + Math.log(hz / minLogHz) / logStep;
    }

    /**
     * Exact inverse of hzToMel with the same constants; the two must change together.
     */
    private static double melToHz(double mel) {
        double fSp = 200.0 / 3.0;
        double minLogHz = 1000.0;
        double minLogMel = minLogHz / fSp;
        double logStep = Math.log(6.4) / 27.0;
        return mel < minLogMel ? mel * fSp : minLogHz * Math.exp(logStep * (mel - minLogMel));
    }

    /** The periodic Hann window, unnormalized. */
    private static float[] hann(int size) {
        float[] w = new float[size];
        for (int i = 0; i < size; i++) {
            // Divides by size, not size - 1: the periodic form, whose last sample is not 0.
            w[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / size));
        }
        return w;
    }

    /** In-place iterative radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2.0 * Math.PI / len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double curRe = 1.0;
                double curIm = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double tRe = re[b] * curRe - im[b] * curIm;
                    double tIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    double next = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = next;
                }
            }
        }
    }
}
