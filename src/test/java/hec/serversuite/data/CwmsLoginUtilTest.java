/*
 * Exercises CwmsLoginUtil against real java.util.prefs nodes. It covers saving and reading the
 * server list and the last server and user, matching sources by host and port, XML round trips,
 * ClientServerInfo parsing, and the shared local source with its suite. Each test starts from
 * empty nodes because clearPreferences wipes the keys and children of both the current and the old
 * node afterwards, and turns local login off.
 */
package hec.serversuite.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.TestParts.Source;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs with java.util.prefs.userRoot set to a folder under target (see pom.xml), and clears what it
 * wrote.
 */
class CwmsLoginUtilTest {

    @AfterEach
    void clearPreferences() throws BackingStoreException {
        // Turned off after each test, since while it is on buildPreferenceServers puts the local
        // source first.
        CwmsLoginUtil.setLocalLoginAllowed(false);
        for (Preferences node : List.of(CwmsLoginUtil.getPreferenceNode(), CwmsLoginUtil.getOldPreferenceNode())) {
            node.clear();
            for (String child : node.childrenNames()) {
                node.node(child).removeNode();
            }
        }
    }

    private static List<String> names(List<CwmsAuthenticationSource> sources) {
        return sources.stream().map(CwmsAuthenticationSource::getDisplayName).collect(Collectors.toList());
    }

    @Test
    void savedSourcesAreReadBackAfterTheLocalOne() throws BackingStoreException {
        CwmsLoginUtil.setLocalLoginAllowed(true);
        Preferences servers = CwmsLoginUtil.getPreferenceNode().node("servers");
        // An entry CwmsLoginUtil did not write, used to show that saving leaves foreign children
        // alone.
        servers.node("999").put("other_program", "kept");
        CwmsLoginUtil.setLastLoginServerUrls(List.of(LocalAuthenticationSource.getInstance(),
                new Source("Main//main:9000/cwms", true), new Source("Backup//backup:9000/cwms", false)));

        // Only Main and Backup get numbered children, 000 and 001 in list order; the local source
        // is not stored, and 999 survives.
        assertEquals(List.of("000", "001", "999"), Arrays.asList(servers.childrenNames()));
        List<CwmsAuthenticationSource> read = CwmsLoginUtil.buildPreferenceServers();
        // While local login is allowed, the local instance comes first, then the saved sources in
        // stored order, and Backup keeps its false username/password flag.
        assertEquals(List.of("Local", "Main", "Backup"), names(read));
        assertSame(LocalAuthenticationSource.getInstance(), read.get(0));
        assertFalse(read.get(2).isUsernamePasswordSupported());

        // A second save replaces the old numbered entries, so with local login off only Other is
        // read back.
        CwmsLoginUtil.setLastLoginServerUrls(List.of(new Source("Other//other:9000/cwms", true)));
        CwmsLoginUtil.setLocalLoginAllowed(false);
        assertEquals(List.of("Other"), names(CwmsLoginUtil.buildPreferenceServers()));
        assertEquals("kept", servers.node("999").get("other_program", null));

        // The saved Other is found for a source named other with another URL, and its stored URL
        // comes back; a name with no saved entry gives back the same object even though its URL
        // equals a saved one.
        Source unsaved = new Source("other//elsewhere:1/x", true);
        CwmsAuthenticationSource replaced = ServerSuiteUtil.replaceWithPreferences(unsaved);
        assertNotSame(unsaved, replaced);
        assertEquals("//other:9000/cwms", replaced.getServerInfo().getUrl());
        Source unknown = new Source("Unknown//other:9000/cwms", true);
        assertSame(unknown, ServerSuiteUtil.replaceWithPreferences(unknown));
    }

    @Test
    void lastServerAndUserFallBackToTheOldNodeThenTheSystemUser() {
        // With both nodes empty, the last user is the system user.name and there is no last
        // server.
        assertEquals(System.getProperty("user.name"), CwmsLoginUtil.getLastUser());
        assertNull(CwmsLoginUtil.getLastLoginServer());

        // The old node's client. keys are used when the current node has none, and only the
        // display name of the server string is returned.
        CwmsLoginUtil.getOldPreferenceNode().put("client.LastServer", "Old//old:9000/cwms");
        CwmsLoginUtil.getOldPreferenceNode().put("client.LastLoginUser", "olduser");
        assertEquals("Old", CwmsLoginUtil.getLastLoginServer());
        assertEquals("olduser", CwmsLoginUtil.getLastUser());

        CwmsLoginUtil.setLastLoginServer(new Source("New//new:9000/cwms", true));
        CwmsLoginUtil.setLastUser("alice");
        assertEquals("New", CwmsLoginUtil.getLastLoginServer());
        assertEquals("alice", CwmsLoginUtil.getLastUser());
    }

