package hec.serversuite.data;

import java.util.Optional;
import java.util.prefs.Preferences;

/**
 * Interface for serializing and deserializing a {@link CwmsAuthenticationSource}
 * using {@link Preferences} as the persistent storage model.
 *
 * @param <T> Data source type
 */
public interface CwmsAuthenticationSourcePreferences<T extends CwmsAuthenticationSource> {

    /**
     * fromPreferences must return empty for nodes it does not recognise. The provider takes the
     * first non-empty result and clears only nodes that some implementation recognises.
     */
    String CWMS_SOURCE_TYPE_KEY = "cwms_source_type";
    String VERSION_KEY = "version";
    String DISPLAY_NAME_KEY = "display_name";

    /**
     * Encodes a {@link CwmsAuthenticationSource} as prefs;
     * The encoded instance is later read and converted back into the original {@link CwmsAuthenticationSource}
     * using {@link #fromPreferences(Preferences)}.
     * @param config data source config
     * @param prefs prefs node data source
     */
    void toPreference(T config, Preferences prefs);

    /**
     * Decodes a {@link CwmsAuthenticationSource} found in {@link Preferences}
     * @param node preferences
     * @return a CWMS data source
     */
    Optional<T> fromPreferences(Preferences node);
}
