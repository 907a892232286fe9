// Stand-in for the maker's hec.appInterface.FileOpener, which no registry serves: the type only.
package hec.appInterface;

public interface FileOpener {
}
