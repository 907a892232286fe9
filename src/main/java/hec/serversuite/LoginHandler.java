package hec.serversuite;

import hec.lang.LoginException;
import hec.serversuite.data.CwmsAuthenticationSource;

/**
 * Called by the login dialog with the user's choice.
 */
public interface LoginHandler {

    void login(CwmsAuthenticationSource source, String username, char[] password) throws LoginException;

    void cancel();
}
