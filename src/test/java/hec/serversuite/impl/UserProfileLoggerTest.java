/*
 * Checks the log lines UserProfileLogger writes for login and logout by catching records from the
 * LoginInfo and LogoutInfo loggers. Each case is run with a profile that has a last login time and
 * one that has none. The display zone comes from TestParts.Zone, and the logout case shows the
 * system default zone in use when it is empty.
 */
package hec.serversuite.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hec.serversuite.TestParts;
import hec.serversuite.TestParts.Zone;
import hec.serversuite.logging.LoginInfo;
import hec.serversuite.logging.LogoutInfo;

import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class UserProfileLoggerTest {
    private static final ZonedDateTime LAST_LOGIN = ZonedDateTime.of(2026, 3, 1, 10, 0, 0, 0, ZoneId.of("UTC"));

    /**
     * The handler is attached only while the action runs and is removed in finally, so records
     * from elsewhere never land in the list; each record must be INFO and is formatted with its
     * parameters.
     */
    private static List<String> records(Logger logger, Runnable action) {
        List<String> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                assertEquals(Level.INFO, record.getLevel());
                records.add(MessageFormat.format(record.getMessage(), record.getParameters()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            logger.removeHandler(handler);
        }
        return records;
    }

    @Test
    void loginIsLoggedWithTheLastLoginInTheDisplayZone() {
        UserProfileLogger logger = new UserProfileLogger(TestParts.profile("alice", LAST_LOGIN));
        // Set here, then cleared in finally so that other tests see no display zone.
        Zone._zone = Optional.of(TimeZone.getTimeZone("America/Chicago"));
        try {
            // 10:00 UTC becomes 04:00-06:00 in Chicago.
            assertEquals(List.of("LOGGED IN: User: alice Server: //srv:9000 Database: //db:1521 "
                            + "Last Login: 2026-03-01T04:00-06:00[America/Chicago] Office ID: SWT"),
                    records(LoginInfo.getLogger(), () -> logger.logLogin("//srv:9000", "SWT", "//db:1521")));
        } finally {
            Zone._zone = Optional.empty();
        }
        // With no last login, the field reads None.
        assertEquals(List.of("LOGGED IN: User: bob Server: srv Database: db Last Login: None Office ID: SWT"),
                records(LoginInfo.getLogger(), () -> new UserProfileLogger(TestParts.profile("bob", null)).logLogin("srv", "SWT", "db")));
    }

    @Test
    void logoutGivesTheDurationAgainstTheDatabaseTime() {
        ZonedDateTime databaseTime = LAST_LOGIN.plusDays(2).plusHours(3).plusMinutes(25).plusSeconds(7);
        // The database time is 2 days, 3 hours, 25 minutes and 7 seconds after the last login,
        // printed as 2d 03:25:07.
        String since = LAST_LOGIN.withZoneSameInstant(ZoneId.systemDefault()) + " (2d 03:25:07)";
        assertEquals(List.of("LOGGED OUT: User: alice Server: srv Database: db Logged In Since: " + since),
                records(LogoutInfo.getLogger(), () -> new UserProfileLogger(TestParts.profile("alice", LAST_LOGIN))
                        .logLogout(databaseTime, "srv", "db")));

        // Without a last login, every field after the user is N/A, even though a server and a
        // database were passed.
        assertEquals(List.of("LOGGED OUT: User: bob Server: N/A Database: N/A Logged In Since: N/A"),
                records(LogoutInfo.getLogger(), () -> new UserProfileLogger(TestParts.profile("bob", null))
                        .logLogout(databaseTime, "srv", "db")));
    }
}
