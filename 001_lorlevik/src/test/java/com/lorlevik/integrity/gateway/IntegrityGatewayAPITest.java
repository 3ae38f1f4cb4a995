/*
 * Exercises IntegrityGatewayAPI's export, publish and mapping listing over the client connection
 * that IntegrityAPITest.connect opens once for the class. Debug logging and setSystemProperties
 * are also set up once. Export writes a document to an XML file whose nesting and escaping are
 * checked. Publish sends a document with one node, then waits for the registered import listener
 * to report both new IDs. The mapping test checks both the exception for an unknown mapping and
 * the lines written to the log file.
 */
package com.lorlevik.integrity.gateway;

import static com.lorlevik.integrity.utils.SwingDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityAPITest;
import com.lorlevik.integrity.utils.Logger;
import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.mapper.ItemMapper;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.mapper.ItemMapperSession;
import com.mks.gateway.tool.model.Document;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrityGatewayAPITest {

    private static IntegrityAPI api;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void connect() throws Exception {
        // getClientApi is called after connect, and the tests expect it to return an api that is
        // already connected.
        IntegrityAPITest.connect();
        api = IntegrityAPI.getClientApi();
        Logger.getInstance().enableDebugLogging();
        // setSystemProperties runs once for the class. The mapping test expects mks.install to be
        // "client" afterwards.
        IntegrityGatewayAPI.setSystemProperties();
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void exportsADocumentToAFile() throws Exception {
        IntegrityGatewayAPI gateway = new IntegrityGatewayAPI(api, "export");
        // initGatewayDriver loads the named mapping. Export passes false and publish passes true
        // as its second argument.
        gateway.initGatewayDriver("Requirements Mapping", false);
        File iif = tmp.newFile("alpha.xml");
        // exportDocument returns the document that saveToIIF writes to the file. For an unknown
        // ID, 999, it returns null.
        IntegrityGatewayAPI.saveToIIF(gateway.exportDocument(10), iif);

        // Whitespace between tags is removed, so the checks do not depend on the file's
        // indentation.
        String xml = text(iif).replaceAll(">\\s+<", "><");
        assertTrue(xml, xml.contains("<item id=\"10\" type=\"Requirement Document\">"));
        assertTrue(xml, xml.contains("<field name=\"Summary\">Alpha Requirements</field>"));
        // node 13 stands inside node 11
        assertTrue(xml, xml.matches(".*<item id=\"11\".*<item id=\"13\".*</item></item><item id=\"12\".*"));
        // Markup inside a field value is written escaped, so its tags appear as entities in the
        // XML.
        assertTrue(xml, xml.contains("&lt;b&gt;Secure&lt;/b&gt; login"));
        assertNull(gateway.exportDocument(999));
    }

    @Test
    public void publishesADocumentAndCollectsTheNewIds() throws Exception {
        IntegrityGatewayAPI gateway = new IntegrityGatewayAPI(api, "import");
        gateway.initGatewayDriver("Requirements Mapping", true);
        // The listener registered with ItemMapper collects the IDs of the items it processes, in
        // order: the document first, then its node.
        final IntegrityGatewayImportListener listener = new IntegrityGatewayImportListener("import");
        ItemMapper.registerItemEventListener(listener);
        Document doc = new Document("Requirement Document");
        doc.setField("Project", "/Beta");
        doc.setField("Summary", "Published");
        ExternalItem node = new ExternalItem("Requirement");
        node.setField("Summary", "Published node");
        doc.addChild(node);

        gateway.publishDocument(doc);
        // The listener is polled through waitFor until it holds two IDs, instead of being read
        // right after publishDocument returns.
        waitFor("the published items", new Callable<Boolean>() {
            public Boolean call() {
                return listener.getItemsProcessed().size() == 2;
            }
        });
        String docId = listener.getItemsProcessed().get(0);
        String nodeId = listener.getItemsProcessed().get(1);
        assertEquals("Published", api.viewItem(docId, null).getField("Summary"));
        assertEquals("/Beta", api.viewItem(docId, null).getField("Project"));
        // The document's Contains must hold only the node's ID, which shows the child was linked
        // under the published document.
        assertEquals(nodeId, api.viewItem(docId, null).getField("Contains"));
        assertEquals("Published node", api.viewItem(nodeId, null).getField("Summary"));
    }

    @Test
    public void logsTheMappingsAndAnUnknownOne() throws Exception {
        assertEquals("client", System.getProperty("mks.install"));
        // An unknown mapping must throw ItemMapperException naming it, and the same name must also
        // appear in a log line.
        try {
            new IntegrityGatewayAPI(api, "configs").initGatewayDriver("No Such Mapping", false);
            fail("a driver was made without its mapping");
        } catch (ItemMapperException e) {
            assertTrue(e.getMessage().contains("No Such Mapping"));
        }
        // dumpMapperConfigs logs how many mappings it found and the ID of each.
        IntegrityGatewayAPI.dumpMapperConfigs(ItemMapperSession.createSession("configs", api.getSession()));
        String log = text(Logger.LOG_FILE);
        assertTrue(log.contains("Found 1 Gateway configurations."));
        assertTrue(log.contains("Config ID: Requirements Mapping"));
        assertTrue(log.contains("Unknown mapping configuration: No Such Mapping"));
    }
}
