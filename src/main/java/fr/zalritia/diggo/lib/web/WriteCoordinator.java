package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DemoLibraryException;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Serialises write operations through a single lock so two simultaneous actions
 * never run concurrently.
 *
 * <p>{@link #setDemoLibrary(boolean)} blocks every write through {@link #execute}
 * while the bundled demo library is active. {@link #exclusive(WriteOperation)}
 * runs under the lock without that check.</p>
 */
public class WriteCoordinator {

    /**
     * Not fair: waiting writers are not served in arrival order.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /** When true, {@link #execute} rejects every write (bundled demo library active). */
    private volatile boolean demoLibrary;

    /**
     * Marks whether writes are disabled for the bundled demo library.
     *
     * @param demoLibrary {@code true} when the demo library is active
     */
    public void setDemoLibrary(final boolean demoLibrary) {
        this.demoLibrary = demoLibrary;
    }

    /**
     * Whether writes are currently blocked by demo mode.
     */
    public boolean isDemoLibrary() {
        return demoLibrary;
    }

    /**
     * Runs {@code op} under the write lock, blocking until any in-flight write
     * completes. Checked exceptions propagate to the caller. Rejects immediately when
     * {@link #isDemoLibrary()} is true.
     */
    public void execute(final WriteOperation op) throws Exception {
        // Checked before taking the lock so demo rejections never wait behind an in-flight write.
        if (demoLibrary) {
            throw new DemoLibraryException();
        }
        lock.lock();
        try {
            op.execute();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs {@code op} under the write lock, bypassing demo mode.
     */
    public void exclusive(final WriteOperation op) throws Exception {
        // No demo check: use only for operations that must run even while the demo library is
        // active.
        lock.lock();
        try {
            op.execute();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A write operation run under the coordinator's lock.
     */
    @FunctionalInterface
    public interface WriteOperation {
        /**
         * @throws Exception
         *             on any failure during the write operation; simply propagated by {@link #execute}
         */
        void execute() throws Exception;
    }
}
