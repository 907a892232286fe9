// Stand-in for the maker's rma.services.ServiceLookup, which no registry serves.
package rma.services;

import java.util.Optional;

import rma.util.lookup.Lookup;

public final class ServiceLookup {

    private ServiceLookup() {
    }

    /**
     * The service in the default lookup, else one that gives no zone.
     */
    public static TimeZoneDisplayService getTimeZoneDisplayService() {
        TimeZoneDisplayService service = Lookup.getDefault().lookup(TimeZoneDisplayService.class);
        return service != null ? service : Optional::empty;
    }
}
