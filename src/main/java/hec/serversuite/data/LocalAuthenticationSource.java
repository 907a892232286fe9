/*
 * Serves as the login choice for working without a network connection, through one shared
 * instance. It offers neither username/password nor CAC login, uses the local server info for both
 * its server and its username placeholder, and its status check always reports every server
 * online.
 */
package hec.serversuite.data;

import java.util.Objects;

public final class LocalAuthenticationSource extends CwmsAuthenticationSource {
    /**
     * getLookup returns this path, and the local suite builder is registered under the same path,
     * so a lookup by this source's path finds that builder.
     */
    public static final String LOOKUP_PATH = "cwms/login/local";
    private static final LocalAuthenticationSource INSTANCE = new LocalAuthenticationSource();

    private LocalAuthenticationSource() {
        super("Local", "No network connection to CWMS");
    }

    public static LocalAuthenticationSource getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isUsernamePasswordSupported(){
        return false;
    }

    @Override
    public boolean isCacSupported() {
        return false;
    }

    @Override
    public String getUsernamePlaceholder() {
        return LocalServerInfo.getInstance().getDisplayName();
    }

    @Override
    public String getLookup() {
        return LOOKUP_PATH;
    }

    @Override
    public ServerInfo getServerInfo() {
        return LocalServerInfo.getInstance();
    }

    @Override
    public ServerStatusCheck getServerStatusCheck() {
        // The check ignores the URL it is given and always answers ALL_ONLINE with an empty
        // message.
        return s -> new CwmsServersStatus(CwmsServersStatus.CwmsServersOnline.ALL_ONLINE,"");
    }

    @Override
    public String getHtmlDisplay() {
        return "<html>"+getDisplayName()+"</html>";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality depends only on the class; since the constructor is private and the class
        // final, INSTANCE is the only object and equals just itself.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayName());
    }
}
