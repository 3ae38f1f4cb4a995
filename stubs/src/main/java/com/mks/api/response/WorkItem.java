/*
 * Stand-in for the client library's WorkItem: one item of a response, with the result of the
 * command on it.
 */
package com.mks.api.response;

public class WorkItem extends Item {
    private Result result;

    public WorkItem(String id) {
        super(id);
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
