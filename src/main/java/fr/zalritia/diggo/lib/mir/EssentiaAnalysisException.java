package fr.zalritia.diggo.lib.mir;

import fr.zalritia.diggo.lib.DiggoException;

/// Reports that Essentia could not complete an audio track analysis.
public final class EssentiaAnalysisException extends DiggoException {

    /**
     * Message only, for failures without an underlying cause.
     */
    public EssentiaAnalysisException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as an I/O or process error.
     */
    public EssentiaAnalysisException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
