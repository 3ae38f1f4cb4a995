/*
 * Drives the login window that IntegrityAPI.main opens, from a second thread. A first login on
 * port 7002 must fail and show an error window whose labels name localhost:7002. Pressing OK there
 * must bring the login window back. A second login on 7001 must let main finish, leaving the
 * configuration set from the typed values and the field and type caches filled.
 */
package com.lorlevik.integrity.api;

import static com.lorlevik.integrity.utils.SwingDriver.all;
import static com.lorlevik.integrity.utils.SwingDriver.click;
import static com.lorlevik.integrity.utils.SwingDriver.onEdt;
import static com.lorlevik.integrity.utils.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class IntegrityAPILoginTest {

    /**
     * The four text fields are set inside onEdt, so the Swing components change on the event
     * thread, and Login is clicked only after that call returns.
     */
    private static void login(final String port) throws Exception {
        final Window w = window("Integrity Login");
        onEdt(new Callable<Object>() {
            public Object call() {
                // host, port, user and password, in the window's order
                List<JTextField> fields = all(w, JTextField.class);
                fields.get(0).setText("localhost");
                fields.get(1).setText(port);
                fields.get(2).setText("admin");
                fields.get(3).setText("secret");
                return null;
            }
        });
        click(w, "Login");
    }

    @Test
    public void logsInThroughTheWindowAndOpensItAgainAfterAFailedLogin() throws Exception {
        // main keeps waiting on its login window, so it runs on its own thread while this thread
        // fills in and dismisses the windows.
        Thread main = new Thread(new Runnable() {
            public void run() {
                IntegrityAPI.main(new String[0]);
            }
        });
        main.start();
        // Port 7002 is expected to fail, while 7001 is the port the other tests connect to, so the
        // first attempt must end in the error window.
        login("7002");
        Window error = window("Integrity Login - Error");
        assertTrue(all(error, JLabel.class).toString().contains("localhost:7002"));
        click(error, "OK");
        login("7001");
        // The join waits at most 30 seconds, so if main hangs, assertFalse fails instead of the
        // test blocking.
        main.join(30000);

        assertFalse(main.isAlive());
        // getInstance must return the instance that main configured, so its configuration holds
        // the host and user typed into the window.
        IntegrityAPI api = IntegrityAPI.getInstance();
        assertEquals("localhost", api.getConfiguration().getHost());
        assertEquals("admin", api.getConfiguration().getUser());
        // the field and type caches were filled
        assertEquals("ID", api.getIDFieldName());
        assertEquals("segment", api.getTypeClass("Requirement Document"));
    }
}
