/*
 * Branches the whole /Alpha project into /Beta through the project window. Both document copies
 * must then point at one new project item in /Beta whose Original Project reads 1, with traces
 * between branched nodes re-pointed and the trace to 30 kept.
 */
package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.window;
import static com.lorlevik.techsales.AnnexDriver.branch;
import static com.lorlevik.techsales.AnnexDriver.field;
import static org.junit.Assert.assertEquals;

import java.awt.Window;

import org.junit.Test;

public class BranchProjectTest {

    @Test
    public void branchesEveryDocumentOfTheProjectUnderACopyOfItsProjectItem() throws Exception {
        IntegrityAnnex.main(new String[] {"host=localhost", "port=7001", "user=jdoe", "project"});
        Window window = window("Branch Extended - Project");
        AnnexDriver.run(window, "/Alpha", "/Beta");

        String projectItem = field(branch("10"), "Documents");
        assertEquals("/Beta", field(projectItem, "Project"));
        assertEquals("1", field(projectItem, "Original Project"));
        assertEquals(projectItem, field(branch("20"), "Documents"));
        assertEquals(branch("21"), field(branch("11"), "Validates"));
        assertEquals("30", field(branch("12"), "Validated By"));
        window.dispose();
    }
}
