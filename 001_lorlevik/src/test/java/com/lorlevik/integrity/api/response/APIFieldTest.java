/*
 * Checks how APIField turns a response Field into text. Value lists and item lists are joined by
 * commas, or by a given delimiter, and a single item gives its ID. A null field, or a field with a
 * null value, gives an empty string rather than null. Text can also be split back into a trimmed
 * list.
 */
package com.lorlevik.integrity.api.response;

import static org.junit.Assert.assertEquals;

import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.ItemList;
import com.mks.api.response.ValueList;

import java.util.Arrays;

import org.junit.Test;

public class APIFieldTest {

    /**
     * Builds a field named Links whose value is an ItemList holding one Item per given ID.
     */
    private static Field items(String... ids) {
        ItemList list = new ItemList();
        for (String id : ids) {
            list.add(new Item(id));
        }
        return new Field("Links", list);
    }

    @Test
    public void readsEachKindOfValueAsText() {
        ValueList values = new ValueList();
        values.addAll(Arrays.asList("a", "b"));
        assertEquals("a,b", APIField.getFieldValue(new Field("Values", values)));
        assertEquals("1,2", APIField.getFieldValue(items("1", "2")));
        assertEquals("7", APIField.getFieldValue(new Field("Item", new Item("7"))));
        assertEquals("text", APIField.getFieldValue(new Field("Text", "text")));
        // Both a null value and a null Field must give "" rather than null or an exception.
        assertEquals("", APIField.getFieldValue(new Field("Empty", null)));
        assertEquals("", APIField.getFieldValue(null));
    }

    @Test
    public void joinsAndSplitsMultipleValuesWithTheDelimiter() {
        assertEquals("1;2", APIField.getFieldValue(items("1", "2"), ";"));
        // Splitting trims each part, so "x; y" on ";" gives [x, y]. A single item becomes a
        // one-element list holding its ID.
        assertEquals(Arrays.asList("x", "y"), APIField.getListOfStrings(new Field("Text", "x; y"), ";"));
        assertEquals(Arrays.asList("7"), APIField.getListOfStrings(new Field("Item", new Item("7")), ";"));
        assertEquals("7", APIField.getStringFieldValue(new Field("Item", new Item("7"))));
        assertEquals("", APIField.getStringFieldValue(new Field("Empty", null)));
    }
}
