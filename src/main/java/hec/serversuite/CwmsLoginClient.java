/*
 * Defines log-in, log-out and session checks against a login server using UserProfile objects. It
 * also offers a static check of a remote version string against a regular expression from a system
 * property or a classpath resource.
 */
package hec.serversuite;

import hec.security.UserProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public interface CwmsLoginClient {

    UserProfile logIn(String userName, String password) throws ClientAuthenticationException;

    UserProfile logOut(UserProfile user) throws ClientAuthenticationException;

    boolean isLoggedIn(UserProfile profile) throws ClientAuthenticationException;


    /**
     * A non-empty property wins, and otherwise the first line of the resource is used. matches()
     * needs the whole string to fit: "1\\.2\\..*" accepts "1.2.5" but not "v1.2.5".
     */
    static boolean versionIsCompatible(String remote) throws IOException {
        String regex = System.getProperty("cwms.loginserver.version.regex", "");
        if (regex.isEmpty()) {
            try  (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("hec/serversuite/cwms_loginserver_version_regex.txt");)
            {
                if (resourceAsStream != null) {
                    // The reader decodes with the platform default charset.
                    try (
                            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader)
                    ) {
                        regex = bufferedReader.readLine();
                    }
                }
            }
        }
        return Pattern.compile(regex).matcher(remote).matches();
    }
}
