/*
 * Stand-in for the client library's Item: an id with named fields.
 */
package com.mks.api.response;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Item {
    private final String id;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Item(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The field, or null when the item has none of that name. */
    public Field getField(String name) {
        return fields.get(name);
    }

    public Iterator<Field> getFields() {
        return fields.values().iterator();
    }

    public void add(Field field) {
        fields.put(field.getName(), field);
    }

    @Override
    public String toString() {
        return id;
    }
}
