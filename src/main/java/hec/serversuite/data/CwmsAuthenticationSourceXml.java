package hec.serversuite.data;

import java.io.IOException;
import java.util.Optional;

/**
 * Interface for serializing and deserializing a {@link CwmsAuthenticationSource}
 * using XML as the persistent storage model.
 *
 * @param <T> Data source type
 */
public interface CwmsAuthenticationSourceXml<T extends CwmsAuthenticationSource> {

    /**
     * The same key names as the preferences form. fromXml returns empty when the text cannot be
     * read as this type.
     */
    String CWMS_SOURCE_TYPE_KEY = "cwms_source_type";
    String SOURCE_TYPE_KEY = "source_type";
    String VERSION_KEY = "version";
    String DISPLAY_NAME_KEY = "display_name";
    String XML_ROOT_ELEMENT = "cwms_source";

    String toXml(T source) throws IOException;

    Optional<T> fromXml(String source);
}
