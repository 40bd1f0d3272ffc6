/*
 * Initializes NewPipe once with a downloader over the first HttpClient passed in, using
 * double-checked locking on a volatile flag; later calls, even with another client, do nothing.
 */
package fr.zalritia.diggo.lib.download.soundcloud;

import java.net.http.HttpClient;

import org.schabi.newpipe.extractor.NewPipe;

public final class NewPipeBootstrap {

    private static volatile boolean initialized = false;
    private static final Object INIT_LOCK = new Object();

    private NewPipeBootstrap() {
    }

    public static void ensureInitialized(HttpClient http) {
        if (initialized) {
            return;
        }
        synchronized (INIT_LOCK) {
            if (!initialized) {
                NewPipe.init(new JdkNewPipeDownloader(http));
                initialized = true;
            }
        }
    }
}
