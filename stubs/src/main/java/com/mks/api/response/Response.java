/*
 * Stand-in for the client library's Response: the work items and result of one command.
 */
package com.mks.api.response;

import java.util.ArrayList;
import java.util.List;

public class Response {
    private final String commandString;
    private final List<WorkItem> workItems = new ArrayList<WorkItem>();
    private Result result;

    public Response(String commandString) {
        this.commandString = commandString;
    }

    public void add(WorkItem wi) {
        workItems.add(wi);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public WorkItemIterator getWorkItems() {
        return new WorkItemIterator(workItems);
    }

    /** The work item of that id, or null. */
    public WorkItem getWorkItem(String id) {
        for (WorkItem wi : workItems) {
            if (wi.getId().equals(id)) {
                return wi;
            }
        }
        return null;
    }

    public int getWorkItemListSize() {
        return workItems.size();
    }

    public Result getResult() {
        return result;
    }

    /** A failed command throws instead, so a response always has exit code 0. */
    public int getExitCode() {
        return 0;
    }

    public String getCommandString() {
        return commandString;
    }

    /**
     * Does nothing in this stub, unlike the library's release, which frees the response's
     * resources.
     */
    public void release() {
    }
}
