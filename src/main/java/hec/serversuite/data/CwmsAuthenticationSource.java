package hec.serversuite.data;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Base abstract class for all CWMS Server Authentication sources
 */
public abstract class CwmsAuthenticationSource {

    protected static final String XML_ROOT_ELEMENT = "cwms_source";

    /**
     * The name of authentication source to use in login dialog and preferences
     */
    private final String _displayName;

    /**
     * The tooltip in combobox and preferences
     */
    private final String _tooltip;

    /**
     * Base constructor for server info.
     *
     * @param displayName the name to show in the data source combobox
     * @param tooltip the tooltip for the data source combobox
     */
    public CwmsAuthenticationSource(String displayName, String tooltip) {
        // Neither value is checked for null.
        this._displayName = displayName;
        this._tooltip = tooltip;
    }

    /**
     * ServerSuiteUtil.replaceWithPreferences matches sources on this name, ignoring case.
     */
    public String getDisplayName() {
        return _displayName;
    }

    public String getDescription() {
        return _tooltip;
    }

    /**
     * Called to determine whether an input for passwords should be shown
     *
     * @return true to show a password input.
     */
    public abstract boolean isUsernamePasswordSupported();

    /**
     * Called to determine whether a cac button should be shown
     *
     * @return true to show a login button for cac authentication
     */
    public abstract boolean isCacSupported();

    /**
     * Called to determine the username placeholder text
     *
     * @return placeholder text
     */
    public abstract String getUsernamePlaceholder();

    /**
     * Called to get the path for the lookup implementation
     *
     * @return the context path name for the Lookup of preferences nodes
     */
    public abstract String getLookup();

    /**
     * Return the server info record if available and null if not
     *
     * @return a server info record or null if not using a server
     */
    public abstract ServerInfo getServerInfo();

    /**
     * returns the status check or a no status check object if none
     *
     * @return a server status check object for testing the end point is listening
     */
    public abstract ServerStatusCheck getServerStatusCheck();

    /**
     * Returns the source name as a string for display purposes
     *
     * @return the display name of the data source
     */
    @Override
    public String toString() {
        // The combobox shows this text, so a null display name shows as null.
        return _displayName;
    }

    /**
     * Returns a set of all servers for the CWMS Data source, empty by default
     *
     * @return a set of server info configurations added for this data source
     */
    public Set<ServerInfo> lookupServers() {
        // Returns an immutable set; subclasses that have servers override this.
        return Collections.emptySet();
    }

    /**
     * Determines whether this server is allowed to login, true by default
     * @return true for known end points
     */
    public boolean canAuthenticate() {
        // Subclasses return false for end points that must not log in.
        return true;
    }
    /**
     * Returns the label content. Could show server host and port
     * @return html content
     */
    public abstract String getHtmlDisplay();

    /**
     * Returns the optional URL for labeling this server input, empty by default.
     * @return the url of this server, if any
     */
    public Optional<String> getUrl() {
        // Subclasses that have a URL override this.
        return Optional.empty();
    }

    /**
     * Sets the user name for this source. Does nothing by default; subclasses may override.
     *
     * @param userName the user name to set as the current user for this server
     */
    public void initUserName(String userName) {
    }

}
