package hec.serversuite.impl;

/**
 * Interface to handle all client checkin service related methods
 */
public interface ClientCheckInService {
    /**
     * Starts checkin service with the user provided
     *
     * @param userId user id to start with
     */
    void startCheckInService(String userId);

    /**
     * Stops the checkin service
     */
    void stopCheckInService();
}
