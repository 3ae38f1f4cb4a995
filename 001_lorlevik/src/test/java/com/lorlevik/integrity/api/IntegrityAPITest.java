/*
 * Runs IntegrityAPI's calls against the server at localhost:7001 through one client connection.
 * The connection is opened in connect, before any test, and every test uses the same static api.
 * IntegrityGatewayAPITest calls connect too. The tests cover connecting, cached metadata, type
 * properties, item creation and editing, queries, documents, option parsing, picks, users,
 * test-session parameters and client windows. Expected values come from the server's data.
 */
package com.lorlevik.integrity.api;

import static com.lorlevik.integrity.utils.SwingDriver.click;
import static com.lorlevik.integrity.utils.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlevik.integrity.utils.Constants;
import com.lorlevik.integrity.utils.Logger;
import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.OptionList;
import com.mks.api.response.Item;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's calls against the server stand-in, through a client connection as the program makes
 * it.
 */
public class IntegrityAPITest {

    /**
     * The client API shared by every test. It is connected once in connect and reconnected inside
     * the disconnect test.
     */
    private static IntegrityAPI api;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * connect is public and static so the gateway tests can reuse it. It sets host, port and user
     * but no password, then connects the client with the "im" name.
     */
    @BeforeClass
    public static void connect() throws Exception {
        api = IntegrityAPI.getClientApi();
        IntegrityConfiguration cf = new IntegrityConfiguration();
        cf.setHost("localhost");
        cf.setPort(7001);
        cf.setUser("jdoe");
        api.setConfiguration(cf);
        api.clientConnect("im", false);
    }

