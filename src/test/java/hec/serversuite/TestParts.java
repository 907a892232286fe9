/*
 * Test doubles for the server suite code, plus two helpers: one builds PKCS12 stores by running
 * keytool, the other runs a TLS handshake over loopback. A Source parses a combined
 * "name//host:port/server" string and names a lookup path, under which Builder turns it into a
 * Suite. Source can also be written to and read back from preferences and XML. The dialog and time
 * zone services hand back answers held in public static fields. Tests change those fields and a
 * source's login state to steer outcomes, so they must reset them afterwards.
 */
package hec.serversuite;

import hec.appInterface.FileOpener;
import hec.db.DataAccessFactory;
import hec.lang.LoginException;
import hec.security.UserProfile;
import hec.serversuite.data.ClientServerInfo;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.CwmsAuthenticationSourcePreferences;
import hec.serversuite.data.CwmsAuthenticationSourceXml;
import hec.serversuite.data.ServerInfo;
import hec.serversuite.data.ServerLoginState;
import hec.serversuite.data.ServerStatusCheck;
import hec.serversuite.impl.AbstractServerSuite;
import hec.serversuite.logging.LogoutInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import mil.army.welsatra.hec.rmi.csinterface.ClientCheckInServer;
import mil.army.welsatra.hec.rmi.csinterface.DSSManager;
import mil.army.welsatra.hec.rmi.csinterface.RMIScheduler;
import mil.army.welsatra.hec.rmi.csinterface.RmiFileManager;
import mil.army.welsatra.hec.rmi.csinterface.RmiLogin;
import rma.services.TimeZoneDisplayService;

/**
 * The parts a client program hands in: a source type with its builder, preference and XML forms, a
 * login dialog service and a user profile. Registered under src/test/resources/META-INF.
 */
public final class TestParts {
    /**
     * Every Source returns this path, and suite lookups use it to reach Builder, as the tests
     * show.
     */
    public static final String LOOKUP_PATH = "test/login/source";

    private TestParts() {
    }

