// Stand-in for the maker's rma.util.lookup.Lookup, which no registry serves: it hands on to the
// NetBeans lookup library.
package rma.util.lookup;

import java.util.Collection;

public final class Lookup {

    private final org.openide.util.Lookup _lookup;

    Lookup(org.openide.util.Lookup lookup) {
        _lookup = lookup;
    }

    public static Lookup getDefault() {
        return new Lookup(org.openide.util.Lookup.getDefault());
    }

    public <T> T lookup(Class<T> clazz) {
        return _lookup.lookup(clazz);
    }

    public <T> Collection<? extends T> lookupAll(Class<T> clazz) {
        return _lookup.lookupAll(clazz);
    }
}
