/*
 * Checks OptionUtils' builders of command options and values. They cover the full pick list when a
 * pick is added, attachment options from a directory or a ";"-separated list of paths, and merging
 * one parameter into stored parameter text. Options are rendered as an editissue command line so
 * the exact text can be compared.
 */
package com.lorlevik.integrity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlevik.integrity.api.Parameter;
import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.ItemList;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionUtilsTest {

    private static final String NL = Constants.NL;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a picks field from label, value, active triples. Each pick Item's ID is its label.
     */
    private static Field picks(Object... labelValueActive) {
        ItemList list = new ItemList();
        for (int i = 0; i < labelValueActive.length; i += 3) {
            Item pick = new Item((String) labelValueActive[i]);
            pick.add(new Field("label", labelValueActive[i]));
            pick.add(new Field("value", labelValueActive[i + 1]));
            pick.add(new Field("active", labelValueActive[i + 2]));
            list.add(pick);
        }
        return new Field("picks", list);
    }

    /**
     * Joins the command's string array with spaces, so a list of options reads as one command
     * line.
     */
    private static String text(List<Option> options) {
        Command cmd = new Command("im", "editissue");
        for (Option o : options) {
            cmd.addOption(o);
        }
        return String.join(" ", cmd.toStringArray());
    }

    @Test
    public void keepsActivePicksAndGivesANewOneTheNextValue() {
        Field current = picks("High", 1, true, "Low", 5, false, "a:b", 2, true);
        // Active picks keep their values and inactive Low is dropped. The new pick gets 6, one
        // past the highest value among all picks, including inactive Low's 5. ":" and "," in
        // labels are escaped with a backslash.
        assertEquals("High:1,a\\:b:2,New\\,er:6", OptionUtils.getAllPicks(current, "New,er").toString());
        // an inactive pick that is set again comes back with its own value
        assertEquals("High:1,Low:5,a\\:b:2", OptionUtils.getAllPicks(current, "Low").toString());
        // With no picks at all, the new pick gets value 1.
        assertEquals("First:1", OptionUtils.getAllPicks(new Field("picks", null), "First").toString());
    }

    @Test
    public void attachesFilesOfADirectoryOrAList() throws Exception {
        File dir = tmp.newFolder("att");
        new File(dir, "one.txt").createNewFile();
        new File(dir, "sub").mkdir();
        File other = tmp.newFile("a,b.txt");

        // A directory attaches each file in it and skips the subdirectory. Each option uses a
        // remote path of the absolute path, with name and summary set to the file name.
        String dirText = text(OptionUtils.getItemAttachments(dir.getPath(), "Attachments"));
        assertEquals("im editissue --addAttachment=field=Attachments,path=remote://" + new File(dir, "one.txt").getAbsolutePath()
                + ",name=one.txt,summary=one.txt", dirText);
        // Each existing entry in the ";"-separated list is attached and "missing" is skipped, so
        // the directory's file and the other file give two options.
        List<Option> list = OptionUtils.getItemAttachments(dir.getPath() + ";" + other.getPath() + ";missing", "Attachments");
        assertEquals(2, list.size());
        // a comma in the name would split the option, so the file is renamed
        assertTrue(text(list).endsWith("name=a_b.txt,summary=a_b.txt"));
        assertTrue(new File(tmp.getRoot(), "a_b.txt").exists());
        // A path that does not exist gives an empty list rather than an error.
        assertEquals(0, OptionUtils.getItemAttachments("missing", "Attachments").size());
    }

    @Test
    public void mergesAParameterIntoTheStoredValues() {
        // The stored text mixes NL with "\n" and leading spaces. The merge replaces the Browser
        // value and locked lines with the new parameter's lines and keeps the description trimmed.
        // BrowserVersion stays as it is, and every line comes out ended by NL.
        String stored = "Browser=Firefox" + NL + "Browser;locked=false\n  Browser;description=Which" + NL
                + "BrowserVersion=9" + NL + "User=bob";
        // a parameter whose name starts with this one's stays as it is
        assertEquals("Browser=Chrome" + NL + "Browser;locked=true" + NL + "Browser;description=Which" + NL
                + "BrowserVersion=9" + NL + "User=bob" + NL, OptionUtils.mergeParameterValues(stored, new Parameter("Browser", "Chrome")));
        // A parameter absent from the stored text is appended as its toString text. With null
        // stored text, the result is that text alone.
        String added = new Parameter("Os", "linux").toString();
        assertEquals("User=bob" + NL + added, OptionUtils.mergeParameterValues("User=bob", new Parameter("Os", "linux")));
        assertEquals(added, OptionUtils.mergeParameterValues(null, new Parameter("Os", "linux")));
    }
}
