/*
 * Tests a server by URL and returns its online status.
 */
package hec.serversuite.data;

public interface ServerStatusCheck {
    CwmsServersStatus testServerStatus(String url);
}
