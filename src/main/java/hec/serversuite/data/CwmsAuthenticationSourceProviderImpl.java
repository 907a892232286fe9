package hec.serversuite.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import rma.services.annotations.ServiceProvider;
import rma.util.lookup.Lookup;
import rma.util.lookup.Lookups;

/**
 * Reads and saves {@link CwmsAuthenticationSource}s in preferences.
 */
@ServiceProvider(service = CwmsAuthenticationSourceProvider.class)
public final class CwmsAuthenticationSourceProviderImpl implements CwmsAuthenticationSourceProvider {

    private static final Logger LOGGER = Logger.getLogger(CwmsAuthenticationSourceProviderImpl.class.getName());

    /**
     * Translates the single preference into a CWMS data source
     *
     * @param node preferences node
     * @return CWMS data source base abstract class
     */
    public static Optional<CwmsAuthenticationSource> translateAuthenticationSource(Preferences node) {
        // Asks every registered implementation and keeps the first non-empty result, so order
        // matters if two can read the same node. Returns empty when none can.
        return Lookup.getDefault().lookupAll(CwmsAuthenticationSourcePreferences.class).stream()
                .map(c -> c.fromPreferences(node))
                .filter(Optional::isPresent)
                .findFirst()
                .orElse(Optional.empty());
    }

    /**
     * Reads all registered data sources in the preferences
     *
     * @return A list of data source information defined in preferences
     */
    @Override
    public List<CwmsAuthenticationSource> getCwmsAuthenticationSources() {
        List<CwmsAuthenticationSource> retval = new ArrayList<>();
        Preferences servers = CwmsLoginUtil.getPreferenceNode().node("servers");
        try {
            for (String child : servers.childrenNames()) {
                Preferences node = servers.node(child);
                // Nodes that no implementation can read are skipped silently.
                translateAuthenticationSource(node).ifPresent(retval::add);
            }
        } catch (BackingStoreException e) {
            // Sources read before the failure are still returned.
            LOGGER.log(Level.WARNING, "Unable to access preferences for CWMS login server configuration", e);
        }
        if (CwmsLoginUtil.isLocalLoginAllowed()) {
            // The local source is always placed first when allowed, even if the preferences could
            // not be read.
            retval.add(0, LocalAuthenticationSource.getInstance());
        }
        return retval;
    }

    /**
     * Saves CWMS data source configs to the preferences node, replacing the previously saved sources.
     *
     * @param cwmsAuthenticationSources the preference data source to save to disk
     */
    @Override
    public void saveCwmsAuthenticationSources(List<CwmsAuthenticationSource> cwmsAuthenticationSources) {
        try {
            // Only nodes that some implementation recognises are removed. Others keep their keys,
            // which the numbering loop below skips over.
            clearPreferences();
            // Save all entries.
            Preferences serverNode = CwmsLoginUtil.getPreferenceNode().node("servers");
            int index = 0;
            for (CwmsAuthenticationSource cwmsAuthenticationSource : cwmsAuthenticationSources) {
                CwmsAuthenticationSourcePreferences lookup =
                        Lookups.forPath(cwmsAuthenticationSource.getLookup()).lookup(CwmsAuthenticationSourcePreferences.class);
                // A source whose lookup path has no implementation is dropped without a warning.
                if (lookup != null) {
                    // only want so many children in the servers node.
                    int maxServerCount = 1000;
                    for (; index < maxServerCount; index++) {
                        String nodeKey = String.format("%03d", index);
                        if (!serverNode.nodeExists(nodeKey)) {
                            Preferences node = serverNode.node(nodeKey);
                            lookup.toPreference(cwmsAuthenticationSource, node);
                            break;
                        }
                    }
                }
            }
            // Flushed once, after all the writes.
            serverNode.flush();
        } catch (BackingStoreException e) {
            LOGGER.log(Level.WARNING, "Unable to save data sources to preferences", e);
        }
    }

    private void clearPreferences() throws BackingStoreException {
        Preferences serverNode = CwmsLoginUtil.getPreferenceNode().node("servers");
        for (String child : serverNode.childrenNames()) {
            Preferences node = serverNode.node(child);
            boolean foundPreference = Lookup.getDefault().lookupAll(CwmsAuthenticationSourcePreferences.class).stream()
                    .map(c -> c.fromPreferences(node))
                    .anyMatch(Optional::isPresent);
            if (foundPreference) {
                node.removeNode();
            }
        }
        serverNode.flush();
    }
}
