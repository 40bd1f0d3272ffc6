/*
 * First checks the help and version flags and the version string. Then it scans the usage text for
 * indented flag lines and feeds each flag, with a sample value where the line shows one, back to
 * LaunchArgs.parse. Any listed flag the parser rejects makes parse throw and fails the test.
 */
package fr.zalritia.diggo.app;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code --help} and {@code --version}: the flags that select them and what they print. */
class DiggoUsageTest {

    @Test
    void helpAndVersionFlagsAndTheUsageListsOnlyFlagsTheParserTakes() {
        assertTrue(LaunchArgs.parse(new String[] {"-h"}).help());
        assertTrue(LaunchArgs.parse(new String[] {"--version"}).version());
        assertEquals("diggo dev", Diggo.versionString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Diggo.printUsage(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String usage = bytes.toString(StandardCharsets.UTF_8);
        // A match needs two leading spaces, a flag, an optional "=PATH", " UPPER=CASE" or "
        // logging…" suffix, then whitespace; "  --port PORT" gives group 1 "--port" and group 2 "
        // PORT".
        Matcher flag = Pattern.compile("^ {2}(--[a-z-]+)(=PATH| [A-Z=]+| logging\\S+)?(?=\\s)", Pattern.MULTILINE).matcher(usage);
        int listed = 0;
        while (flag.find()) {
            // No suffix passes the flag alone, an "=" suffix becomes "--flag=/tmp/s.yaml", and any
            // other suffix adds "0" after --port or "display.language=en" otherwise.
            String[] args = flag.group(2) == null ? new String[] {flag.group(1)}
                    : flag.group(2).startsWith("=") ? new String[] {flag.group(1) + "=/tmp/s.yaml"}
                    : new String[] {flag.group(1), flag.group(1).equals("--port") ? "0" : "display.language=en"};
            LaunchArgs.parse(args);
            listed++;
        }
        // Requiring at least 18 matches keeps a usage format that the pattern no longer recognises
        // from passing with nothing checked.
        assertTrue(listed >= 18, usage);
        // An unknown flag is refused (the launcher then exits with 2).
        assertThrows(IllegalArgumentException.class, () -> LaunchArgs.parse(new String[] {"--nope"}));
    }
}
