// Stand-in for the maker's remote RMIScheduler interface, which no registry serves: the type only.
package mil.army.welsatra.hec.rmi.csinterface;

public interface RMIScheduler {
}
