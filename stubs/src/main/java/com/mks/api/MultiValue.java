/*
 * Stand-in for the client library's MultiValue: values joined by a separator.
 */
package com.mks.api;

import java.util.ArrayList;
import java.util.List;

public class MultiValue {
    private final String separator;
    private final List<String> values = new ArrayList<String>();

    public MultiValue(String separator) {
        this.separator = separator;
    }

    public void add(String value) {
        values.add(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            text.append(i > 0 ? separator : "").append(values.get(i));
        }
        return text.toString();
    }
}
