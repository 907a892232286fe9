package hec.serversuite;

/**
 * Thrown when the client certificate or its SSL context can't be set up.
 */
public class ClientCacException extends ClientAuthenticationException {

    public ClientCacException(String message, Throwable cause) {
        super(message, cause);
    }
}