    /**
     * Takes alternating names and values, so fields("ID", "999", "Summary", "x") gives ID=999 and
     * Summary=x. An odd count throws ArrayIndexOutOfBoundsException when it reads the missing last
     * value.
     */
    private static List<IntegrityField> fields(String... namesAndValues) {
        List<IntegrityField> fields = new ArrayList<IntegrityField>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.add(new IntegrityField(namesAndValues[i], namesAndValues[i + 1]));
        }
        return fields;
    }

    /**
     * Reads the whole log file as UTF-8, so a test can look for a line that a call wrote there.
     */
    private static String log() throws Exception {
        return new String(Files.readAllBytes(Logger.LOG_FILE.toPath()), "UTF-8");
    }

    /**
     * A connection prints as user@host:port. Both the default connection and the runner default
     * must therefore match the settings given in connect.
     */
    @Test
    public void connectsThroughTheClientAndDisconnects() throws Exception {
        IntegrityConnection conn = api.getDefaultConnection();
        assertEquals("jdoe@localhost:7001", conn.toString());
        assertEquals("jdoe@localhost:7001", api.getRunnerDefaultFromConnection().toString());
        // about("im") must begin with the two lines shown, each ended by Constants.NL, so the
        // check holds whatever the platform's line separator is.
        assertTrue(api.about("im").startsWith("Requirements Server Stand-in" + Constants.NL + "11.2-0" + Constants.NL));

        // After disconnect, about must throw IntegrityAPIExceptionEx mentioning "Not connected".
        // clientConnect then restores the connection that the other tests rely on.
        api.disconnect("im", "localhost", 7001);
        try {
            api.about("im");
            fail("a disconnected client answered");
        } catch (IntegrityAPIExceptionEx e) {
            assertTrue(e.getMessage().contains("Not connected"));
        }
        api.clientConnect("im", false);
        assertTrue(api.about("im").length() > 0);
    }

    @Test
    public void looksUpTheServerMetadata() throws Exception {
        // All nine standard field-name getters are compared in one list, so a mismatch shows every
        // name at once.
        assertEquals(Arrays.asList("ID", "Type", "Project", "State", "Summary", "Created Date", "Created By",
                "Parameters", "Parameter Values"),
                Arrays.asList(api.getIDFieldName(), api.getTypeFieldName(), api.getProjectFieldName(),
                        api.getStateFieldName(), api.getSummaryFieldName(), api.getCreatedDateFieldName(),
                        api.getCreatedByFieldName(), api.getParametersFieldName(), api.getParameterValuesFieldName()));
        // The pairing maps a relationship field to its reverse field, such as Validates to
        // Validated By.
        assertEquals("Validated By", api.getRelationshipFieldPairing().get("Validates"));
        assertEquals("Contained By", api.getRelationshipFieldPairing().get("Contains"));
        // These list comparisons rely on IntegrityField being equal by name only, so values and
        // attributes are not compared.
        assertEquals(Arrays.asList(new IntegrityField("Priority")), api.getPickFields());
        assertEquals(Arrays.asList(new IntegrityField("Attachments")), api.getAttachmentFields());
        assertEquals(Arrays.asList(new IntegrityField("Text")), api.getRichContentFields());
        assertEquals(Arrays.asList(new IntegrityField("Parameters"), new IntegrityField("Session Parameters")),
                api.getParameterFields());

        // states of the transitions, once each, sorted, without Unspecified
        assertEquals(Arrays.asList("Approved", "Draft"), api.getStatesForType("Requirement"));
        // a type without state transitions has none
        assertEquals(Arrays.asList(), api.getStatesForType("Solution"));
        // The type's fields are expected in name order.
        assertEquals("[Attachments, Contains, Created By, Created Date, Documents, ID, Project, State, Summary, Type]",
                api.getFieldsForType("Requirement Document").toString());
        assertEquals("segment", api.getTypeClass("Requirement Document"));
        // A null type gives a null class rather than an exception.
        assertNull(api.getTypeClass(null));
        assertTrue(api.getTestSessionTypes().contains("Test Session"));
        assertFalse(api.getTestSessionTypes().contains("Test Case"));
        assertEquals("Solution", api.getIntegritySolutionType());
        // getAdminObjectList returns the names of the given admin object kind. Here they come back
        // sorted.
        assertEquals(Arrays.asList("/Alpha", "/Beta", "/Gamma", "/Legacy"), api.getAdminObjectList("projects"));
        assertEquals(Arrays.asList("Project", "Requirement", "Requirement Document", "Solution", "Test Case",
                "Test Session"), api.getAdminObjectList("types"));
    }

    /**
     * readTypeProperties gives an empty map for an unknown type instead of failing.
     * SolutionTypeProperties reads the Solution type: MaxDepth parses as 5, while Label holds
     * text.
     */
    @Test
    public void readsTypePropertiesAndRefusesMissingOrNonIntegerOnes() throws Exception {
        assertEquals("true", api.readTypeProperties("Solution").get("MKS.isRQ"));
        assertTrue(api.readTypeProperties("No Such Type").isEmpty());
        SolutionTypeProperties props = new SolutionTypeProperties();
        assertEquals("Solution", props.getProperty("Label"));
        assertEquals(5, props.getIntProperty("MaxDepth"));
        // Two cases must each throw TypePropertyException naming the property: an absent property,
        // and Label, whose value is not an integer.
        for (String missing : new String[] {"Missing", "Label"}) {
            try {
                props.getIntProperty(missing);
                fail(missing + " read as an integer");
            } catch (TypePropertyException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(missing));
            }
        }
        // getProperty of an absent property must instead name the type it looked in.
        try {
            props.getProperty("Missing");
            fail("a missing property was found");
        } catch (TypePropertyException e) {
            assertTrue(e.getMessage().contains("Integrity type Solution"));
        }
    }

    @Test
    public void createsImportsEditsAndCopiesItems() throws Exception {
        File spec = tmp.newFile("spec.txt");
        // createItem returns the new ID. The rich Text is read back unchanged, and the attachment,
        // given by path, is read back by file name only. Created By is the connected user, and an
        // unknown field reads as null.
        String id = api.createItem("Requirement", fields("ID", "999", "Summary", "New requirement",
                "Text", "<i>rich</i>", "Attachments", spec.getPath()));
        IntegrityItem item = api.viewItem(id, null);
        assertEquals(id, item.getField("ID"));
        assertEquals("New requirement", item.getField("Summary"));
        assertEquals("<i>rich</i>", item.getField("Text"));
        assertEquals("spec.txt", item.getField("Attachments"));
        assertEquals("jdoe", item.getField("Created By"));
        assertNull(item.getField("No Such Field"));

        // importItem, unlike createItem, must keep the Created By and Created Date values given in
        // its fields.
        String imported = api.importItem("Requirement", fields("Summary", "Imported",
                "Created By", "admin", "Created Date", "Jan 2, 2020 8:00:00 AM"));
        assertEquals("admin", api.viewItem(imported, null).getField("Created By"));
        assertEquals("Jan 2, 2020 8:00:00 AM", api.viewItem(imported, null).getField("Created Date"));

        // createContent appends a node under document 10. Its ID must end the parent's
        // comma-separated Contains list, and its Contained By must be 10.
        String node = api.createContent("Requirement", "10", fields("Summary", "Appended"));
        assertTrue(api.viewItem("10", null).getField("Contains").endsWith("," + node));
        assertEquals("10", api.viewItem(node, null).getField("Contained By"));

        // editItem returns true on success. The same attachment path is given again as part of the
        // edit.
        assertTrue(api.editItem(id, fields("State", "Approved", "Attachments", spec.getPath())));
        assertEquals("Approved", api.viewItem(id, null).getField("State"));

        // copyItem copies item 30 as a Test Case. The copy keeps the source's Summary, and its
        // Project is set from the given fields.
        String copy = api.copyItem("30", "Test Case", fields("Project", "/Beta"), false);
        assertEquals("Test password expiry", api.viewItem(copy, null).getField("Summary"));
        assertEquals("/Beta", api.viewItem(copy, null).getField("Project"));
        // createEditItemCommand only builds the command; runCommand sends it, and the Summary
        // changes only then.
        api.runCommand(IntegrityAPI.createEditItemCommand(copy, fields("Summary", "Copied")));
        assertEquals("Copied", api.viewItem(copy, null).getField("Summary"));

        // createSegment must create an item whose Type has the segment class.
        String doc = api.createSegment("Requirement Document");
        assertEquals("segment", api.getTypeClass(api.viewItem(doc, null).getField("Type")));
        // For an unknown type, createItem must throw IntegrityAPIExceptionEx carrying the server's
        // "Unknown type" text.
        try {
            api.createItem("No Such Type", fields("Summary", "x"));
            fail("an unknown type was created");
        } catch (IntegrityAPIExceptionEx e) {
            assertTrue(e.getMessage().contains("Unknown type"));
        }
    }

    @Test
    public void readsItemsQueriesDocumentsAndRelationships() throws Exception {
        // getBackingItem returns the backing item of a project that has one, here ID 1, and null
        // for a project without one.
        assertEquals(1, api.getBackingItem("/Alpha").getId());
        assertNull(api.getBackingItem("/Beta"));
        // an option in quotes is handed on: the branches are shown
        assertEquals("50", api.viewItem("10", "\"--showbranches\"").getField("MKSIssueBranches"));

        // getQueryResults takes an ArrayList of the fields to fetch. The results keep the query's
        // order, so the second item is 31.
        ArrayList<IntegrityField> summary = new ArrayList<IntegrityField>(Arrays.asList(new IntegrityField("Summary")));
        List<IntegrityItem> tests = api.getQueryResults("Alpha Test Cases", summary);
        assertEquals(2, tests.size());
        assertEquals(31, tests.get(1).getId());
        assertEquals("Test key rotation", tests.get(1).getField("Summary"));
        // getQueryDefResults runs query definition text directly instead of a named query. It
        // returns the two Gamma nodes in ID order.
        List<IntegrityItem> nodes = api.getQueryDefResults("((item.content) and (field[Project] = \"/Gamma\"))", summary);
        assertEquals(Arrays.asList(51, 52), Arrays.asList(nodes.get(0).getId(), nodes.get(1).getId()));
        // An unknown named query throws IntegrityException, not IntegrityAPIExceptionEx, and the
        // message names the query.
        try {
            api.getQueryResults("No Such Query", summary);
            fail("an unknown query ran");
        } catch (IntegrityException e) {
            assertTrue(e.getMessage().contains("No Such Query"));
        }

        // viewDocumentExternalID maps each node's Summary value to its ID. The map is copied into
        // a TreeMap so the printed order no longer depends on Hashtable order.
        Hashtable<String, String> external = api.viewDocumentExternalID("20", "Summary");
        assertEquals("{Rotate keys=22, Use TLS=21}", new java.util.TreeMap<String, String>(external).toString());
        assertEquals("10", api.getDocumentSelection(null));

        // Debug logging is turned on first, so that walkRelationship's line for each related item
        // is in the file that log() reads.
        Logger.getInstance().enableDebugLogging();
        api.walkRelationship("10", "Contains", "Summary");
        assertTrue(log().contains("Found Summary, value 'Lockout after three tries' = ID '13'"));
    }

    @Test
    public void turnsQuotedSettingsIntoOptions() throws Exception {
        // The private getOptionsListFromString is reached by reflection. Each double-quoted part
        // becomes one option and text outside quotes is dropped. So "-gui" becomes --gui, and
        // "a=b=c" splits at its first "=" into option a with value b=c.
        Method m = IntegrityAPI.class.getDeclaredMethod("getOptionsListFromString", String.class);
        m.setAccessible(true);
        Command cmd = new Command("im", "viewissue");
        cmd.setOptionList((OptionList) m.invoke(api, "\"--fields=ID,Summary\" outside \"-gui\" \"a=b=c\""));
        assertEquals("[im, viewissue, --fields=ID,Summary, --gui, --a=b=c]", Arrays.toString(cmd.toStringArray()));
    }

    @Test
    public void appendsPicksAndImportsUsers() throws Exception {
        // The picks of Priority are read back with a plain "im fields" command, so the check does
        // not go through the code under test.
        Command picks = new Command("im", "fields");
        picks.addOption(new Option("fields", "picks"));
        picks.addSelection("Priority");

        // appendPickValue must give Urgent the value 4. Only active picks are kept, each as
        // label:value.
        assertTrue(api.appendPickValue("Priority", "Urgent"));
        List<String> active = new ArrayList<String>();
        for (Object o : api.runCommand(picks).getWorkItem("Priority").getField("picks").getList()) {
            Item pick = (Item) o;
            if (pick.getField("active").getBoolean()) {
                active.add(pick.getId() + ":" + pick.getField("value").getInteger());
            }
        }
        assertEquals(Arrays.asList("High:1", "Medium:2", "Urgent:4"), active);

        // importUser must return true, and the user must then be listed among the users admin
        // objects.
        assertTrue(api.importUser("newbie"));
        assertTrue(api.getAdminObjectList("users").contains("newbie"));
    }

    @Test
    public void readsTestSessionParametersAndLetsTheUserChooseOne() throws Exception {
        // getParameters keys item 30's parameters by name. Browser keeps its values in order, and
        // User has the string type.
        Hashtable<String, Parameter> params = api.getParameters("30");
        assertEquals(Arrays.asList("Firefox", "Chrome"), params.get("Browser").getValueList());
        assertEquals(Parameter.STRING_PARAMETER, params.get("User").getType());
        // getPickParameters returns only the parameter that has a choice of values, Browser.
        final List<Parameter> picks = api.getPickParameters("30");
        assertEquals(1, picks.size());
        // getParameterValues merges the given Browser value into item 40's stored values. The
        // Browser lines come out as the value line, a locked line and the description line, each
        // ended by NL.
        assertEquals("Browser=Chrome" + Constants.NL + "Browser;locked=true" + Constants.NL
                + "Browser;description=Nightly browser" + Constants.NL,
                api.getParameterValues("40", new Parameter("Browser", "Chrome")));

        // showWindow runs on the event thread through invokeLater while this thread finds the
        // window by its title and clicks Run. With nothing changed, the selection is the one
        // parameter and the first state, Completed.
        final ParamChooser chooser = new ParamChooser(picks, Arrays.asList("Completed", "Failed"));
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                chooser.showWindow();
            }
        });
        click(window("Integrity Test Session Manager"), "Run");
        assertEquals("Browser", chooser.getParamSelection().getName());
        assertEquals("Completed", chooser.getStateSelection());
    }

    @Test
    public void reachesTheClientWindows() throws Exception {
        // These calls open client windows, and the test only checks that they return. An unknown
        // item must raise IntegrityAPIExceptionEx with "Unknown item: 999".
        api.showGUI("im");
        api.viewItemGUI("10");
        api.viewTraces("11", "\"--fields=Summary\"");
        api.showResultEditor("40");
        try {
            api.viewItemGUI("999");
            fail("an unknown item was shown");
        } catch (IntegrityAPIExceptionEx e) {
            assertTrue(e.getMessage().contains("Unknown item: 999"));
        }
    }
}
