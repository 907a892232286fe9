/*
 * Immutable pair of an online state and a message, returned as the result of a server status
 * check; the nested enum declares a single value, ALL_ONLINE.
 */
package hec.serversuite.data;

/**
 * The result of a server status check.
 */
public final class CwmsServersStatus {
    private final CwmsServersOnline _serversOnline;
    private final String _message;

    public CwmsServersStatus(CwmsServersOnline serversOnline, String message) {
        _serversOnline = serversOnline;
        _message = message;
    }

    public CwmsServersOnline getServersOnline() {
        return _serversOnline;
    }

    public String getMessage() {
        return _message;
    }

    public enum CwmsServersOnline {
        ALL_ONLINE
    }
}
