package fr.zalritia.diggo.core.license;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local, <strong>tamper-evident</strong> register of the titles a Bedroom session has already published.
 * It stores only title ids, sealed with an HMAC whose key is derived from a locally known pepper and this
 * machine's id. That is not a trust boundary: a local user who reproduces this logic can forge a ledger.
 *
 * <p>A hand-edited or corrupt file breaks the seal and is treated as an empty ledger.
 *
 * <p>File format:
 * <pre>
 * v3
 * id=&lt;stable title id&gt;
 * …
 * mac=&lt;hex HMAC-SHA-256 over the ids, in sorted order, joined by \n&gt;
 * </pre>
 */
public final class SyncLedger {

    private static final String PEPPER = "diggo-sync-ledger-v1";
    private static final HexFormat HEX = HexFormat.of();

    private final Path path;
    private final byte[] hmacKey;
    /** Last successfully read ledger, returned only if a read fails with an I/O error. */
    private Set<String> lastGood = Set.of();

    /** A ledger at {@code path} bound to {@code machineId} (a stable per-machine identifier). */
    public SyncLedger(Path path, String machineId) {
        this.path = path;
        // A null machine id is keyed the same as an empty one.
        this.hmacKey = deriveKey(machineId == null ? "" : machineId);
    }

    /** The ledger for this machine, honouring location and machine-id overrides from system properties. */
    public static SyncLedger forDefaultLocation() {
        String override = System.getProperty("diggo.quota.ledger");
        Path path = override != null && !override.isBlank()
                ? Path.of(override) : DiggoPaths.quotaLedgerFile();
        String machine = System.getProperty("diggo.quota.machineId");
        if (machine == null || machine.isBlank()) {
            machine = machineId();
        }
        return new SyncLedger(path, machine);
    }

    /**
     * A stable machine identifier used only to key this local ledger: the Linux {@code /etc/machine-id},
     * else the home directory + OS account as a last resort.
     */
    static String machineId() {
        try {
            Path mid = Path.of("/etc/machine-id");
            if (Files.isRegularFile(mid)) {
                String id = Files.readString(mid).strip();
                // A blank machine-id file falls through to the home and account fallback.
                if (!id.isBlank()) return id;
            }
        } catch (IOException ignored) {
            // fall through to the home/user keyed identifier
        }
        // This fallback changes with the home directory or account name, which breaks the seal of
        // an existing ledger and makes it read empty.
        return System.getProperty("user.home", "unknown") + "|" + System.getProperty("user.name", "unknown");
    }

    /** The recorded title ids: empty for a tampered file, the last good read on an I/O failure. */
    public synchronized Set<String> ids() {
        try {
            // Rereads the file on every call; lastGood changes only on a successful read, so an
            // I/O error keeps the previous set instead of zero.
            Set<String> read = read();
            lastGood = Set.copyOf(read);
            return lastGood;
        } catch (UncheckedIOException e) {
            return lastGood;
        }
    }

    /** How many more tracks fit under {@code capacity}. */
    public synchronized int remaining(int capacity) {
        // E.g. capacity 10 with 12 recorded gives 0.
        return Math.max(0, capacity - ids().size());
    }

    /**
     * Records {@code ids}, charging only what still fits under {@code capacity}: a title already recorded
     * is accepted again without counting, a new one is added only while capacity remains. Returns the
     * accepted subset.
     */
    public synchronized Set<String> addUpTo(Collection<String> ids, int capacity) {
        for (String id : ids) {
            // Validated before anything is written: a newline would split an id across lines in
            // the file, and one bad id rejects the whole batch.
            if (id == null || id.isBlank() || id.contains("\n") || id.contains("\r")) {
                throw new IllegalArgumentException("Invalid title id: " + id);
            }
        }
        Set<String> recorded;
        try {
            // Unlike ids(), an unreadable file fails here rather than falling back to lastGood, so
            // nothing is charged against an unknown base.
            recorded = read();
        } catch (UncheckedIOException e) {
            throw new LicenseException("Cannot read the sync ledger: " + e.getCause().getMessage());
        }
        Set<String> accepted = new LinkedHashSet<>();
        boolean changed = false;
        for (String id : ids) {
            // Known ids are accepted even at capacity. E.g. capacity 3, recorded {a, b}, ids [a,
            // c, d] accepts a and c and drops d.
            if (recorded.contains(id)) {
                accepted.add(id);
            } else if (recorded.size() < capacity) {
                recorded.add(id);         // accepted only if capacity remains
                accepted.add(id);
                changed = true;
            }
        }
        // No write when nothing new was added.
        if (changed) {
            write(recorded);
        }
        return accepted;
    }

    /** Reads the ledger. Absent is empty; an unverifiable (tampered/corrupt) file is empty. */
    private Set<String> read() {
        Set<String> out = new TreeSet<>();
        if (!Files.isRegularFile(path)) {
            return out;
        }
        try {
            String mac = null;
            boolean header = false;
            // Line order is irrelevant, unknown lines are ignored and duplicate ids collapse in
            // the set.
            for (String line : Files.readString(path, StandardCharsets.UTF_8).split("\\R")) {
                String t = line.strip();
                if (t.equals("v3")) {
                    header = true;
                } else if (t.startsWith("id=")) {
                    out.add(t.substring("id=".length()));
                } else if (t.startsWith("mac=")) {
                    // Accept uppercase values; the written form is lowercase hex.
                    mac = t.substring("mac=".length()).toLowerCase(Locale.ROOT);
                }
            }
            if (!header || mac == null || !mac.equals(mac(out))) {
                // A missing header or a broken seal is treated as an emptied ledger.
                return new TreeSet<>();
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            return new TreeSet<>();
        }
    }

    /** Writes the sealed ledger atomically: temp file then rename. */
    private void write(Set<String> ids) {
        Set<String> sorted = new TreeSet<>(ids);
        StringBuilder body = new StringBuilder("v3\n");
        for (String id : sorted) {
            body.append("id=").append(id).append('\n');
        }
        body.append("mac=").append(mac(sorted)).append('\n');
        try {
            // Made absolute so a bare file name still has a parent directory.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // The temp file sits beside the target so the move stays on the same file system.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, body.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new LicenseException("Failed to persist the sync ledger: " + e.getMessage());
        }
    }

    private String mac(Set<String> ids) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            // Sorted here as well, so the seal does not depend on the caller's set order and read
            // and write agree.
            String payload = String.join("\n", new TreeSet<>(ids));
            return HEX.formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    /** Derives the HMAC key as SHA-256 of the pepper and this machine's id. */
    private static byte[] deriveKey(String machineId) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The key follows the machine id, so a ledger copied to another machine fails the seal
            // and reads empty.
            return sha.digest((PEPPER + "|" + machineId).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
