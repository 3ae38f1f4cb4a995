/*
 * Modal Swing dialog that collects host, port, a secure-port flag, user name and password for a
 * login. The constructor only records the local machine's host name. The controls are built by
 * createLoginWindow when showLoginWindow runs. Because the dialog is modal, the final
 * setVisible(true) in showLoginWindow blocks until Login or the window's close button disposes the
 * dialog. The caller then reads the entered values through the getters, which read the disposed
 * dialog's text fields. Cancel ends the whole process with System.exit(0) instead of returning.
 */
package com.lorlevik.integrity.api;

import com.lorlevik.integrity.utils.Centralizer;
import com.lorlevik.integrity.utils.IntegerTextField;
import com.lorlevik.integrity.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class IntegrityLoginGUI extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 93445465923L;

    private JPanel mainPanel;
    private JPanel hostPortPanel;
    private JPanel userPasswordPanel;
    private JPanel buttonPanel;

    private JButton loginButton;
    private JButton cancelButton;

    private JTextField hostNameField;
    private JLabel hostNameLabel;
    private IntegerTextField portField;
    private JLabel portLabel;
    private JCheckBox secureField;
    private JTextField userNameField;
    private JLabel userNameLabel;
    private JPasswordField passwordField;
    private JLabel passwordLabel;

    /**
     * Local host name found in the constructor, or "localhost" if the lookup fails; it serves as
     * the host default only while no host field exists yet.
     */
    private String hostName;

    private Logger logger;

    public IntegrityLoginGUI()
    {
        // The dialog is owned by a new JFrame that is never shown, and the third argument makes it
        // modal, which lets showLoginWindow block until the user finishes.
        super(new JFrame(), "Integrity Login", true);

        // The window close button disposes of this dialog
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        logger =  Logger.getInstance();

        try
        {
            // Get the machines name if possible
            InetAddress addr = InetAddress.getLocalHost();
            hostName = addr.getHostName();
        } catch(UnknownHostException uhe)
        {
            hostName = "localhost";
        }
    }

    private void createLoginWindow()
    {
        logger.message("DEBUG", "Creating login window...");

        hostPortPanel = new JPanel(new FlowLayout());

        hostNameLabel = new JLabel("Hostname: ");
        hostNameLabel.setPreferredSize(new Dimension(55, 20));

        // getHostName reads hostNameField, which is still null on the first build, so it returns
        // "" and the local host name becomes the default; on a later showLoginWindow call the
        // previously typed host carries over.
        hostNameField = new JTextField((getHostName().length() > 0 ? getHostName() : hostName));
        hostNameField.setPreferredSize(new Dimension(150, 20));

        portLabel = new JLabel("Port: ");
        portLabel.setPreferredSize(new Dimension(55, 20));

        // On the first build portField is null, getPort returns 0 and the text "7001" is used; on
        // a rebuild a positive earlier entry is kept, and an empty earlier entry would make
        // getPort throw NumberFormatException here.
        portField = new IntegerTextField((getPort() > 0 ? String.valueOf(getPort()) : "7001"));
        portField.setPreferredSize(new Dimension(50, 20));

        secureField = new JCheckBox("Secure Port?");
        secureField.setPreferredSize(new Dimension(90, 20));

        hostPortPanel.add(hostNameLabel);
        hostPortPanel.add(hostNameField);
        hostPortPanel.add(portLabel);
        hostPortPanel.add(portField);
        hostPortPanel.add(secureField);

        userPasswordPanel = new JPanel(new FlowLayout());

        userNameLabel = new JLabel("Username: ");
        userNameLabel.setPreferredSize(new Dimension(55, 20));

        // With no earlier entry the user name falls back to the operating-system account from the
        // user.name system property.
        userNameField = new JTextField((getUserName().length() > 0 ? getUserName() : System.getProperty("user.name")));
        userNameField.setPreferredSize(new Dimension(150, 20));

        passwordLabel = new JLabel("Password: ");
        passwordLabel.setPreferredSize(new Dimension(55, 20));

        // The password field is always created empty, so no password is prefilled, even on a
        // repeated showLoginWindow call.
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(new Dimension(150, 20));

        userPasswordPanel.add(userNameLabel);
        userPasswordPanel.add(userNameField);
        userPasswordPanel.add(passwordLabel);
        userPasswordPanel.add(passwordField);

        buttonPanel = new JPanel(new FlowLayout());

        loginButton = new JButton("Login");
        loginButton.addActionListener(this);

        cancelButton = new JButton("Cancel");
        // Cancel hides and disposes the dialog and then terminates the JVM, so control never
        // returns to the caller of showLoginWindow.
        cancelButton.addActionListener(
                // Exit the program immediately
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        logger.message("DEBUG", "Shutting down...");

                        setVisible(false);
                        dispose();
                        System.exit(0);
                    }
                });

        buttonPanel.add(loginButton);
        buttonPanel.add(cancelButton);

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mainPanel.add(hostPortPanel, BorderLayout.PAGE_START);
        mainPanel.add(userPasswordPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        mainPanel.setOpaque(true);
    }

    /**
     * Handles only the Login button: hiding and disposing the dialog ends the modal wait in
     * showLoginWindow, and the getters still return the entered text afterwards. The close button
     * also disposes the dialog without this listener, so the caller cannot tell a close from a
     * login by the return alone.
     */
    public void actionPerformed(ActionEvent e)
    {
        logger.message("DEBUG", "Closing login window...");

        setVisible(false);
        dispose();
    }

    /**
     * The look and feel is set before any component is created so that the new controls use it,
     * the panels must exist before they are added, and setVisible(true) comes last because on a
     * modal dialog it blocks.
     */
    public void showLoginWindow()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e)
        {
            logger.debug("Failed to apply native look and feel!");
        }

        this.createLoginWindow();

        this.add(mainPanel, BorderLayout.CENTER);

        this.setContentPane(mainPanel);

        this.setPreferredSize(new Dimension(465, 140));
        this.setMinimumSize(new Dimension(465, 140));

        try
        {
            // A failure to load the icon is only logged, and the dialog still opens.
            this.setIconImage(IntegrityAPI.getIntegrityIcon());
        } catch(IOException e)
        {
            logger.message("ERROR", 2, e.getMessage());
            e.printStackTrace();
        }

        Centralizer.centralize(this);
        this.pack();

        this.setVisible(true);
    }

    public String getHostName()
    {
        if(hostNameField != null && hostNameField.getText() != null) return hostNameField.getText();
        else return "";
    }

    /**
     * Parses the field text on each call, and empty or non-numeric text makes Integer.parseInt
     * throw NumberFormatException; the method returns 0 only before the dialog has been built.
     */
    public int getPort()
    {
        if(portField != null && portField.getText() != null) return Integer.parseInt(portField.getText());
        else return 0;
    }

    /**
     * Unlike the other getters this one has no null check, so a call before showLoginWindow throws
     * NullPointerException.
     */
    public boolean getSecureConnection()
    {
        return secureField.isSelected();
    }

    public String getUserName()
    {
        if(userNameField != null && userNameField.getText() != null) return userNameField.getText();
        else return "";
    }

    /**
     * Copies the password characters into a String, and returns "" before the dialog has been
     * built.
     */
    public String getPassword()
    {
        if(passwordField != null && passwordField.getPassword() != null) return String.valueOf(passwordField
                .getPassword());
        else return "";
    }
}
