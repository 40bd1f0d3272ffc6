/*
 * Installs NewPipe's global downloader at most once per JVM, whichever HttpClient arrives first.
 */
package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.download.soundcloud.JdkNewPipeDownloader;

import java.net.http.HttpClient;

import org.schabi.newpipe.extractor.NewPipe;

/**
 * One-time initializer for NewPipeExtractor's global {@link NewPipe} state.
 */
public final class NewPipeBootstrap {

    private static volatile boolean initialized = false;
    private static final Object INIT_LOCK = new Object();

    private NewPipeBootstrap() {}

    public static void ensureInitialized(HttpClient http) {
        // The volatile flag lets calls skip the lock once NewPipe is set up.
        if (initialized) return;
        synchronized (INIT_LOCK) {
            // Checked again under the lock so that two threads racing past the first check do not
            // both install a downloader.
            if (!initialized) {
                NewPipe.init(new JdkNewPipeDownloader(http));
                initialized = true;
            }
        }
    }
}
