// Stand-in for the maker's hec.security.UserProfile, which no registry serves.
package hec.security;

import java.time.ZonedDateTime;
import java.util.Optional;

public interface UserProfile {

    String getUserName();

    Optional<ZonedDateTime> getLastLoginTime();
}
