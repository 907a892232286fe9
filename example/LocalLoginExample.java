/*
 * Logs in headless to the local authentication source with the user name and password from the
 * command line, then logs off. Local login is switched on before anything else, and the offered
 * sources are printed first. Login and logoff both act on ServerSuiteUtil's static state, so the
 * state printed after each reflects that one active suite.
 */
import hec.serversuite.ServerSuiteUtil;
import hec.serversuite.data.CwmsAuthenticationSource;
import hec.serversuite.data.CwmsLoginUtil;
import hec.serversuite.data.LocalAuthenticationSource;

/**
 * A client program's part: logs into the local source headless and logs off again.
 */
public final class LocalLoginExample {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; any other count prints usage and exits with status 2
        // before any login state is touched.
        if (args.length != 2) {
            System.err.println("usage: LocalLoginExample <user name> <password>");
            System.exit(2);
        }
        CwmsLoginUtil.setLocalLoginAllowed(true);
        for (CwmsAuthenticationSource source : CwmsLoginUtil.buildPreferenceServers()) {
            System.out.println("source: " + source.getDisplayName() + " (" + source.getDescription() + ")");
        }

        // The password string becomes a char array because login takes one.
        ServerSuiteUtil.login("LocalLoginExample", LocalAuthenticationSource.getInstance(), args[0], args[1].toCharArray());
        System.out.println("state after login: " + ServerSuiteUtil.getState());
        System.out.println("server: " + ServerSuiteUtil.getServer().getDisplayName());

        ServerSuiteUtil.logoff();
        System.out.println("state after logoff: " + ServerSuiteUtil.getState());
    }
}
