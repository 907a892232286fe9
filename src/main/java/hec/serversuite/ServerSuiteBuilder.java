package hec.serversuite;

import hec.serversuite.data.CwmsAuthenticationSource;

/**
 * Builds the server suite for an authentication source. Registered under the source's lookup path.
 */
public interface ServerSuiteBuilder {

    ServerSuite build(CwmsAuthenticationSource cwmsAuthenticationSource) throws ClientAuthenticationException;
}
