/*
 * Shared steps of the window tests. run drives an open window through one task by choosing
 * projects and clicking named buttons, then waits for the Complete! label. branch and field read
 * items back through the client API so the tests can check the result.
 */
package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.all;
import static com.lorlevik.integrity.utils.SwingDriver.click;
import static com.lorlevik.integrity.utils.SwingDriver.selectRow;
import static com.lorlevik.integrity.utils.SwingDriver.waitFor;

import com.lorlevik.integrity.api.IntegrityAPI;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JLabel;

/**
 * Runs the program's window as its user does: picks the projects, ticks every trace, presses OK
 * and waits until the task is complete.
 */
final class AnnexDriver {

    private AnnexDriver() {
    }

    static void run(final Window window, String source, String destination) throws Exception {
        if (source != null) {
            // 0 and 1 index the window's first and second JTable in tree order. A null project
            // leaves that table's selection as it is.
            selectRow(window, 0, source);
        }
        if (destination != null) {
            selectRow(window, 1, destination);
        }
        click(window, "Propagate Traces");
        click(window, "All Traces");
        click(window, "OK");
        // Only a JLabel whose text is exactly Complete! counts, so a run that never shows it fails
        // after the 30 seconds of waitFor.
        waitFor("Complete!", new Callable<Boolean>() {
            public Boolean call() {
                for (JLabel label : all(window, JLabel.class)) {
                    if ("Complete!".equals(label.getText())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The newest branch of the item. */
    static String branch(String id) throws Exception {
        String[] branches = IntegrityAPI.getClientApi().viewItem(id, "\"--showbranches\"").getField("MKSIssueBranches").split(",");
        // The last comma-separated entry is taken, so this relies on the list ending with the
        // newest branch.
        return branches[branches.length - 1];
    }

    static String field(String id, String field) throws Exception {
        return IntegrityAPI.getClientApi().viewItem(id, null).getField(field);
    }
}
