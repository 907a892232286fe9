// Stand-in for the maker's hec.db.DataAccessFactory, which no registry serves: the type only.
package hec.db;

public interface DataAccessFactory {
}
