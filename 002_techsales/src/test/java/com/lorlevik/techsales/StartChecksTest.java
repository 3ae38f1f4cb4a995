/*
 * Checks the program's start. Missing ids or user, or a port where nothing listens, must leave no
 * window. A separate JVM must read the server, user and ids from the environment. start returns
 * only after an empty task has gone through the event queue, so any work main queued on the event
 * thread beforehand has run before the window check.
 */
package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.anyWindowShowing;
import static com.lorlevik.integrity.utils.SwingDriver.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.integrity.utils.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartChecksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the start on the event thread and waits until it is done. */
    private static void start(String... args) throws Exception {
        IntegrityAnnex.main(args);
        onEdt(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(Logger.LOG_FILE.toPath()), "UTF-8");
    }

    @Test
    public void exitsWithoutAWindowWhenIdsOrUserAreMissing() throws Exception {
        start("host=localhost", "port=7001", "user=jdoe");
        // The first call lacks ids and the second lacks the user.
        start("host=localhost", "port=7001", "id=10");
        assertFalse(anyWindowShowing());
    }

    @Test
    public void logsTheConnectionErrorOfAWrongPortAndOpensNoWindow() throws Exception {
        // 7002 is not the port the other tests connect to, so connecting fails. The error must
        // appear in the log, not as an exception from main.
        start("host=localhost", "port=7002", "user=jdoe", "id=10");
        assertFalse(anyWindowShowing());
        assertTrue(log().contains("Unable to connect to localhost:7002"));
    }

    @Test
    public void takesTheServerUserAndIdsFromTheEnvironment() throws Exception {
        // The child JVM gets this class path and its own java.io.tmpdir, so the BranchExtended.log
        // it writes can be read from this test's temporary folder.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp.getRoot(),
                IntegrityAnnex.class.getName());
        pb.environment().put("MKSSI_HOST", "localhost");
        pb.environment().put("MKSSI_PORT", "7001");
        pb.environment().put("MKSSI_USER", "jdoe");
        // MKSSI_NISSUE gives the number of ids, 2, which are read from MKSSI_ISSUE0 and
        // MKSSI_ISSUE1. The log must then show them as [10, 20].
        pb.environment().put("MKSSI_NISSUE", "2");
        pb.environment().put("MKSSI_ISSUE0", "10");
        pb.environment().put("MKSSI_ISSUE1", "20");
        Process p = pb.start();
        File log = new File(tmp.getRoot(), "BranchExtended.log");
        try {
            // The window logs the project rows (name, description) when it is made
            for (int i = 0; i < 300 && !(log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("[/Alpha, Alpha product]"));
                    i++) {
                Thread.sleep(100);
            }
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text, text.contains("[10, 20]") && text.contains("[/Alpha, Alpha product]"));
        } finally {
            // destroy runs even when the assertion fails, so no child JVM outlives the test.
            p.destroy();
        }
    }
}
