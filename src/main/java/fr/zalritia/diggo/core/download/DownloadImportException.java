package fr.zalritia.diggo.core.download;

import fr.zalritia.diggo.wiring.DownloadersFactory;

import java.util.Optional;

/**
 * Raised when a download import cannot proceed. It may carry the diagnosis of
 * an unsupported request, in which case its message is the diagnosis' English
 * message.
 */
public class DownloadImportException extends RuntimeException {

    /**
     * Null for the message-only constructors, which is why the accessor wraps it in an Optional.
     */
    private final DownloadersFactory.UnsupportedDiagnosis diagnosis;

    public DownloadImportException(String message) {
        this(message, null, null);
    }

    public DownloadImportException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public DownloadImportException(DownloadersFactory.UnsupportedDiagnosis diagnosis) {
        // The diagnosis must be non-null here; its English message becomes the exception message
        // and it stays retrievable through diagnosis().
        this(diagnosis.englishMessage(), null, diagnosis);
    }

    private DownloadImportException(String message, Throwable cause,
                                    DownloadersFactory.UnsupportedDiagnosis diagnosis) {
        super(message, cause);
        this.diagnosis = diagnosis;
    }

    /** The diagnosis this exception was built from; empty for plain message errors. */
    public Optional<DownloadersFactory.UnsupportedDiagnosis> diagnosis() {
        return Optional.ofNullable(diagnosis);
    }
}
