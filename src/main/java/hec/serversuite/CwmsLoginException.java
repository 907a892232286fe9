package hec.serversuite;

import hec.lang.LoginException;

/**
 * Thrown when a CWMS login can't be started.
 */
public class CwmsLoginException extends LoginException {

    public CwmsLoginException(String message) {
        super(message);
    }
}
