/*
 * Stand-in for the gateway toolkit's ItemMapperException.
 */
package com.mks.gateway.mapper;

@SuppressWarnings("serial")
public class ItemMapperException extends Exception {
    public ItemMapperException(String message) {
        super(message);
    }

    public ItemMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
