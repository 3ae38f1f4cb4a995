/*
 * Runs the document branching window end to end into project /Beta, then reads the items back to
 * check the copies' project, their trace links and the window's log. Each test must set window
 * before anything can fail, since the @After method disposes it and throws NullPointerException
 * while it is still null.
 */
package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.all;
import static com.lorlevik.integrity.utils.SwingDriver.onEdt;
import static com.lorlevik.integrity.utils.SwingDriver.window;
import static com.lorlevik.techsales.AnnexDriver.branch;
import static com.lorlevik.techsales.AnnexDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlevik.integrity.utils.SwingDriver;
import com.mks.api.Command;
import com.mks.api.Option;
import com.lorlevik.integrity.api.IntegrityAPI;

import java.awt.Window;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.After;
import org.junit.Test;

public class BranchDocumentsTest {

    private Window window;

    @After
    public void closeWindow() {
        window.dispose();
    }

    @Test
    public void branchesTheDocumentsAndRecreatesTheirTraces() throws Exception {
        // id=10,20 names two documents, so both are branched in one run and links between their
        // nodes can be re-pointed.
        IntegrityAnnex.main(new String[] {"host=localhost", "port=7001", "user=jdoe", "id=10,20"});
        window = window("Branch Extended - Documents");
        AnnexDriver.run(window, null, "/Beta");

        assertEquals("/Beta", field(branch("10"), "Project"));
        assertEquals("/Beta", field(branch("20"), "Project"));
        // A related item branched in the same run is linked through its branch, others as they are
        assertEquals(branch("21"), field(branch("11"), "Validates"));
        assertEquals(branch("11"), field(branch("21"), "Validated By"));
        assertEquals("30", field(branch("12"), "Validated By"));
        assertEquals("31", field(branch("22"), "Validated By"));
        assertTrue(all(window, JTextArea.class).get(0).getText().contains("Branched 10 to /Beta"));
        // button already throws AssertionError when no button reads Close, so this line checks
        // that Close is offered after the run.
        assertEquals("Close", SwingDriver.button(window, "Close").getText());
    }

    @Test
    public void leavesOutTheNodesMadeAfterTheAsOfDate() throws Exception {
        IntegrityAnnex.main(new String[] {"host=localhost", "port=7001", "user=jdoe", "id=10"});
        window = window("Branch Extended - Documents");
        onEdt(new Callable<Object>() {
            public Object call() {
                all(window, JComboBox.class).get(0).setSelectedIndex(1);
                // GregorianCalendar months count from zero, so the month argument 1 is the second
                // month.
                all(window, JXDatePicker.class).get(0).setDate(new GregorianCalendar(2026, 1, 1).getTime());
                return null;
            }
        });
        AnnexDriver.run(window, null, "/Beta");

        Command nodes = new Command("im", "viewsegment");
        nodes.addOption(new Option("fields", "ID"));
        nodes.addSelection(branch("10"));
        // Node 12 was made in June 2026
        assertEquals(2, IntegrityAPI.getClientApi().runCommand(nodes).getWorkItemListSize());
    }
}
