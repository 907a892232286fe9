/*
 * Parses a combined "displayName//host:port/serverName" string into the inherited server fields,
 * and builds its URL by appending that server name.
 */
package hec.serversuite.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientServerInfo extends ServerInfo {

    // displayName//host:port/serverName
    public static final Pattern parsingPattern = Pattern.compile("(.*)//(.*):(.*)/(.*)");

    public ClientServerInfo() {}

    public ClientServerInfo(String combinedString) {
        parseString(combinedString);
    }

    private void parseString(String combinedString) {
        if (combinedString == null) {
            return;
        }

        Matcher m = parsingPattern.matcher(combinedString);
        // A string without the server segment, such as "a//h:1", fails the first match. Appending
        // "/" retries it as "a//h:1/", which gives an empty server name. If that also fails, no
        // field is set.
        if (!m.matches() || m.groupCount() != 4) {
            combinedString = combinedString + "/";
            m = parsingPattern.matcher(combinedString);
            if (!m.matches() || m.groupCount() != 4) {
                return;
            }
        }

        String displayName = m.group(1);
        String host = m.group(2);
        String port = m.group(3);
        String serverName = m.group(4);

        // An empty display name, as in "//h:1/s", falls back to "h:1".
        if (displayName == null || displayName.isEmpty()) {
            displayName = host + ":" + port;
        }
        this.setDisplayName(displayName);
        this.setHost(host);
        this.setPort(port);
        this.setServerName(serverName);
        // getUrl appends extra column 1, so this copy of the server name ends up in the URL.
        this.setExtraColumn1(serverName);
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        StringBuilder sb = new StringBuilder(url);
        sb.append("/");
        sb.append(getExtraColumn1());
        return sb.toString();
    }
}
