/*
 * Stand-in for the client library's Option: a name with an optional value. The value is the text
 * as the callers build it; MultiValues added to an option are joined with its separator.
 */
package com.mks.api;

import java.util.ArrayList;
import java.util.List;

public class Option {
    private final String name;
    private String value;
    private String separator = ",";
    private final List<MultiValue> values = new ArrayList<MultiValue>();

    public Option(String name) {
        this.name = name;
    }

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Option(String name, MultiValue value) {
        this.name = name;
        this.values.add(value);
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void add(MultiValue mv) {
        values.add(mv);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        if (values.isEmpty()) {
            return value;
        }
        StringBuilder text = new StringBuilder();
        for (MultiValue mv : values) {
            text.append(text.length() > 0 ? separator : "").append(mv.toString());
        }
        return text.toString();
    }
}
