// Stand-in for the maker's rma.net.HostNameIPChecker, which no registry serves: host checks done with
// InetAddress and NetworkInterface.
package rma.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public final class HostNameIPChecker {

    private HostNameIPChecker() {
    }

    /**
     * True when the host resolves to a loopback or wildcard address or to one of this machine's
     * interfaces, false when it does not resolve.
     */
    public static boolean isLocalhost(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
        return false;
    }

    /**
     * True when the names are equal, ignoring case, or resolve to a common address.
     */
    public static boolean areHostsSame(String first, String second) {
        if (first != null && first.equalsIgnoreCase(second)) {
            return true;
        }
        try {
            List<InetAddress> firstAddresses = Arrays.asList(InetAddress.getAllByName(first));
            return Arrays.stream(InetAddress.getAllByName(second)).anyMatch(firstAddresses::contains);
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
