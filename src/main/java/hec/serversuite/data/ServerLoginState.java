package hec.serversuite.data;

/**
 * The login state of a server suite.
 */
public enum ServerLoginState {
    LOGGED_IN,
    LOGGED_OFF,
    ACL,
    LOCAL,
    FAILED
}
