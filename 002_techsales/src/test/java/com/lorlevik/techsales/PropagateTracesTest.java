package com.lorlevik.techsales;

import static com.lorlevik.integrity.utils.SwingDriver.window;
import static com.lorlevik.techsales.AnnexDriver.field;
import static org.junit.Assert.assertEquals;

import java.awt.Window;

import org.junit.Test;

public class PropagateTracesTest {

    @Test
    public void addsTheTracesOfTheSourceNodesOnTheirBranches() throws Exception {
        // Document 50 in /Gamma is a branch of document 10 in /Alpha
        IntegrityAnnex.main(new String[] {"host=localhost", "port=7001", "user=jdoe", "propagate", "id=50"});
        Window window = window("Propagate Traces");
        AnnexDriver.run(window, "/Alpha", null);

        assertEquals("21", field("51", "Validates"));
        assertEquals("30", field("52", "Validated By"));
        window.dispose();
    }
}
