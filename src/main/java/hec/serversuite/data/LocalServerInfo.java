package hec.serversuite.data;

/**
 * The server info of the local source.
 */
public final class LocalServerInfo extends ServerInfo {
    private static final LocalServerInfo INSTANCE = new LocalServerInfo();

    private LocalServerInfo() {
        setDisplayName("Local");
    }

    public static LocalServerInfo getInstance() {
        return INSTANCE;
    }
}
