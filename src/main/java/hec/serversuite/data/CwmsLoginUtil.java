package hec.serversuite.data;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import rma.net.HostNameIPChecker;
import rma.util.lookup.Lookup;
import rma.util.lookup.Lookups;

/**
 * Utility class for handling various login related tasks
 */
public final class CwmsLoginUtil {

    /**
     * Common preference node for login settings
     */
    private static final Preferences PREFERENCE_NODE = Preferences.userRoot().node("mil/army/welsatra/hec/cwms/login");
    /**
     * Legacy node, read only as a fallback when the common node has no value for a key.
     */
    private static final Preferences OLD_PREFERENCE_NODE = Preferences.userRoot().node("hec/login");
    private static final Logger LOGGER = Logger.getLogger(CwmsLoginUtil.class.getName());
    /**
     * Process-wide flag that is not persisted, so it is false again on every start.
     */
    private static boolean _localLoginAllowed = false;

    private CwmsLoginUtil() {
        throw new AssertionError("Utility class");
    }

    /**
     * Returns the old preference node
     *
     * @return The old preference node
     */
    public static Preferences getOldPreferenceNode() {
        return OLD_PREFERENCE_NODE;
    }

    /**
     * Returns the common preference node
     *
     * @return The common preference node
     */
    public static Preferences getPreferenceNode() {
        return PREFERENCE_NODE;
    }

    public static boolean isLocalLoginAllowed() {
        return _localLoginAllowed;
    }

    public static void setLocalLoginAllowed(boolean localLoginAllowed) {
        _localLoginAllowed = localLoginAllowed;
    }

    /**
     * Gets the list of Cwms server authentication sources from all registered
     * authentication source providers.
     * @return List of authentication sources supplied by the providers
     */
    public static List<CwmsAuthenticationSource> buildPreferenceServers() {
        return Lookup.getDefault().lookupAll(CwmsAuthenticationSourceProvider.class).stream()
                .map(CwmsAuthenticationSourceProvider::getCwmsAuthenticationSources)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Returns the last logged in server stored in the common preference node. If none is stored,
     * the old preference node is checked for the last logged in server.
     * @return Preference stored last logged in server, or the display name of the
     * old client.LastServer value.
     */
    public static String getLastLoginServer() {
        // A null default separates a key that was never saved from any saved value, so only a
        // missing key falls back to the old node.
        String retval = PREFERENCE_NODE.get("client_last_server", null);
        if (retval == null) {
            retval = getOldLastLoginServerName();
        }
        return retval;
    }

    /**
     * Saves a server to the common preference node as the last logged in server
     * @param server used to save
     */
    public static void setLastLoginServer(CwmsAuthenticationSource server) {
        // Stores the display name, not the URL, so getLastLoginServer returns a name.
        PREFERENCE_NODE.put("client_last_server", server.getDisplayName());
    }

    private static String getOldLastLoginServerName() {
        // An absent old value is parsed as an empty string rather than null.
        return new ClientServerInfo(OLD_PREFERENCE_NODE.get("client.LastServer", "")).getDisplayName();
    }

    /**
     * Returns the last logged in user stored in the common preference node. If none is stored,
     * the old preference node is checked for the last logged in user.
     * @return Preference stored last logged in user, or the old client.LastLoginUser value.
     * Returns system user name if none of them exist.
     */
    public static String getLastUser() {
        String retval = PREFERENCE_NODE.get("client_last_user", null);
        if (retval == null) {
            retval = getOldLastUser();
        }
        return retval;
    }

    /**
     * Saves a user to the common preference node as the last logged in user
     * @param user used to save
     */
    public static void setLastUser(final String user) {
        PREFERENCE_NODE.put("client_last_user", user);
    }

    private static String getOldLastUser() {
        // Reads the old node itself. When that has no value, the system
        // user name is returned, or "" if that property is unset.
        String userName = System.getProperty("user.name", "");
        return OLD_PREFERENCE_NODE.get("client.LastLoginUser", userName);
    }

    public static void setLastLoginServerUrls(List<CwmsAuthenticationSource> serverList) {
        // Every registered provider receives the same full list and decides what to persist.
        Lookup.getDefault().lookupAll(CwmsAuthenticationSourceProvider.class)
                .forEach(s -> s.saveCwmsAuthenticationSources(serverList));
    }

    /**
     * Two sources match when both are null, when they are equal, or when their URLs share host and
     * port. Scheme and path are ignored.
     */
    public static boolean matches(CwmsAuthenticationSource first, CwmsAuthenticationSource second) {
        boolean retval = false;
        if (first == null && second == null) {
            retval = true;
        } else if (Objects.equals(first, second)) {
            retval = true;
        } else if (first != null && second != null && first.getServerInfo() != null && second.getServerInfo() != null) {
            try {
                String firstUrlString = first.getServerInfo().getUrl();
                if(firstUrlString.startsWith("//")){
                    firstUrlString = "http://"+firstUrlString.substring(2);
                }
                String secondUrlString = second.getServerInfo().getUrl();
                if(secondUrlString.startsWith("//")){
                    secondUrlString = "http://"+secondUrlString.substring(2);
                }
                URL firstUrl = new URL(firstUrlString);
                URL secondUrl = new URL(secondUrlString);
                boolean hostsMatch = HostNameIPChecker.areHostsSame(firstUrl.getHost(), secondUrl.getHost());
                boolean portsMatch = firstUrl.getPort() == secondUrl.getPort();
                retval = hostsMatch && portsMatch;
            } catch (MalformedURLException e) {
                LOGGER.log(Level.FINE, "Watershed server url is invalid", e);
            }
        }
        return retval;
    }

    /**
     * A null or empty param filters out every parser, so the result is empty and no parser is
     * called. Otherwise the first parser that yields a value wins.
     */
    public static Optional<CwmsAuthenticationSource> fromXml(String param) {
        return Lookup.getDefault().lookupAll(CwmsAuthenticationSourceXml.class).stream()
                .filter(c -> param != null && !param.isEmpty())
                .map(c-> c.fromXml(param))
                .filter(Optional::isPresent)
                .map(o -> (CwmsAuthenticationSource) o.get())
                .findFirst();
    }

    public static Optional<String> toXml(CwmsAuthenticationSource cwmsAuthenticationSource) {
        Optional<String> retval = Optional.empty();
        // The serializer is looked up under the source's own lookup path. If none is found, or
        // serializing throws IOException, the result is empty.
        CwmsAuthenticationSourceXml lookup = Lookups.forPath(cwmsAuthenticationSource.getLookup())
                .lookup(CwmsAuthenticationSourceXml.class);
        if(lookup != null){
            try {
                retval = Optional.of(lookup.toXml(cwmsAuthenticationSource));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to serialize to XML, check software configuration", e);
            }
        }
        return retval;
    }
}
