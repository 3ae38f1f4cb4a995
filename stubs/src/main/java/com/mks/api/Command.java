/*
 * Stand-in for the client library's Command (see stubs/README in the project README): a command
 * of an application, with options and selections.
 */
package com.mks.api;

import java.util.ArrayList;
import java.util.List;

public class Command {
    private final String app;
    private final String name;
    private OptionList options = new OptionList();
    private final List<String> selection = new ArrayList<String>();

    public Command(String app, String name) {
        this.app = app;
        this.name = name;
    }

    public void addOption(Option option) {
        options.add(option);
    }

    public void setOptionList(OptionList options) {
        this.options = options;
    }

    public void addSelection(String item) {
        selection.add(item);
    }

    public String getApp() {
        return app;
    }

    public String getCommandName() {
        return name;
    }

    public OptionList getOptionList() {
        return options;
    }

    public List<String> getSelection() {
        return selection;
    }

    /** app, name, each option as --name[=value], then the selection. */
    public String[] toStringArray() {
        List<String> parts = new ArrayList<String>();
        parts.add(app);
        parts.add(name);
        for (Option o : options.getOptions()) {
            parts.add("--" + o.getName() + (o.getValue() == null ? "" : "=" + o.getValue()));
        }
        parts.addAll(selection);
        return parts.toArray(new String[0]);
    }
}
