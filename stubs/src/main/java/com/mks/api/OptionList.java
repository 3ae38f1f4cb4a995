/*
 * Stand-in for the client library's OptionList: options in the order they were added.
 */
package com.mks.api;

import java.util.ArrayList;
import java.util.List;

public class OptionList {
    private final List<Option> options = new ArrayList<Option>();

    public void add(Option option) {
        options.add(option);
    }

    public void add(OptionList list) {
        options.addAll(list.options);
    }

    public List<Option> getOptions() {
        return options;
    }
}
