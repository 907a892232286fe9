// Stand-in for the maker's TimeZoneDisplayService, which no registry serves.
package rma.services;

import java.util.Optional;
import java.util.TimeZone;

public interface TimeZoneDisplayService {

    Optional<TimeZone> getDisplayTimeZone();
}
