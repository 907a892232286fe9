/*
 * Logs a user's logins and logouts, showing the profile's last login time in the display time
 * zone. logLogin logs a LoginInfo with that time, or "None" if there is none. logLogout adds how
 * long the user has been logged in, measured to a database time the caller supplies, then logs and
 * returns a LogoutInfo.
 */
package hec.serversuite.impl;

import hec.security.UserProfile;
import hec.serversuite.logging.LoginInfo;
import hec.serversuite.logging.LogoutInfo;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.TimeZone;

import rma.services.ServiceLookup;

/**
 * This is a helper class for the UserProfile implementations that logs logins, and logouts, and
 * creates any info strings returned when doing the login or logout
 */
public final class UserProfileLogger
{
    private final UserProfile _userProfile;

    public UserProfileLogger(UserProfile userProfile)
    {
        _userProfile = userProfile;
    }

    /**
     * Logs a successful login
     */
    public void logLogin(String loginServerUrl, String officeId, String dbiServerUrl)
    {
        String lastLogin = _userProfile.getLastLoginTime().map(this::convertToDisplay).orElse("None");
        LoginInfo loginInfo = new LoginInfo(_userProfile.getUserName(), loginServerUrl, officeId, dbiServerUrl, lastLogin);
        loginInfo.logIt();
    }

    private String convertToDisplay(ZonedDateTime dateTime)
    {
        // Keeps the same instant and changes only the zone, so the text shows the display zone's
        // wall-clock time.
        return dateTime.withZoneSameInstant(getDisplayTimeZone()).toString();
    }

    /**
     * Logs successful logout
     */
    public LogoutInfo logLogout(ZonedDateTime currentDatabaseTime, String loginServerUrl, String dbiUrl)
    {
        LogoutInfo logoutInfo;
        Optional<ZonedDateTime> lastLoginTimeOpt = _userProfile.getLastLoginTime();
        if(lastLoginTimeOpt.isPresent())
        {
            ZonedDateTime lastLoginTime = lastLoginTimeOpt.get();
            String durationStr = buildLoggedInDurationString(lastLoginTime, currentDatabaseTime);
            String localTime = convertToDisplay(lastLoginTime);
            // The duration text starts with a space, so the result is the login time followed by,
            // for example, " (2d 02:30:15)".
            String lastLoginText = localTime + durationStr;
            logoutInfo = new  LogoutInfo(_userProfile.getUserName(), loginServerUrl, dbiUrl, lastLoginText);
        }
        else
        {
            // With no last login the given URLs are not used, and server, database and login time
            // all read "N/A".
            logoutInfo = new  LogoutInfo(_userProfile.getUserName(), "N/A", "N/A", "N/A");
        }
        logoutInfo.logIt();
        return logoutInfo;
    }

    private ZoneId getDisplayTimeZone()
    {
        // Uses the service's display zone when it has one, otherwise the JVM default zone.
        return ServiceLookup.getTimeZoneDisplayService().getDisplayTimeZone().orElse(TimeZone.getDefault()).toZoneId();
    }

    /**
     * Takes whole days, then hours, then minutes off the gap, and each count truncates. For
     * example, a login on day 1 at 10:00:00 and a database time on day 3 at 12:30:15 give days 2,
     * hours 2, minutes 30 and seconds 15, so the result is " (2d 02:30:15)".
     */
    private String buildLoggedInDurationString(ZonedDateTime lastLoginTime, ZonedDateTime dbTime)
    {
        long days =  ChronoUnit.DAYS.between(lastLoginTime, dbTime);
        long hours = ChronoUnit.HOURS.between(lastLoginTime, dbTime.minusDays(days));
        long minutes = ChronoUnit.MINUTES.between(lastLoginTime, dbTime.minusDays(days).minusHours(hours));
        long seconds = ChronoUnit.SECONDS.between(lastLoginTime, dbTime.minusDays(days).minusHours(hours).minusMinutes(minutes));
        return String.format(" (%dd %02d:%02d:%02d)", days, hours, minutes, seconds);
    }
}