    /** Makes a PKCS12 store, password "changeit", with an EC key and self-signed certificate for each alias. */
    public static Path keyStore(Path file, String... aliases) throws IOException, InterruptedException {
        for (String alias : aliases) {
            // Runs the JDK's own keytool from java.home, so no PATH setting is needed. Each alias
            // is added to the same file, which the first run creates, and each certificate is
            // valid for two days.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            // A nonzero exit, such as from an alias already present in the file, fails the whole
            // call with IOException.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed for " + alias);
            }
        }
        return file;
    }

    /** Connects on loopback, completes the TLS handshake on both ends and passes a byte. */
    public static void handshake(ServerSocket server, Callable<Socket> client) throws Exception {
        // The accepting side runs on another thread because accept and the handshake block until
        // the client connects; its IOException is wrapped so the future completes exceptionally.
        CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.startHandshake();
                socket.getOutputStream().write(7);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The client must read the byte 7 after its handshake; any other value, including -1 at
        // end of stream, fails the call.
        try (SSLSocket socket = (SSLSocket) client.call()) {
            socket.startHandshake();
            if (socket.getInputStream().read() != 7) {
                throw new IOException("no byte after the handshake");
            }
        }
        // Waits for the server side; a failure there surfaces as a CompletionException rather than
        // an IOException.
        accepted.join();
    }

    /**
     * Anonymous UserProfile; a null last-login time gives an empty Optional.
     */
    public static UserProfile profile(String name, ZonedDateTime lastLogin) {
        return new UserProfile() {
            @Override
            public String getUserName() {
                return name;
            }

            @Override
            public Optional<ZonedDateTime> getLastLoginTime() {
                return Optional.ofNullable(lastLogin);
            }
        };
    }

    /** A source for "name//host:port/server"; its suite logs in to the state set here. */
    public static class Source extends CwmsAuthenticationSource {
        /**
         * The combined string is kept whole so the server info, preference and XML forms can be
         * rebuilt from it.
         */
        public final String _combined;
        public final boolean _usernamePassword;
        /**
         * Public and mutable: tests set ACL here before login, and Suite copies it into its state
         * on each login.
         */
        public ServerLoginState _loginState = ServerLoginState.LOGGED_IN;

        public Source(String combined, boolean usernamePassword) {
            // The display name comes from parsing the combined string, e.g.
            // "Main//localhost:9000/cwms" gives "Main".
            super(new ClientServerInfo(combined).getDisplayName(), "test source " + combined);
            _combined = combined;
            _usernamePassword = usernamePassword;
        }

        @Override
        public boolean isUsernamePasswordSupported() {
            return _usernamePassword;
        }

        @Override
        public boolean isCacSupported() {
            return false;
        }

        @Override
        public String getUsernamePlaceholder() {
            return "user";
        }

        @Override
        public String getLookup() {
            return LOOKUP_PATH;
        }

        @Override
        public ServerInfo getServerInfo() {
            // A new ServerInfo is parsed on each call, so no two calls return the same object.
            return new ClientServerInfo(_combined);
        }

        @Override
        public ServerStatusCheck getServerStatusCheck() {
            return null;
        }

        @Override
        public String getHtmlDisplay() {
            return getDisplayName();
        }
    }

    /** A suite that fails on the password "wrong" and tells listeners of its logoff. */
    public static class Suite extends AbstractServerSuite {
        public final Source _source;
        public int _logins;
        public String _user;
        public boolean _displayExceptionsAtLogin;

        public Suite(Source source) {
            _source = source;
        }

        @Override
        public void login(char[] username, char[] password, String appName) throws LoginException {
            // Only the exact password "wrong" fails; a null password passes.
            if (password != null && "wrong".equals(new String(password))) {
                throw new LoginException("wrong password");
            }
            // Records the exception-display setting at login time, which the dialog test checks is
            // off during a dialog login.
            _displayExceptionsAtLogin = ServerSuiteUtil.getDisplayExceptions();
            // A null user name array becomes a null user.
            login(username == null ? null : new String(username));
        }

        @Override
        public void login(String user) {
            // Counts every login so tests can tell a reused suite from a second login.
            _logins++;
            _user = user;
            setLoginState(_source._loginState);
        }

        @Override
        public Optional<LogoutInfo> logoff() {
            // The state is captured before it changes so the event carries both states, with
            // LOGGED_OFF as the new one.
            ServerLoginState previous = getState();
            setLoginState(ServerLoginState.LOGGED_OFF);
            notifyStatusChanged(new ServerSuiteStatus(this, previous, ServerLoginState.LOGGED_OFF));
            // The logout info carries the user and the combined source string; the last two fields
            // are fixed text.
            return Optional.of(new LogoutInfo(_user, _source._combined, "db", "since"));
        }

        /**
         * Exposes the protected check-in service start and stop to tests.
         */
        public void startHeartbeat(ClientCheckInServer server, String userId) {
            startClientCheckInService(server, userId);
        }

        public void stopHeartbeat() {
            stopClientCheckInService();
        }

        @Override
        public CwmsAuthenticationSource getServer() {
            return _source;
        }

        @Override
        public UserProfile getUserProfile() {
            return profile(_user, null);
        }

        @Override
        public String getCWMSHome() {
            // Built from the display name, e.g. "/home/Main".
            return "/home/" + _source.getDisplayName();
        }

        @Override
        public Set<String> getLoginListenerUrls() {
            return Set.of("rmi:" + _source._combined);
        }

        @Override
        public RmiFileManager getFileManager() {
            return null;
        }

        @Override
        public FileOpener getRemoteFileOpener() {
            return null;
        }

        @Override
        public RmiLogin getLoginServer() {
            return null;
        }

        @Override
        public DataAccessFactory getDataAccessFactory() {
            return null;
        }

        @Override
        public DSSManager getDSSManager() {
            return null;
        }

        @Override
        public RMIScheduler getScheduler() {
            return null;
        }
    }

    public static class Builder implements ServerSuiteBuilder {
        @Override
        public ServerSuite build(CwmsAuthenticationSource source) {
            // The source must be a Source; any other type makes the cast throw ClassCastException.
            return new Suite((Source) source);
        }
    }

    public static class Prefs implements CwmsAuthenticationSourcePreferences<Source> {
        @Override
        public void toPreference(Source source, Preferences prefs) {
            // Marks the node with this type so fromPreferences can skip nodes written for other
            // source types.
            prefs.put(CWMS_SOURCE_TYPE_KEY, "test");
            prefs.put("server", source._combined);
            prefs.putBoolean("password", source._usernamePassword);
        }

        @Override
        public Optional<Source> fromPreferences(Preferences node) {
            // A node of another type gives empty; missing server or password keys default to an
            // empty string and false.
            if (!"test".equals(node.get(CWMS_SOURCE_TYPE_KEY, null))) {
                return Optional.empty();
            }
            return Optional.of(new Source(node.get("server", ""), node.getBoolean("password", false)));
        }
    }

    public static class Xml implements CwmsAuthenticationSourceXml<Source> {
        /**
         * Both groups are greedy, and matches() requires the whole text to fit the pattern.
         */
        private static final Pattern XML = Pattern.compile("<cwms_source password=\"(.*)\">(.*)</cwms_source>");

        @Override
        public String toXml(Source source) {
            return "<cwms_source password=\"" + source._usernamePassword + "\">" + source._combined + "</cwms_source>";
        }

        @Override
        public Optional<Source> fromXml(String text) {
            Matcher m = XML.matcher(text);
            // Group 1 is the password flag and group 2 is the combined string; any flag text other
            // than "true", ignoring case, parses as false.
            return m.matches() ? Optional.of(new Source(m.group(2), Boolean.parseBoolean(m.group(1)))) : Optional.empty();
        }
    }

    /** What the login dialog does with its handler. */
    public interface DialogAction {
        void run(CwmsAuthenticationSource source, LoginHandler handler) throws LoginException;
    }

    public static class Dialog implements CwmsLoginDialogService {
        /**
         * Static so tests can set the dialog's behaviour before a login and reset it afterwards;
         * the default does nothing and never calls the handler.
         */
        public static DialogAction _action = (source, handler) -> { };
        public static Optional<String> _chosenAlias = Optional.empty();
        public static Set<String> _offeredAliases;

        @Override
        public Optional<String> chooseCertAlias(Set<String> aliases) {
            // Remembers the offered aliases for the test to check, and returns the preset choice.
            _offeredAliases = aliases;
            return _chosenAlias;
        }

        @Override
        public void authenticateWithDialog(String appName, CwmsAuthenticationSource source, boolean useLocal, LoginHandler handler) {
            try {
                _action.run(source, handler);
            } catch (LoginException e) {
                // The service method can't throw LoginException, so a handler failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Does nothing, so no alias choice carries over between calls.
         */
        @Override
        public void cacheSelectedCertAlias(String alias) {
        }
    }

    public static class Zone implements TimeZoneDisplayService {
        /**
         * Empty by default; tests may set a zone here.
         */
        public static Optional<TimeZone> _zone = Optional.empty();

        @Override
        public Optional<TimeZone> getDisplayTimeZone() {
            return _zone;
        }
    }
}
