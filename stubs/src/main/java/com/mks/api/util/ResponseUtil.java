/*
 * Stand-in for the client library's ResponseUtil: prints a response as text.
 */
package com.mks.api.util;

import com.mks.api.response.Field;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;

import java.io.PrintStream;
import java.util.Iterator;

public final class ResponseUtil {
    private ResponseUtil() {
    }

    /** The command, then each work item and its fields, indented by indent spaces a level. */
    public static void printResponse(Response response, int indent, PrintStream out) {
        String pad = String.format("%" + Math.max(indent, 1) + "s", "");
        out.println("Command: " + response.getCommandString());
        try {
            for (WorkItemIterator wit = response.getWorkItems(); wit.hasNext();) {
                WorkItem wi = wit.next();
                out.println(pad + "Work item: " + wi.getId());
                for (Iterator<Field> it = wi.getFields(); it.hasNext();) {
                    Field f = it.next();
                    out.println(pad + pad + f.getName() + " = " + f.getValueAsString());
                }
            }
        } catch (Exception e) {
            out.println(pad + e.getMessage());
        }
    }
}
