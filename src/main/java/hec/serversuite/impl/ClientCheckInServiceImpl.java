/*
 * Sends periodic heartbeats to a check-in server on one background thread. Starting replaces any
 * earlier schedule with a fixed-rate task for the given user, and stopping shuts the executor
 * down. A failed heartbeat is logged and swallowed, so the schedule keeps running.
 */
package hec.serversuite.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import mil.army.welsatra.hec.rmi.csinterface.ClientCheckInServer;

/**
 * Class to handle all client checkin service related methods
 */
public class ClientCheckInServiceImpl implements ClientCheckInService {
    private static final Logger LOGGER = Logger.getLogger(ClientCheckInServiceImpl.class.getName());

    private final ClientCheckInServer _checkInServer;
    /**
     * Created on the first start and reused by later starts.
     */
    private ScheduledExecutorService _singleThreadScheduledExecutor;
    private ScheduledFuture<?> _scheduledClientCheckIn;

    public ClientCheckInServiceImpl(ClientCheckInServer checkInServer) {
        _checkInServer = checkInServer;
    }

    @Override
    public synchronized void startCheckInService(String userId) throws IllegalStateException {
        if (_checkInServer == null) {
            throw new IllegalStateException("Login server cannot be null.");
        }
        if (_singleThreadScheduledExecutor == null) {
            _singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        // Cancelling with interrupt ends heartbeats for the earlier user before the new task is
        // scheduled.
        if (_scheduledClientCheckIn != null) {
            _scheduledClientCheckIn.cancel(true);
        }
        // The period in minutes comes from loginserver.heartbeat.intervalminutes and defaults to 2
        // when the property is missing or not a number; with 5, heartbeats go out at minutes 0, 5,
        // 10 and so on.
        long period = Integer.getInteger("loginserver.heartbeat.intervalminutes", 2);
        // A zero initial delay sends the first heartbeat immediately.
        _scheduledClientCheckIn = _singleThreadScheduledExecutor.scheduleAtFixedRate(() -> setClientAlive(userId), 0L, period, TimeUnit.MINUTES);
    }

    protected boolean setClientAlive(String userId) {
        try {
            _checkInServer.setClientAlive(userId);
            return true;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Error notifying server that client is still alive.", t);
            return false;
        }
    }

    @Override
    public synchronized void stopCheckInService() {
        if (_singleThreadScheduledExecutor != null) {
            // shutdown lets a running heartbeat finish, but by default cancels the later periodic
            // runs.
            _singleThreadScheduledExecutor.shutdown();
        }
    }

}
