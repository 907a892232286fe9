/*
 * Checks the login server version test. With the default pattern, 3.1 and 3.1.2 pass, while a
 * single number, a suffix or a prefix fails. A regex set in a system property replaces the default
 * pattern.
 */
package hec.serversuite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CwmsLoginClientTest {

    @Test
    void theShippedRegexAcceptsWholeDottedVersionsAndTheSettingWins() throws IOException {
        assertTrue(CwmsLoginClient.versionIsCompatible("3.1"));
        assertTrue(CwmsLoginClient.versionIsCompatible("3.1.2"));
        assertFalse(CwmsLoginClient.versionIsCompatible("3"));
        assertFalse(CwmsLoginClient.versionIsCompatible("3.1.2-beta"));
        assertFalse(CwmsLoginClient.versionIsCompatible("v3.1"));
        // The test expects the property to take effect on later calls; it is cleared in finally so
        // other tests get the default pattern.
        System.setProperty("cwms.loginserver.version.regex", "4\\..*");
        try {
            assertTrue(CwmsLoginClient.versionIsCompatible("4.0-beta"));
            assertFalse(CwmsLoginClient.versionIsCompatible("3.1"));
        } finally {
            System.clearProperty("cwms.loginserver.version.regex");
        }
    }
}
