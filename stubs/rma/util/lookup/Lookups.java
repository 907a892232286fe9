// Stand-in for the maker's rma.util.lookup.Lookups, which no registry serves: it hands on to the
// NetBeans lookup library.
package rma.util.lookup;

public final class Lookups {

    private Lookups() {
    }

    public static Lookup forPath(String path) {
        return new Lookup(org.openide.util.lookup.Lookups.forPath(path));
    }
}
