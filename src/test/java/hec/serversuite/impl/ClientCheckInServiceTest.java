/*
 * Checks that a Suite's heartbeat calls its callback with the user id on a thread of its own, ends
 * that thread on stopHeartbeat, and then refuses to start again.
 */
package hec.serversuite.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hec.serversuite.TestParts.Source;
import hec.serversuite.TestParts.Suite;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ClientCheckInServiceTest {

    @Test
    void heartbeatStartsAtOnceAndStopEndsIt() throws Exception {
        Suite suite = new Suite(new Source("Main//localhost:9000/cwms", true));
        CompletableFuture<Thread> beat = new CompletableFuture<>();
        CompletableFuture<String> user = new CompletableFuture<>();
        suite.startHeartbeat(userId -> {
            user.complete(userId);
            // The thread is captured so the test can join it after stopping.
            beat.complete(Thread.currentThread());
        }, "alice");

        // The first beat arrives within five seconds of starting.
        assertEquals("alice", user.get(5, TimeUnit.SECONDS));
        suite.stopHeartbeat();
        Thread heartbeat = beat.get();
        heartbeat.join(5000);
        assertFalse(heartbeat.isAlive());

        // Starting a stopped suite throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> suite.startHeartbeat(null, "alice"));
    }
}
