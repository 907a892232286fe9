package hec.serversuite;

import hec.lang.LoginException;

/**
 * Thrown when a client can't authenticate with a data source.
 */
public class ClientAuthenticationException extends LoginException {

    public ClientAuthenticationException(String message) {
        super(message);
    }

    public ClientAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
