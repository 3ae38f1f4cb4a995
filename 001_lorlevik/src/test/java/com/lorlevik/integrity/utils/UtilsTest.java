/*
 * Exercises the shared utility classes on real files in a JUnit temporary folder. It covers a zip
 * round trip that leaves out logs, refusal of an entry that climbs out of the target folder,
 * copying text with platform line ends, line writing, the logger's debug and trace switches, a
 * shell command whose output reaches the log, digit filtering and centring on the screen. The
 * logger tests need the API_LOG_FILE system property set, as new File(null) throws
 * NullPointerException. The centring test needs a display, since getScreenSize throws
 * HeadlessException without one.
 */
package com.lorlevik.integrity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first, so nested paths such as sub/b.txt can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void zipsAndUnzipsADirectoryTreeLeavingOutLogs() throws Exception {
        File dir = tmp.newFolder("in");
        write(new File(dir, "a.txt"), "alpha");
        write(new File(dir, "sub/b.txt"), "beta");
        write(new File(dir, "run.log"), "log");
        File zip = ZipUtils.compress(dir, new File(tmp.getRoot(), "in.zip"));

        File out = new File(tmp.getRoot(), "out");
        ZipUtils.uncompress(out, zip);
        assertEquals("alpha", text(new File(out, "a.txt")));
        assertEquals("beta", text(new File(out, "sub/b.txt")));
        assertFalse(new File(out, "run.log").exists());
        // a source that is no folder is logged, not thrown
        File none = new File(tmp.getRoot(), "none.zip");
        assertEquals(none, ZipUtils.compress(new File(tmp.getRoot(), "missing"), none));
    }

    @Test
    public void refusesAZipEntryOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // The name climbs one level out of outdir, so an extractor that followed it would create
        // outdir2/evil.txt beside it.
        zos.putNextEntry(new ZipEntry("../outdir2/evil.txt"));
        zos.write("x".getBytes("UTF-8"));
        zos.close();
        ZipUtils.uncompress(new File(tmp.getRoot(), "outdir"), zip);
        assertFalse(new File(tmp.getRoot(), "outdir2/evil.txt").exists());
    }

    @Test
    public void copiesTextAndWritesLines() throws Exception {
        File copy = new File(tmp.getRoot(), "copy.txt");
        // The input has one CRLF line end and a last line without one. The copy must end both
        // lines with the platform separator, so one\r\ntwo becomes one, separator, two, separator.
        ZipUtils.copyFile(new ByteArrayInputStream("one\r\ntwo".getBytes("UTF-8")), copy);
        String nl = System.getProperty("line.separator");
        assertEquals("one" + nl + "two" + nl, text(copy));

        File lines = new File(tmp.getRoot(), "lines.txt");
        BufferedFileWriter writer = new BufferedFileWriter(new FileWriter(lines));
        writer.writeLn("first");
        writer.close();
        assertEquals("first" + nl, text(lines));
    }

    @Test
    public void logsToTheNamedFileWithDebugAndTraceSwitches() throws Exception {
        Logger log = Logger.getInstance();
        assertEquals(new File(System.getProperty("API_LOG_FILE")), Logger.LOG_FILE);
        log.debug("debug-before");
        log.enableDebugLogging();
        // Debug logging is on but trace is not yet, so this line must be dropped. After
        // setTraceEnabled, trace lines must appear with the DEBUG: prefix.
        log.trace("trace-before");
        log.setTraceEnabled(true);
        log.trace("trace-after");
        log.warn("warned");
        String text = text(Logger.LOG_FILE);
        assertFalse(text.contains("debug-before"));
        assertFalse(text.contains("trace-before"));
        assertTrue(text.contains("DEBUG: trace-after"));
        assertTrue(text.contains("WARNING: warned"));
    }

    @Test
    public void runsACommandAndLogsItsOutput() throws Exception {
        Shell shell = new Shell(new String[] {"echo", "shell-says-hi"});
        shell.start();
        shell.join();
        // waitFor retries for up to 30 seconds, so output that reaches the log after join returns
        // still passes.
        SwingDriver.waitFor("the output in the log", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text(Logger.LOG_FILE).contains("OUTPUT> shell-says-hi");
            }
        });
    }

    @Test
    public void takesOnlyDigitsWithoutALeadingZero() throws Exception {
        final IntegerTextField field = new IntegerTextField("");
        SwingDriver.onEdt(new Callable<Object>() {
            public Object call() {
                // The characters are typed one at a time as KEY_TYPED events on the event thread.
                // The expected 42 means both the 0 typed into the empty field and the letter a are
                // dropped.
                for (char c : "0a42".toCharArray()) {
                    field.processKeyEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                }
                return null;
            }
        });
        assertEquals("42", field.getText());
    }

    @Test
    public void centresAComponentByItsPreferredSize() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(400, 300));
        Centralizer.centralize(panel);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // With a 400 by 300 preferred size, the corner must sit at half the screen width less 200
        // and half the height less 150. A 1920 by 1080 screen gives (760, 390).
        assertEquals(new Point(screen.width / 2 - 200, screen.height / 2 - 150), panel.getLocation());
    }
}
