/*
 * Stand-in for the client library's Field: a named value. The data type is the class name of the
 * value.
 */
package com.mks.api.response;

import java.util.List;

public class Field {
    private final String name;
    private final Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getDataType() {
        return value == null ? null : value.getClass().getName();
    }

    /** Lists give their values joined by commas, an item its id. */
    public String getValueAsString() {
        if (value instanceof List) {
            StringBuilder text = new StringBuilder();
            for (Object o : (List<?>) value) {
                text.append(text.length() > 0 ? "," : "").append(o);
            }
            return text.toString();
        }
        return value == null ? null : value.toString();
    }

    public Item getItem() {
        return value instanceof Item ? (Item) value : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList() {
        return value instanceof List ? (List) value : null;
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getValueAsString());
    }

    public Integer getInteger() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(getValueAsString());
    }

    public String getString() {
        return getValueAsString();
    }
}
