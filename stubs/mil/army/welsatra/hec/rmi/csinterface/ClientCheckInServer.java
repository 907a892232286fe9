// Stand-in for the maker's remote ClientCheckInServer interface, which no registry serves.
package mil.army.welsatra.hec.rmi.csinterface;

public interface ClientCheckInServer {

    void setClientAlive(String userId);
}
