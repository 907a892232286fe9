package hec.serversuite;

/**
 * Told when a login replaces the active server suite.
 */
public interface ServerSuiteListener {

    void serverStateChanged(ServerSuiteStatus status);
}
