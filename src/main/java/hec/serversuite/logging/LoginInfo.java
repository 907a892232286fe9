/*
 * Holds the details of one database login, writes them as an INFO log record and can show them in
 * a small dialog. All text is prepared by the caller. logIt formats it through the class logger,
 * and showDialog builds a two-column grid of bold captions and values on the Swing event thread.
 * The dialog is non-modal and hides itself after five seconds unless the pane was clicked, and an
 * optional Runnable runs whenever it is hidden.
 */
package hec.serversuite.logging;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Encapsulates all of the information about a login to a database
 */
public class LoginInfo
{
    /**
     * Shared by all instances and exposed through getLogger, so callers can adjust the level or
     * handlers for login records.
     */
    private static final Logger LOGGER = Logger.getLogger(LoginInfo.class.getName());
    private final String _userName;
    private final String _server;
    private final String _officeId;
    private final String _database;
    private final String _lastLogin;
    /**
     * Written by the pane's mouse listener and read by the hide timer, both on the event thread;
     * showDialog resets it for each new dialog.
     */
    private boolean _timerCanceled = false;

    public static Logger getLogger()
    {
        return LOGGER;
    }

    /**
     * Constructor
     */
    public LoginInfo(String userName, String server, String officeId, String database, String lastLogin) {
        _userName = userName;
        _server = server;
        _officeId = officeId;
        _database = database;
        _lastLogin = lastLogin;
    }

    /**
     * Logs info about a login
     */
    public void logIt()
    {
        // Index 0 holds this object, so the message placeholders start at {1}. The office ID is
        // last in the array even though it comes third in the constructor.
        Object[] info = new Object[] { this, _userName, _server, _database, _lastLogin, _officeId };
        LOGGER.log(Level.INFO, "LOGGED IN: User: {1} Server: {2} Database: {3} Last Login: {4} Office ID: {5}", info);
    }

    /**
     * Creates and displays a non modal dialog that displays the info about a login to the
     * database. Dialog is hidden after 5 seconds unless it has been clicked.
     */
    public void showDialog(Component parent, String title, Runnable doLater)
    {
        // All Swing work is queued to the event thread, so showDialog can be called from any
        // thread and returns before the dialog appears.
        SwingUtilities.invokeLater(() ->
        {
            _timerCanceled = false;

            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            JLabel label = new JLabel("User:");
            Font labelFont = label.getFont();
            // Keeps the default label font's family and size and only makes it bold; the same font
            // is reused for every caption.
            Font boldFont = new Font(labelFont.getName(), Font.BOLD, labelFont.getSize());
            label.setFont(boldFont);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            // Each cell gets 15 pixels of extra width and 5 of extra height and is left aligned.
            // Captions sit in column gridx 0 and values in column gridx 1.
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

            label = new JLabel("Last Login:");
            label.setFont(boldFont);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            label = new JLabel(_lastLogin);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.ipadx = 15;
            gbc.ipady = 5;
            gbc.anchor = GridBagConstraints.WEST;
            panel.add(label, gbc);

            // JOptionPane supplies the information icon and the OK button around the grid.
            JOptionPane pane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE);

            JDialog dialog = pane.createDialog(parent, title);
            if(doLater != null)
            {
                // componentHidden fires whether the timer hides the dialog or the user closes it,
                // so doLater runs in both cases.
                dialog.addComponentListener(new ComponentAdapter()
                {
                    @Override
                    public void componentHidden(ComponentEvent event)
                    {
                        doLater.run();
                    }
                });
            }
            // Non-modal, so setVisible returns at once and the timer below can start; a modal
            // dialog would block here until it was closed.
            dialog.setModal(false);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);

            pane.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // A click on the pane keeps the dialog open past the five seconds, and the
                    // user then has to close it.
                    _timerCanceled = true;
                }
            });


            // Fires 5000 ms after start. Swing timers repeat by default, so the handler stops its
            // own timer after the first firing.
            Timer timer = new Timer(5000, event ->
            {
                if (!_timerCanceled)
                {
                    dialog.setVisible(false);
                }

                if (event.getSource() instanceof Timer)
                {
                    ((Timer)event.getSource()).stop();
                }

            });
            timer.start();
        });
    }

    /**
     * Returns the user name
     */
    public String getUserName() {
        return _userName;
    }

    /**
     * Returns the server name
     * @return server name string
     */
    public String getServer() {
        return _server;
    }


    /**
     * Returns the database string
     * @return database string
     */
    public String getDatabase() {
        return _database;
    }


    /**
     * Returns the last login string to the database by the user
     */
    public String getLastLogin() {
        return _lastLogin;
    }


    /**
     * Returns the assigned office ID string
     * @return office id string
     */
    public String getOfficeId() {
        // The office ID is logged but not shown in the dialog.
        return _officeId;
    }
}
