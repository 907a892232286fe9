/*
 * Mutable holder of a server's connection fields, filled in one by one through setters; the URL is
 * built from host and port alone.
 */
package hec.serversuite.data;

/**
 * A server's display name, host, port, server name and extra column.
 */
public class ServerInfo {
    private String _displayName;
    private String _host;
    private String _port;
    private String _serverName;
    private String _extraColumn1;

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public void setHost(String host) {
        _host = host;
    }

    public void setPort(String port) {
        _port = port;
    }

    public void setServerName(String serverName) {
        _serverName = serverName;
    }

    public String getExtraColumn1() {
        return _extraColumn1;
    }

    public void setExtraColumn1(String extraColumn1) {
        _extraColumn1 = extraColumn1;
    }

    /**
     * @return the url as "//host:port"
     */
    public String getUrl() {
        // The fields are joined without checks, e.g. host "localhost" and port "9000" give
        // "//localhost:9000", and an unset field appears as the text "null".
        return "//" + _host + ":" + _port;
    }
}
