/*
 * Runs the trace propagation window for document 50 with /Alpha as source, after a Validates link
 * from node 13 to 22 is added on the server. Branch nodes 51 and 52 must then carry the traces of
 * their originals. The window's log must show no exception, so the link that cannot be placed must
 * not end the run with an error.
 */
package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.all;
import static com.lorlevik.integrity.utils.SwingDriver.window;
import static com.lorlevik.techsales.AnnexDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlevik.integrity.api.IntegrityAPI;
import com.mks.api.Command;
import com.mks.api.Option;

import java.awt.Window;

import javax.swing.JTextArea;

import org.junit.Test;

public class PropagateTracesTest {

    @Test
    public void addsTheTracesOfTheSourceNodesOnTheirBranches() throws Exception {
        // Document 50 in /Gamma is a branch of document 10 in /Alpha
        IntegrityAnnex.main(new String[] {"host=localhost", "port=7001", "user=jdoe", "propagate", "id=50"});
        Window window = window("Propagate Traces");
        // Node 13 has no branch in document 50, so its trace has nowhere to go
        Command edit = new Command("im", "editissue");
        edit.addOption(new Option("addRelationships", "Validates:22"));
        edit.addSelection("13");
        IntegrityAPI.getClientApi().runCommand(edit);
        AnnexDriver.run(window, "/Alpha", null);

        assertEquals("21", field("51", "Validates"));
        assertEquals("30", field("52", "Validated By"));
        assertFalse(all(window, JTextArea.class).get(0).getText().contains("Exception"));
        window.dispose();
    }
}
