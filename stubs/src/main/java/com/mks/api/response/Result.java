/*
 * Stand-in for the client library's Result: what a command made, as a message, a primary value and
 * the "resultant" item.
 */
package com.mks.api.response;

public class Result {
    private final String message;
    private final String primaryValue;

    public Result(String message, String primaryValue) {
        this.message = message;
        this.primaryValue = primaryValue;
    }

    public String getMessage() {
        return message;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public Field getField(String name) {
        return "resultant".equals(name) && primaryValue != null ? new Field(name, new Item(primaryValue)) : null;
    }
}
