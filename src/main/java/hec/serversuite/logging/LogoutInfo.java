package hec.serversuite.logging;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.ZonedDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Encapsulates all of the info about a logout from a database
 */
public class LogoutInfo
{
    private static final Logger LOGGER = Logger.getLogger(LogoutInfo.class.getName());
    private String _userName;
    private String _server;
    private String _database;
    private String _loggedInSince;
    /**
     * One flag serves every dialog this instance shows, and each showDialog call resets it.
     */
    private boolean _timerCanceled = false;

    /**
     * Returns the logger used for logout records
     */
    public static Logger getLogger()
    {
        return LOGGER;
    }

    /**
     * Creates the info about a logout
     * @param timeLastLoggedIn string repr of when the user last logged in
     */
    public LogoutInfo(String userName, String server, String database, String timeLastLoggedIn)
    {
        _userName = userName;
        _server = server;
        _database = database;
        _loggedInSince = timeLastLoggedIn;
    }

    /**
     * Create the info about a logout
     * @param timeLastLoggedIn when the user last logged in
     */
    public LogoutInfo(String userName, String server, String database, ZonedDateTime timeLastLoggedIn)
    {
        // Uses the plain ISO text of the time, with no display-zone conversion and no duration
        // suffix. A null time throws NullPointerException.
        this(userName, server, database, timeLastLoggedIn.toString());
    }

    /**
     * Logs an info logging record with the info
     */
    public void logIt()
    {
        // Element 0 is this object and is not in the message; placeholders {1} to {4} match the
        // remaining elements in order. A null field prints as "null".
        Object[] info = new Object[] { this, _userName, _server, _database, _loggedInSince };
        LOGGER.log(Level.INFO, "LOGGED OUT: User: {1} Server: {2} Database: {3} Logged In Since: {4}", info);
    }

    /**
     * Creates and displays a non modal dialog that displays the info about a logout from
     * a database. Dialog is hidden after 5 seconds unless it has been clicked.
     * @param title to display on the dialog. Optional may be null.
     */
    public void showDialog(Component parent, String title)
    {
        showDialog(parent, title, null);
    }

    /**
     * Creates and displays a non modal dialog that displays the info about a logout from
     * a database. Dialog is hidden after 5 seconds unless it has been clicked.
     * @param title to display on the dialog. Optional may be null.
     * @param doLater passed in Runnable will be executed when the dialog is hidden.
     *                Optional may be null
     */
    public void showDialog(Component parent, String title, Runnable doLater)
    {
        // All Swing work runs on the event dispatch thread, so this may be called from any thread,
        // and it returns before the dialog appears.
        SwingUtilities.invokeLater(() ->
        {
            String dlgTitle = "Logout";

            // The given title is prefixed only when it does not already mention logout, in any
            // letter case. "Main" gives "Main Logout"; "User Logout" or null gives just "Logout".
            if((title != null) && (!title.toLowerCase().contains("logout")))
            {
                dlgTitle = title + " " + dlgTitle;
            }

            // Clears a click left from an earlier dialog so this one can hide itself again.
            _timerCanceled = false;

            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            // Column 0 holds the bold captions and column 1 the values, one row per field.
            JLabel label = new JLabel("User:");
            Font labelFont = label.getFont();
            Font boldFont = new Font(labelFont.getName(), Font.BOLD, labelFont.getSize());
            label.setFont(boldFont);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel(_userName);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel("Server:");
            label.setFont(boldFont);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel(_server);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel("Database:");
            label.setFont(boldFont);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel(_database);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel("Logged In Since:");
            label.setFont(boldFont);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel(_loggedInSince);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            JOptionPane pane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE);

            JDialog dialog = pane.createDialog(parent, dlgTitle);
            // doLater runs every time the dialog is hidden, whether by the timer or by the user
            // closing it.
            if(doLater != null)
            {
                dialog.addComponentListener(new ComponentAdapter()
                {
                    @Override
                    public void componentHidden(ComponentEvent event)
                    {
                        doLater.run();
                    }
                });
            }
            // Non-modal, so setVisible returns at once and the listener and timer below are set up
            // while the dialog is showing. Unlike the login dialog, this one is not kept above
            // other windows.
            dialog.setModal(false);
            dialog.setVisible(true);
            // A click anywhere on the pane keeps the dialog open until the user closes it.
            pane.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    _timerCanceled = true;
                }
            });

            // Fires once after 5000 ms and hides the dialog only if it was not clicked in the
            // meantime.
            Timer timer = new Timer(5000, event ->
            {
                if (!_timerCanceled)
                {
                    dialog.setVisible(false);
                }

                // Swing timers repeat by default; stopping on the first fire makes this one
                // one-shot.
                if (event.getSource() instanceof Timer)
                {
                    ((Timer)event.getSource()).stop();
                }

            });
            timer.start();
        });
    }
}
