/*
 * Exercises ServerSuiteUtil's static login state through the source, suite and dialog from
 * TestParts: builder lookup, headless and dialog logins, cancel with local fallback, secondary
 * logins, listeners and the client-server service. Each test starts logged off with a dialog that
 * does nothing, because the active suite and the dialog action are static and would otherwise leak
 * between tests. A suite fails only on the password "wrong", so the tests steer outcomes through
 * the password and through each source's login state.
 */
package hec.serversuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hec.lang.LoginException;
import hec.serversuite.TestParts.Dialog;
import hec.serversuite.TestParts.Source;
import hec.serversuite.TestParts.Suite;
import hec.serversuite.data.LocalAuthenticationSource;
import hec.serversuite.data.ServerLoginState;
import hec.serversuite.impl.LocalServerSuite;
import hec.serversuite.impl.ServerSuiteFactoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mil.army.welsatra.hec.rmi.csinterface.ClientServerUtil;
import rma.util.lookup.Lookup;

class ServerSuiteUtilTest {
    /**
     * Any password other than "wrong" is accepted by the suites.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    @BeforeEach
    void noActiveSuite() throws LoginException {
        // Clears any suite a previous test left active; the dialog is reset because its action is
        // a static field.
        ServerSuiteUtil.logoff();
        Dialog._action = (source, handler) -> { };
    }

    private static Source source(String name) {
        // For example, "Main" becomes "Main//localhost:9000/cwms" with user name and password
        // supported; the part before // is the display name that getCWMSHome turns into
        // "/home/Main".
        return new Source(name + "//localhost:9000/cwms", true);
    }

    @Test
    void factoryIsFoundAndSuitesAreBuiltByTheRegisteredBuilder() throws LoginException {
        ServerSuiteFactory factory = ServerSuiteUtil.getFactory();
        assertInstanceOf(ServerSuiteFactoryImpl.class, factory);
        assertSame(factory, ServerSuiteUtil.getFactory());
        // The test source's lookup path leads to TestParts.Builder, and the local source leads to
        // LocalServerSuite.
        assertInstanceOf(Suite.class, ServerSuite.getServerSuite(source("A")));
        assertInstanceOf(LocalServerSuite.class, ServerSuite.getServerSuite(LocalAuthenticationSource.getInstance()));

        // A lookup path with no builder behind it makes the build fail, with a message expected to
        // end with the source description.
        Source unbuilt = new Source("B//localhost:9000/cwms", true) {
            @Override
            public String getLookup() {
                return "test/login/nothing";
            }
        };
        ClientAuthenticationException e = assertThrows(ClientAuthenticationException.class, () -> ServerSuite.getServerSuite(unbuilt));
        assertTrue(e.getMessage().endsWith(unbuilt.getDescription()));
    }

    @Test
    void headlessLoginMakesTheSuiteActiveAndLogoffEndsIt() throws LoginException {
        Source source = source("Main");
        // Headless login hands the credentials straight to the suite, with no dialog.
        Suite suite = (Suite) ServerSuiteUtil.login("app", source, "alice", PASSWORD);

        assertSame(suite, ServerSuiteUtil.getServerSuite());
        assertEquals("alice", suite._user);
        assertEquals(ServerLoginState.LOGGED_IN, ServerSuiteUtil.getState());
        assertTrue(ServerSuiteUtil.isConnected());
        assertSame(source, ServerSuiteUtil.getCwmsAuthenticationSource());
        assertEquals("//localhost:9000/cwms", ServerSuiteUtil.getServer().getUrl());
        assertEquals("alice", ServerSuiteUtil.getUserProfile().getUserName());
        assertEquals("/home/Main", ServerSuiteUtil.getCWMSHome());
        assertNull(ServerSuiteUtil.getDataAccessFactory());

        // Logging in again with the same source returns the active suite without a second suite
        // login, so _logins stays 1 and the user stays alice.
        assertSame(suite, ServerSuiteUtil.login("app", source, "bob", PASSWORD));
        assertEquals(1, suite._logins);

        // logoff returns logout info when a suite was active and empty when none is; with no
        // suite, the state reads FAILED rather than LOGGED_OFF.
        assertTrue(ServerSuiteUtil.logoff().isPresent());
        assertEquals(ServerLoginState.LOGGED_OFF, suite.getState());
        assertNull(ServerSuiteUtil.getServerSuite());
        assertEquals(ServerLoginState.FAILED, ServerSuiteUtil.getState());
        assertFalse(ServerSuiteUtil.isConnected());
        assertNull(ServerSuiteUtil.getCWMSHome());
        assertNull(ServerSuiteUtil.getServer());
        assertTrue(ServerSuiteUtil.logoff().isEmpty());
    }

    @Test
    void headlessLoginFailures() throws LoginException {
        // A null source is rejected with LoginException.
        assertThrows(LoginException.class, () -> ServerSuiteUtil.login("app", null, "alice", PASSWORD));
        Suite first = (Suite) ServerSuiteUtil.login("app", source("First"), "alice", PASSWORD);
        // A failed login to another source must leave the first suite active.
        assertThrows(LoginException.class, () -> ServerSuiteUtil.login("app", source("Second"), "alice", "wrong".toCharArray()));
        assertSame(first, ServerSuiteUtil.getServerSuite());
    }

    @Test
    void dialogLoginMakesTheChosenSourceActiveWithExceptionsHidden() throws LoginException {
        Source chosen = source("Chosen");
        // The dialog ignores the offered source and logs in to a different one, so the active
        // suite belongs to the chosen source.
        Dialog._action = (source, handler) -> handler.login(chosen, "alice", PASSWORD);
        // Exception display is on globally, yet the suite sees it off during the dialog login, and
        // the setting is on again afterwards.
        ServerSuiteUtil.setDisplayExceptions(true);

        Suite suite = (Suite) ServerSuiteUtil.login("app", source("Offered"));

        assertSame(chosen, suite.getServer());
        assertSame(suite, ServerSuiteUtil.getServerSuite());
        assertFalse(suite._displayExceptionsAtLogin);
        assertTrue(ServerSuiteUtil.getDisplayExceptions());

        // An empty user name and password are expected to reach the suite as a null user.
        Dialog._action = (source, handler) -> handler.login(chosen, "", new char[0]);
        Suite blank = (Suite) ServerSuiteUtil.login("app", source("Blank"), false, false);
        assertNull(blank._user);
    }

    @Test
    void cancelFallsBackToLocalOnlyWhenAskedAndNothingWorks() throws LoginException {
        Dialog._action = (source, handler) -> handler.cancel();

        // After a cancel without local fallback, login returns null; with fallback it returns a
        // LocalServerSuite in state LOCAL whose CWMS home is null.
        assertNull(ServerSuiteUtil.login("app", source("A"), false));
        ServerSuite local = ServerSuiteUtil.login("app", true);
        assertInstanceOf(LocalServerSuite.class, local);
        assertEquals(ServerLoginState.LOCAL, ServerSuiteUtil.getState());
        assertNull(local.getCWMSHome());

        ServerSuiteUtil.logoff();
        Suite working = (Suite) ServerSuiteUtil.login("app", source("B"), "alice", PASSWORD);
        // While a suite is active, a dialog login is expected to return that suite even though the
        // dialog cancels.
        assertSame(working, ServerSuiteUtil.login("app", source("C"), true, true));
    }

    @Test
    void secondaryLogin() throws LoginException {
        Source withPassword = source("Dialog");
        Dialog._action = (source, handler) -> handler.login(source, "alice", PASSWORD);
        // A secondary login to a password source goes through the dialog; the result becomes
        // active, and a repeat returns it without a second login.
        Suite fromDialog = (Suite) ServerSuiteUtil.loginSecondary("app", withPassword);
        assertSame(fromDialog, ServerSuiteUtil.getServerSuite());
        assertSame(fromDialog, ServerSuiteUtil.loginSecondary("app", withPassword));
        assertEquals(1, fromDialog._logins);
        Dialog._action = (source, handler) -> { };
        Source other = source("Other");
        // When the dialog does nothing for a new source, the secondary login throws and the
        // factory doesn't count that source as logged in.
        assertThrows(LoginException.class, () -> ServerSuiteUtil.loginSecondary("app", other));
        assertFalse(ServerSuiteUtil.getFactory().isLoggedIn(other));

        ServerSuiteUtil.logoff();
        // With nothing active and no dialog action, a password source fails as well.
        assertThrows(LoginException.class, () -> ServerSuiteUtil.loginSecondary("app", source("Nothing")));

        // A source without user name and password support logs in with the app name as its user,
        // doesn't become the active suite, and is reused on repeat.
        Source certificate = new Source("Cert//localhost:9001/cwms", false);
        Suite secondary = (Suite) ServerSuiteUtil.loginSecondary("app", certificate);
        assertEquals("app", secondary._user);
        assertNull(ServerSuiteUtil.getServerSuite());
        assertSame(secondary, ServerSuiteUtil.loginSecondary("app", certificate));

        // A suite in ACL state isn't reused, so each secondary login builds a new one.
        Source acl = new Source("Acl//localhost:9002/cwms", false);
        acl._loginState = ServerLoginState.ACL;
        Suite notCached = (Suite) ServerSuiteUtil.loginSecondary("app", acl);
        assertEquals(ServerLoginState.ACL, notCached.getState());
        assertNotSame(notCached, ServerSuiteUtil.loginSecondary("app", acl));
    }

    @Test
    void listenersHearOfAReplacedSuiteUntilRemoved() throws LoginException {
        List<ServerSuiteStatus> heard = new ArrayList<>();
        ServerSuiteListener listener = heard::add;
        // The listener is added after the first login, so it hears only the switch to the second
        // suite and the later logoff.
        Suite first = (Suite) ServerSuiteUtil.login("app", source("First"), "alice", PASSWORD);
        ServerSuiteUtil.addListener(listener);
        try {
            Source secondSource = source("Second");
            secondSource._loginState = ServerLoginState.ACL;
            Suite second = (Suite) ServerSuiteUtil.login("app", secondSource, "alice", PASSWORD);

            assertEquals(1, heard.size());
            assertSame(second, heard.get(0).getServerSuite());
            assertEquals(ServerLoginState.LOGGED_IN, heard.get(0).getPreviousState());
            assertEquals(ServerLoginState.ACL, heard.get(0).getNewState());

            ServerSuiteUtil.logoff();
            // The logoff of the active second suite is reported by that suite with LOGGED_OFF,
            // while the replaced first suite keeps LOGGED_IN.
            assertEquals(ServerLoginState.LOGGED_OFF, heard.get(1).getNewState());
            assertEquals(ServerLoginState.LOGGED_IN, first.getState());
        } finally {
            ServerSuiteUtil.removeListener(listener);
        }
        // After the listener is removed, two more suite changes add nothing to the two entries
        // already heard.
        ServerSuiteUtil.login("app", source("Third"), "alice", PASSWORD);
        ServerSuiteUtil.login("app", source("Fourth"), "alice", PASSWORD);
        assertEquals(2, heard.size());
    }

    @Test
    void clientServerServiceAnswersFromTheActiveSuite() throws LoginException {
        // The service is found through the default Lookup and answers from whichever suite is
        // active: no URLs and a null home when none is, and that suite's values after login.
        ClientServerUtil.ClientServerService service = Lookup.getDefault().lookup(ClientServerUtil.ClientServerService.class);
        assertInstanceOf(ServerSuiteUtil.ClientServerServiceImpl.class, service);
        assertTrue(service.getLoginListenerUrls().isEmpty());
        assertNull(service.getCWMSHome());

        ServerSuiteUtil.login("app", source("Bridge"), "alice", PASSWORD);
        assertEquals("/home/Bridge", service.getCWMSHome());
        assertEquals(Set.of("rmi:Bridge//localhost:9000/cwms"), service.getLoginListenerUrls());
        assertNull(service.getDssManager());
    }
}
