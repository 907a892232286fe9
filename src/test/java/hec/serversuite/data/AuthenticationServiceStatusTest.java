/*
 * Checks the JSON form of AuthenticationServiceStatus with Jackson: its three flags are written
 * under snake_case names in alphabetical order and read back by name.
 */
package hec.serversuite.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class AuthenticationServiceStatusTest {

    @Test
    void jsonNamesTheThreeFlagsAndReadsThemBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The second argument, the only false one, comes out as admin_account_active.
        String json = mapper.writeValueAsString(new AuthenticationServiceStatus(true, false, true));
        assertEquals("{\"admin_account_active\":false,\"service_account_active\":true,\"service_initialized\":true}", json);

        // The keys are out of order and a different flag is false, so this shows that reading goes
        // by name, not by position.
        AuthenticationServiceStatus read = mapper.readValue(
                "{\"service_account_active\":false,\"admin_account_active\":true,\"service_initialized\":true}",
                AuthenticationServiceStatus.class);
        assertFalse(read.serviceAccountActive());
        assertTrue(read.adminAccountActive());
        assertTrue(read.serviceInitialized());
    }
}
