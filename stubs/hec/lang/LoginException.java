// Stand-in for the maker's hec.lang.LoginException, which no registry serves.
package hec.lang;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
