/*
 * Opens LoginInfo and LogoutInfo dialogs and inspects them through Swing: which are visible, their
 * titles and label texts, that they hide themselves about five seconds after showing, and that a
 * click keeps one open. Window state is read on the event thread, and hide callbacks are counted
 * with latches so the tests wait on them rather than on fixed sleeps.
 */
package hec.serversuite.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display: the README's test command runs the tests under Xvfb.
 */
class LoginDialogsTest {

    /**
     * Collects visible dialogs inside invokeAndWait so the window list is read on the event
     * thread.
     */
    private static List<JDialog> shown() throws Exception {
        List<JDialog> dialogs = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible()) {
                    dialogs.add((JDialog) window);
                }
            }
        });
        return dialogs;
    }

    private static JDialog shown(String title) throws Exception {
        return shown().stream().filter(d -> title.equals(d.getTitle())).findFirst().orElseThrow();
    }

    /**
     * Searches depth first; a JLabel is tested before Container, so its text is taken and its
     * children are not searched.
     */
    private static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof Container) {
                texts.addAll(labels((Container) component));
            }
        }
        texts.removeIf(Objects::isNull);
        return texts;
    }

    @Test
    void dialogsShowTheirRowsAndHideAfterFiveSeconds() throws Exception {
        CountDownLatch hidden = new CountDownLatch(2);
        long start = System.nanoTime();
        new LoginInfo("alice", "srv", "SWT", "db", "then").showDialog(null, "Main Login", hidden::countDown);
        new LogoutInfo("alice", "srv", "db", "since").showDialog(null, "Main", hidden::countDown);
        // The two calls without a callback both end up titled Logout, one given User Logout and
        // one given null.
        new LogoutInfo("bob", "srv", "db", "since").showDialog(null, "User Logout");
        new LogoutInfo("carol", "srv", "db", "since").showDialog(null, null);

        assertEquals(List.of("User:", "alice", "Server:", "srv", "Database:", "db", "Last Login:", "then"),
                labels(shown("Main Login")));
        assertEquals(List.of("User:", "alice", "Server:", "srv", "Database:", "db", "Logged In Since:", "since"),
                labels(shown("Main Logout")));
        assertEquals(2, shown().stream().filter(d -> "Logout".equals(d.getTitle())).count());
        // The dialogs are not modal, so showDialog returns and the test can go on while they are
        // up.
        assertFalse(shown("Main Login").isModal());

        assertTrue(hidden.await(10, TimeUnit.SECONDS));
        // Both callbacks ran within ten seconds, but no sooner than 4.9 seconds after the start.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4900));
        Thread.sleep(500);
        // The dialogs without callbacks are gone too after the extra half second.
        assertTrue(shown().isEmpty());
    }

    @Test
    void aClickKeepsTheDialogOpen() throws Exception {
        CountDownLatch hidden = new CountDownLatch(1);
        new LogoutInfo("alice", "srv", "db", "since").showDialog(null, "Clicked", hidden::countDown);
        JDialog dialog = shown("Clicked Logout");
        SwingUtilities.invokeAndWait(() -> {
            Component pane = dialog.getContentPane().getComponent(0);
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });

        // 6.5 seconds is past the five-second hide, so an untouched dialog would have run the
        // callback by now.
        assertFalse(hidden.await(6500, TimeUnit.MILLISECONDS));
        assertTrue(dialog.isVisible());
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
        // Hiding it by hand still runs the callback.
        assertTrue(hidden.await(5, TimeUnit.SECONDS));
    }
}
