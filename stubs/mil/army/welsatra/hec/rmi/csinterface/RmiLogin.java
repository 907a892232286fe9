// Stand-in for the maker's remote RmiLogin interface, which no registry serves: the type only.
package mil.army.welsatra.hec.rmi.csinterface;

public interface RmiLogin {
}
