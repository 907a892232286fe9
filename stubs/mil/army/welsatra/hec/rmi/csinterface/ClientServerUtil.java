// Stand-in for the maker's ClientServerUtil, which no registry serves: the service it finds in the
// default lookup.
package mil.army.welsatra.hec.rmi.csinterface;

import java.util.Set;

public final class ClientServerUtil {

    private ClientServerUtil() {
    }

    public interface ClientServerService {

        String getCWMSHome();

        DSSManager getDssManager();

        Set<String> getLoginListenerUrls();
    }
}