    @Test
    void sourcesMatchOnHostAndPortAlone() {
        Source main = new Source("Main//localhost:9000/cwms", true);
        // Only the URL differs (scheme, upper-case host, path), and it still matches because only
        // host and port are compared.
        Source withScheme = new Source("Same//x:1/y", true) {
            @Override
            public ServerInfo getServerInfo() {
                ServerInfo info = new ServerInfo() {
                    @Override
                    public String getUrl() {
                        return "https://LOCALHOST:9000/other/path";
                    }
                };
                return info;
            }
        };
        assertTrue(CwmsLoginUtil.matches(main, withScheme));
        // Two nulls match; a source and null, a different port, or an unresolvable host with the
        // same port do not.
        assertTrue(CwmsLoginUtil.matches(null, null));
        assertTrue(CwmsLoginUtil.matches(main, main));
        assertFalse(CwmsLoginUtil.matches(main, null));
        assertFalse(CwmsLoginUtil.matches(main, new Source("Main//localhost:9001/cwms", true)));
        assertFalse(CwmsLoginUtil.matches(main, new Source("Main//no-such-host.invalid:9000/cwms", true)));
        Source noServer = new Source("None//localhost:9000/cwms", true) {
            @Override
            public ServerInfo getServerInfo() {
                return null;
            }
        };
        // A source without server info does not match.
        assertFalse(CwmsLoginUtil.matches(noServer, main));
    }

    @Test
    void sourcesRoundTripThroughXml() {
        // fromXml restores the name and the username/password flag from toXml; empty or unknown
        // XML gives an empty result, and the local source has no XML form.
        String xml = CwmsLoginUtil.toXml(new Source("Main//main:9000/cwms", false)).orElseThrow();
        CwmsAuthenticationSource read = CwmsLoginUtil.fromXml(xml).orElseThrow();
        assertEquals("Main", read.getDisplayName());
        assertFalse(read.isUsernamePasswordSupported());
        assertTrue(CwmsLoginUtil.fromXml("").isEmpty());
        assertTrue(CwmsLoginUtil.fromXml("<unknown/>").isEmpty());
        assertTrue(CwmsLoginUtil.toXml(LocalAuthenticationSource.getInstance()).isEmpty());
    }

    @Test
    void serverStringsAreParsedIntoTheirParts() {
        // The text before // is the display name and the rest is the URL. Without a name, the
        // display name is host:port; a URL without a path gets a trailing slash; text with no //
        // has no display name.
        ClientServerInfo info = new ClientServerInfo("Main//srv:9000/cwms");
        assertEquals("Main", info.getDisplayName());
        assertEquals("//srv:9000/cwms", info.getUrl());
        assertEquals("srv:9000", new ClientServerInfo("//srv:9000/cwms").getDisplayName());
        assertEquals("//srv:9000/", new ClientServerInfo("Main//srv:9000").getUrl());
        assertNull(new ClientServerInfo("no server here").getDisplayName());
    }

    @Test
    void theLocalSourceIsSharedOnlineAndHasNoServerServices() throws Exception {
        LocalAuthenticationSource local = LocalAuthenticationSource.getInstance();
        assertSame(local, LocalAuthenticationSource.getInstance());
        // The local status check reports ALL_ONLINE even for an arbitrary URL.
        CwmsServersStatus status = local.getServerStatusCheck().testServerStatus("//any:1");
        assertEquals(CwmsServersStatus.CwmsServersOnline.ALL_ONLINE, status.getServersOnline());
        assertEquals("<html>Local</html>", local.getHtmlDisplay());
        assertEquals("Local", local.getServerInfo().getDisplayName());

        // The local source gets a LocalServerSuite in the LOCAL state, with no data access factory
        // or login server and nothing returned on logoff.
        hec.serversuite.ServerSuite suite = hec.serversuite.ServerSuite.getServerSuite(local);
        assertInstanceOf(hec.serversuite.impl.LocalServerSuite.class, suite);
        assertEquals(ServerLoginState.LOCAL, suite.getState());
        assertSame(local, suite.getServer());
        assertNull(suite.getDataAccessFactory());
        assertNull(suite.getLoginServer());
        assertTrue(suite.logoff().isEmpty());
    }
}
