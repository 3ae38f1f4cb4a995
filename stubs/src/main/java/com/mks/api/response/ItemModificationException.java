/*
 * Stand-in for the client library's ItemModificationException: an item could not be changed.
 */
package com.mks.api.response;

@SuppressWarnings("serial")
public class ItemModificationException extends APIException {
    public ItemModificationException(String message) {
        super(message);
    }
}
