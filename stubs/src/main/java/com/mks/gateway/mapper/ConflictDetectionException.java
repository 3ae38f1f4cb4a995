/*
 * Stand-in for the gateway toolkit's ConflictDetectionException: an item changed on both sides.
 */
package com.mks.gateway.mapper;

@SuppressWarnings("serial")
public class ConflictDetectionException extends ItemMapperException {
    public ConflictDetectionException(String message) {
        super(message);
    }
}
