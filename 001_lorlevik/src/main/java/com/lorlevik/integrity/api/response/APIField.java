package com.lorlevik.integrity.api.response;

import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.lorlevik.integrity.utils.Logger;
import com.lorlevik.integrity.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Get the String value of the field, or a list of String values for multi value fields.
 *
 */
public final class APIField {

    private static Logger log = Logger.getInstance();

    // Utility class, should not be instantiated
    private APIField() {
    }

    /**
     * Extract the field value as a String.
     *
     * @param fld the field to get the value of
     * @return the String value of that field
     */
    public static final String getStringFieldValue(Field fld) {
        // See if the field exists
        if (fld != null && fld.getValue() != null) {
            // Check if the interface says it's an Item
            if ("com.mks.api.response.Item".equals(fld.getDataType()) && fld.getItem() != null) {
                return fld.getItem().getId();
            // Return the String value
            } else {
                // Guarantees a non-null result: every missing or null case gives "".
                return fld.getValueAsString() == null ? "" : fld.getValueAsString();
            }
        } else {
            return "";
        }
    }

    /**
     * Get the String value of the field, or a list of String values for multi value fields.
     *
     * @param fld the field to get a value(s) from
     * @param delim the delimiter to use for breaking the value in to a List of Strings
     * @return a multi-valued field (as a List of Strings), empty if the field has no value
     */
    public static final List<String> getListOfStrings(Field fld, String delim) {
        List<String> listOfStrings = new ArrayList<String>();

        // See if the field exists
        if (fld != null && fld.getValue() != null) {
            // com.mks.api.response.ValueList
            if (fld.getDataType().equals("com.mks.api.response.ValueList")) {
                // Each element becomes text through String.valueOf, so a null element shows up as
                // "null".
                List<?> valuesList = fld.getList();
                Iterator<?> vlit = valuesList.iterator();
                while (vlit.hasNext()) {
                    listOfStrings.add(String.valueOf(vlit.next()));
                }
                return listOfStrings;
            // com.mks.api.response.ItemList
            } else if (fld.getDataType().equals("com.mks.api.response.ItemList")) {
                List<Item> valuesList = fld.getList();
                Iterator<Item> iit = valuesList.iterator();
                while (iit.hasNext()) {
                    listOfStrings.add(iit.next().getId());
                }
                return listOfStrings;
            // com.mks.api.response.Item
            } else if (fld.getDataType().equals("com.mks.api.response.Item")) {
                // A single Item becomes a one-element list holding its id.
                listOfStrings.add(fld.getItem().getId());
            // String value
            } else {
                // Any other type is read as text and split on delim. For example "a,b" with "," is
                // expected to give [a, b].
                listOfStrings.addAll(StringUtils.convertStringToList(getStringFieldValue(fld), delim));
            }
        }
        return listOfStrings;
    }

    /**
     * Get the value(s) of a field joined by the delimiter.
     *
     * @param fld the field to get the value of
     * @param delimiter a multi-valued delimiter
     * @return the value of that field
     */
    public static final String getFieldValue(Field fld, String delimiter) {
        StringBuilder values = new StringBuilder();
        Iterator<?> vlit = getListOfStrings(fld, delimiter).iterator();
        while (vlit.hasNext()) {
            // The delimiter is placed only between values. [a, b, c] with ";" gives "a;b;c", and
            // an empty list gives "".
            values.append((String.valueOf(vlit.next()) + (vlit.hasNext() ? delimiter : "")));
        }
        return values.toString();
    }

    /**
     * Get the field value as a String object.
     *
     * @param fld the field to get the value of
     * @return the field value
     */
    public static String getFieldValue(Field fld) {
        // Default to empty string for value
        String fieldValue = "";

        // See if the field exists
        if(fld != null) {
            log.debug("Attempting to get value for API Field '" + fld.getName() + "'");
            // See if the field has a value
            if (fld.getValue() != null) {
                log.debug("API Field type is '" + fld.getDataType() + "'");
                // See what type of field this is
                // Check that the data type is set on the field
                if (fld.getDataType() != null) {
                    if (fld.getDataType().equals("com.mks.api.response.ValueList")) {
                        // And it's made up of Strings, and we'll comma separate those
                        List<Object> valuesList = fld.getList();
                        StringBuffer values = new StringBuffer();
                        Iterator<Object> vlit = valuesList.iterator();
                        while (vlit.hasNext()) {
                            // This overload always joins with "," and ignores any delimiter,
                            // unlike getFieldValue(Field, String).
                            values.append(String.valueOf(vlit.next()) + (vlit.hasNext() ? "," : ""));
                        }
                        fieldValue = values.toString();
                    } else if (fld.getDataType().equals("com.mks.api.response.ItemList")) {
                        // Otherwise, if it's a List of Items, get them out, and comma separate
                        // the Item ids
                        List<Item> valuesList = fld.getList();
                        StringBuffer values = new StringBuffer();
                        Iterator<Item> iit = valuesList.iterator();
                        while (iit.hasNext()) {
                            values.append(iit.next().getId() + (iit.hasNext() ? "," : ""));
                        }
                        fieldValue = values.toString();
                    } else if (fld.getDataType().equals("com.mks.api.response.Item")) {
                        // Otherwise, if it's an Item, get the Item id
                        fieldValue = fld.getItem().getId();
                    } else {
                        // Otherwise, get the String value of the field
                        fieldValue = fld.getValueAsString();
                    }
                } else {
                    log.debug("Dont know how to interpret the field value for field '" + fld.getName() + "', the field type is null!");
                }
            } else {
                log.debug("API Field: " + fld.getName() + " is null!");
            }
            // Log it if we can
            log.trace("API Field: " + fld.getName() + " = " + fieldValue);
        }
        // Return the field value
        return fieldValue;
    }
}
